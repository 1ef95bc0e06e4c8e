/*
 * One TextToSpeech engine, built on the application context, with this object as its progress
 * listener. Each utterance that finishes or fails therefore reaches the owner's onEnd.
 */
package face

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** Reads text aloud with Android's TextToSpeech and tells onEnd whether each utterance ended well. */
class Speaker(context: Context, private val onEnd: (Boolean) -> Unit) : UtteranceProgressListener() {
    private val tts = TextToSpeech(context.applicationContext, null)

    init {
        tts.setOnUtteranceProgressListener(this)
    }

    /** False when the engine is not ready or can't speak the language. */
    fun speak(text: String, languageCode: String) =
        tts.setLanguage(Locale.forLanguageTag(languageCode)) >= TextToSpeech.LANG_AVAILABLE &&
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text) == TextToSpeech.SUCCESS

    fun stop() {
        tts.stop()
    }

    fun shutdown() = tts.shutdown()

    override fun onStart(utteranceId: String) {}

    override fun onDone(utteranceId: String) = onEnd(true)

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String) = onEnd(false)
}
