/*
 * playState follows one Speaker: play starts a text, pausePlayback remembers it, resumePlayback
 * reads it again and stopPlayback forgets it. createRecord builds a HistoryItem from the
 * conversation's last input text and a translation result and adds it to HistoryStore. Its side
 * flag is true unless side is TARGET.
 */
package face

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cylerex.master.ui.main.CommunicationActivity
import conversation.FaceViewModel
import record.HistoryItem
import record.HistoryStore

/** Reads a text aloud for the enlarged text screen, and keeps the conversation's records. */
class TranslateViewModel(application: Application) : AndroidViewModel(application) {
    enum class PlayState { IDLE, PLAYING, ERROR }

    val playState = MutableLiveData(PlayState.IDLE)

    /**
     * The reader lives as long as the view model and is shut down in onCleared.
     */
    private val speaker = Speaker(application) { done ->
        playState.postValue(if (done) PlayState.IDLE else PlayState.ERROR)
    }
    private var playing: Pair<String, String>? = null
    private var paused: Pair<String, String>? = null

    fun play(text: String, languageCode: String) {
        playing = text to languageCode
        // The end callback later replaces PLAYING with IDLE or ERROR.
        playState.value = if (speaker.speak(text, languageCode)) PlayState.PLAYING else PlayState.ERROR
    }

    /** Speech can't pause mid-sentence: a paused text is read again from its start on resume. */
    fun pausePlayback() {
        // Only a text being read is remembered, so pausing while idle keeps any earlier paused
        // text.
        if (playState.value == PlayState.PLAYING) {
            paused = playing
            speaker.stop()
            playState.value = PlayState.IDLE
        }
    }

    fun resumePlayback() {
        paused?.let {
            // Cleared before play so a failed replay is not retried on the next resume.
            paused = null
            play(it.first, it.second)
        }
    }

    fun stopPlayback() {
        paused = null
        speaker.stop()
        playState.value = PlayState.IDLE
    }

    override fun onCleared() {
        speaker.shutdown()
    }

    /** Stores the translation of the conversation's last input as a record. */
    fun createRecord(
        faceViewModel: FaceViewModel,
        result: String,
        sourceLanguage: String?,
        targetLanguage: String,
    ) = HistoryStore.get(getApplication()).add(
        HistoryItem(
            faceViewModel.inputText.value.orEmpty(), sourceLanguage.orEmpty(), result, targetLanguage,
            faceViewModel.side != CommunicationActivity.LanguageSide.TARGET
        )
    )
}
