/*
 * Groups the history-row playback states with two helpers that set the conversation's source or
 * target language from a code. Each helper names the language through Locale in the device's
 * language.
 */
package face

import conversation.FaceViewModel
import java.util.Locale

object HistoryState {
    /** The states a history row's playback goes through. */
    enum class HistoryStateValue { START, PLAYING, END }

    /** Makes the code the conversation's source language. */
    fun addSourceHistory(viewModel: FaceViewModel, code: String) {
        viewModel.updateSource(code, Locale.forLanguageTag(code).displayLanguage)
    }

    fun addTargetHistory(viewModel: FaceViewModel, code: String) {
        viewModel.updateTarget(code, Locale.forLanguageTag(code).displayLanguage)
    }
}
