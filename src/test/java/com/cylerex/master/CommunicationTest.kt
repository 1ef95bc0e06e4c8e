/*
 * Drives CommunicationActivity through intents and window layout changes. It launches with
 * language codes sent by another app, delivers a new intent, and sends the key and layout events
 * that make the screen finish and start itself again. relaunched checks that restart, which
 * happens after a delay on the main looper.
 */
package com.cylerex.master

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.window.layout.WindowLayoutInfo
import com.cylerex.master.ui.main.CommunicationActivity
import com.cylerex.master.ui.main.LayoutInfoCollector
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CommunicationTest : AppTest() {
    /**
     * The extras another app sends: the text to translate and the source and target language
     * codes.
     */
    private fun intent(content: String, source: String, target: String) = Intent(app, CommunicationActivity::class.java)
        .putExtra("_key_input_source_content", content)
        .putExtra("_key_input_source_code", source)
        .putExtra("_key_input_target_code", target)

    /**
     * Advances the main looper by 300 ms so a delayed start can run, then expects the same screen
     * to be started again without an animation.
     */
    private fun relaunched(a: CommunicationActivity) {
        assertTrue(a.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CommunicationActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NO_ANIMATION != 0)
    }

    @Test
    fun anotherAppsCodesAreSpokenAndTakenThenItsTextShown() {
        val c = Robolectric.buildActivity(CommunicationActivity::class.java, intent("Good morning", "fr", "de")).setup()
        val a = c.get()
        // The conversation's own reader: the translation may have made another one meanwhile.
        val reader = shadowOf(ReflectionHelpers.getField<TextToSpeech>(ReflectionHelpers.getField(a.getViewModel(), "speaker"), "tts"))
        // Waits for the translation row, which arrives from a background thread.
        idle { shown(a.mBinding.faceList, R.id.item_content).isNotEmpty() }
        // The reader announces both languages by their own names, source first and then target.
        assertEquals(listOf("français", "Deutsch"), reader.spokenTextList)
        // The screen labels show the English names for fr and de.
        assertEquals("French", a.mBinding.faceSourceLanguage.text)
        assertEquals("German", a.mBinding.faceTargetLanguage.text)
        // On the test host, the translation row is the target code in brackets followed by the
        // source text.
        assertEquals(listOf("[de] Good morning"), shown(a.mBinding.faceList, R.id.item_content))

        // A new intent takes its source code at once; key 308 then makes the screen finish and
        // restart.
        c.newIntent(intent("Hola", "es", "en"))
        assertEquals("es", ReflectionHelpers.getField<String>(a, "sourceCode"))
        a.onKeyDown(308, null)
        relaunched(a)
    }

    @Test
    fun aLayoutChangeEndsRecognitionAndAfterKey307Relaunches() {
        val a = Robolectric.buildActivity(CommunicationActivity::class.java).setup().get()
        a.mBinding.faceSourceSpeakBtn.performClick()
        idle()
        // A layout change while listening stops recognition: the target button is usable again,
        // and the last row waits for the recognition result.
        runBlocking { LayoutInfoCollector(a).emit(WindowLayoutInfo(emptyList())) }
        assertTrue(a.mBinding.faceTargetSpeakBtn.isEnabled)
        assertEquals("Recognizing…", shown(a.mBinding.faceList, R.id.item_content).last())
        // A layout change alone does not restart the screen; after key 307, the next one does.
        assertFalse(a.isFinishing)
        a.onKeyDown(307, null)
        runBlocking { LayoutInfoCollector(a).emit(WindowLayoutInfo(emptyList())) }
        relaunched(a)
    }
}
