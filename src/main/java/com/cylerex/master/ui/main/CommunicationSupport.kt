/*
 * Helpers the conversation screen calls for fold changes, saying a language's name, feeding shared
 * text in, and ending recognition. Each reaches the screen's FaceViewModel through getViewModel.
 */
package com.cylerex.master.ui.main

import android.app.Activity
import androidx.window.layout.WindowInfoTracker
import event.DataWrapper
import java.util.Locale

/** The window's layout info (folds and hinges) while the screen shows. */
fun Activity.windowLayoutInfo() = WindowInfoTracker.getOrCreate(this).windowLayoutInfo(this)

/**
 * Says the language's name in that language. The reader may still be connecting to its engine when
 * the screen starts, so this waits up to three seconds for it; false when it could not speak.
 */
fun speakText(activity: CommunicationActivity, code: String): Boolean {
    val locale = Locale.forLanguageTag(code)
    // Thirty tries 100 ms apart make the three seconds, and the calling thread sleeps between
    // tries.
    repeat(30) {
        if (activity.getViewModel().speak(locale.getDisplayLanguage(locale), code)) return true
        Thread.sleep(100)
    }
    return false
}

/** The other app's text goes in as if typed on the source side: it shows and is translated. */
fun showContent(activity: CommunicationActivity, content: String) {
    activity.getViewModel().textInput.value = DataWrapper(Pair(content, true))
}

/** A new window layout ends a recognition that is going on. */
fun CommunicationActivity.resetState() {
    // The stop request goes out as a one-shot event, then the status goes back to EMPTY.
    getViewModel().stopRecording.value = DataWrapper(true)
    setTranslateStatus(CommunicationActivity.RecognitionState.EMPTY)
}
