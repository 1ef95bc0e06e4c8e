/*
 * Tests the conversation screen end to end: remembered records on opening, speaking with its
 * countdown and refusals, speech error bubbles, typed input through the input panel, language swap
 * and choice, favourites, and the enlarge and play actions on a row. The recognizer registered by
 * AppTest reports the words put in the sts.heard property. Translations appear as the target code
 * in brackets before the text. Each test opens a fresh activity and waits for the remembered rows
 * before acting.
 */
package com.cylerex.master

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.core.graphics.ColorUtils.calculateContrast
import com.cylerex.master.ui.main.CommunicationActivity
import com.cylerex.master.ui.main.v2.TranslateEnlargeActivity
import com.cylerex.master.ui.mark.StarMarkActivity
import com.cylerex.translate.face.common.Constants
import event.DataWrapper
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import record.HistoryStore

@RunWith(RobolectricTestRunner::class)
class FaceToFaceTest : AppTest() {
    /**
     * Waits until the list has rows, unless the store has none to show.
     */
    private fun open() = Robolectric.buildActivity(CommunicationActivity::class.java).setup()
        .also { c -> idle { HistoryStore.get(app).query().isEmpty() || c.get().mBinding.faceList.adapter!!.itemCount > 0 } }

    private val CommunicationActivity.list get() = shown(mBinding.faceList, R.id.item_content)

    /**
     * Delivers event 108 with the code in extra_error_code, the form in which speech errors reach
     * the screen.
     */
    private fun CommunicationActivity.error(code: Int) = onEvent(108, Bundle().apply { putInt("extra_error_code", code) })

    @Test
    fun opensWithLanguagesHintAndRememberedItems() {
        // Of three records, the screen shows only the newest two, the older of them first, so old
        // is left out.
        record("old", "[zh] old")
        record("one", "[zh] one")
        record("two", "[zh] two")
        val a = open().get()
        assertEquals("English", a.mBinding.faceSourceLanguage.text)
        assertEquals("Chinese", a.mBinding.faceTargetLanguage.text)
        assertEquals("Enter the text", a.mBinding.faceInputHint.text)
        assertEquals(listOf("[zh] one", "[zh] two"), a.list)
        assertEquals(2, a.mBinding.faceList.adapter!!.itemCount)

        // The hint follows the default locale when the screen opens. The locale is set back to US
        // afterwards so later tests see English.
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"))
        try {
            assertEquals("输入文字", open().get().mBinding.faceInputHint.text)
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun speakingListensCountsDownRecognizesAndTranslates() {
        // The words the recognizer will report.
        System.setProperty("sts.heard", "good morning")
        val a = open().get()
        // The first click starts listening: a 20 s countdown row appears and the other side's
        // button is disabled.
        a.mBinding.faceSourceSpeakBtn.performClick()
        idle()
        assertTrue(a.list.contains("20s"))
        assertFalse(a.mBinding.faceTargetSpeakBtn.isEnabled)
        assertEquals("Speak now", a.mBinding.faceSourceText.text)
        // The second click stops listening and shows the recognizing row until the result comes.
        a.mBinding.faceSourceSpeakBtn.performClick()
        assertTrue(a.list.contains("Recognizing…"))
        idle { a.list.last().startsWith("[zh]") }
        // The translation replaces both the countdown and the recognizing rows and is stored as
        // the newest record.
        assertEquals(listOf("[zh] good morning"), a.list)
        assertTrue(a.mBinding.faceTargetSpeakBtn.isEnabled)
        assertEquals("[zh] good morning", HistoryStore.get(app).query(1)[0].content)
    }

    @Test
    fun speakingIsRefusedWithoutServicePermissionNetworkOrMicrophone() {
        val a = open().get()
        val speak = a.mBinding.faceSourceSpeakBtn
        // Each step adds one more failing condition while the earlier ones stay. The message shown
        // therefore reveals the order of the checks: service first, then permission, then network,
        // then microphone.
        a.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_IN_CALL
        speak.performClick()
        assertEquals("The microphone is in use", toast())
        offline()
        speak.performClick()
        assertEquals("No network connection", toast())
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        speak.performClick()
        // Without the permission, the screen asks for it with request code 200 instead of showing
        // a toast.
        assertEquals(200, shadowOf(a).lastRequestedPermission.requestCode)
        shadowOf(app.packageManager).clearIntentFilterForService(
            android.content.ComponentName("host.speech", "host.speech.Recognizer"))
        speak.performClick()
        assertEquals("Speech service unavailable", toast())
        // None of the refused attempts ever started a countdown.
        assertFalse(a.list.contains("20s"))
    }

    @Test
    fun speechErrorsShowTheirBubbleInTheSidesLanguage() {
        val a = open().get()
        // Speaking on the target side, which is Chinese, with nothing heard leaves a no-speech
        // bubble in Chinese.
        a.mBinding.faceTargetSpeakBtn.performClick()
        a.mBinding.faceTargetSpeakBtn.performClick()
        idle()
        assertEquals("未听到语音", a.list.last())
        a.mBinding.faceSourceSpeakBtn.performClick()
        idle()
        a.error(7)
        assertEquals("Speech not recognized", a.list.last())
        // Codes 8 and 9 give the same busy message. Code 2 shows the network toast and keeps the
        // previous bubble.
        a.error(8)
        assertEquals("Recognition is busy, try again", a.list.last())
        a.error(9)
        assertEquals("Recognition is busy, try again", a.list.last())
        a.error(2)
        assertEquals("No network connection", toast())
        assertEquals("Speech not recognized", a.list.last())
        // Event 104 moves the row to translating, and error 6 no longer replaces it after that.
        a.onEvent(104, Bundle())
        a.error(6)
        assertEquals("Translating…", a.list.last())
    }

    @Test
    fun typedTextIsTranslatedFromTheChosenSideAndThePanelSurvivesRecreation() {
        val c = open()
        var a = c.get()
        // The keyboard button opens the input panel over a dimmed screen.
        a.mBinding.faceKeyboard.performClick()
        assertEquals(View.VISIBLE, a.mBinding.faceDialogDimAmount.visibility)
        // Choosing the target side makes the typed text translate into the source language,
        // English.
        a.findViewById<RadioButton>(R.id.input_target).isChecked = true
        a.findViewById<EditText>(R.id.input_text).apply { setText("你好"); setSelection(1) }
        // Typed text must have at least 3:1 contrast against the panel colour.
        assertTrue(calculateContrast(a.findViewById<EditText>(R.id.input_text).currentTextColor, app.getColor(R.color.face_color_bottom_dialog)) >= 3)
        // Recreation must keep the text, the cursor at position 1 and the chosen side.
        c.recreate()
        a = c.get()
        idle()
        assertEquals("你好", a.findViewById<EditText>(R.id.input_text).text.toString())
        assertEquals(1, a.findViewById<EditText>(R.id.input_text).selectionStart)
        assertTrue(a.findViewById<RadioButton>(R.id.input_target).isChecked)
        a.findViewById<View>(R.id.input_send).performClick()
        idle { a.list.isNotEmpty() && a.list.last().startsWith("[en]") }
        assertEquals(View.GONE, a.mBinding.faceDialogDimAmount.visibility)
        assertEquals("[en] 你好", a.list.last())

        // A blank text posted straight to the view model fails to translate while online; offline,
        // it asks the user to try again later instead.
        a.getViewModel().textInput.value = DataWrapper(Pair(" ", true))
        idle()
        assertEquals("Translation failed", a.list.last())
        offline()
        // Opening the panel while offline is refused with a toast.
        a.mBinding.faceInputHint.performClick()
        assertEquals("No network connection", toast())
        a.getViewModel().textInput.value = DataWrapper(Pair(" ", true))
        idle()
        assertEquals("Please try again later", a.list.last())

        // The first back press closes the panel; the second finishes the screen.
        a.onBackPressed()
        assertEquals(View.GONE, a.mBinding.faceDialogLayout.visibility)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun languagesSwapAndArePickedButNotWhileRecording() {
        val a = open().get()
        // Swap exchanges the two languages.
        a.mBinding.faceSwap.performClick()
        assertEquals("Chinese", a.mBinding.faceSourceLanguage.text)
        assertEquals("English", a.mBinding.faceTargetLanguage.text)
        a.mBinding.faceTargetLanguage.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The picker lists supportLanguages in order, so the index of fr selects French.
        shadowOf(dialog).clickOnItem(Constants.supportLanguages.indexOf("fr"))
        assertEquals("French", a.mBinding.faceTargetLanguage.text)
        // While listening, swap does nothing and the language picker stays closed; a toast appears
        // instead.
        a.mBinding.faceSourceSpeakBtn.performClick()
        idle()
        a.mBinding.faceSwap.performClick()
        assertEquals("Chinese", a.mBinding.faceSourceLanguage.text)
        // Clears the last dialog so that any newly shown one would be detected.
        ShadowAlertDialog.reset()
        a.mBinding.faceSourceLanguage.performClick()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("正在聆听…", toast())
    }

    @Test
    fun favouritesOpenForResultUnlessListening() {
        val a = open().get()
        // While listening, the star button opens nothing. After the second click stops listening,
        // favourites open for a result with request code 100.
        a.mBinding.faceSourceSpeakBtn.performClick()
        idle()
        a.mBinding.faceStar.performClick()
        assertNull(shadowOf(a).nextStartedActivityForResult)
        a.mBinding.faceSourceSpeakBtn.performClick()
        idle()
        a.mBinding.faceStar.performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(StarMarkActivity::class.java.name, started.intent.component!!.className)
        assertEquals(100, started.requestCode)
    }

    @Test
    fun itemsEnlargeAndPlayAndFocusLossStopsPlaybackUnlessListening() {
        record("hello", "[zh] hello")
        val a = open().get()
        // A layout pass is needed before the first row exists.
        shown(a.mBinding.faceList)
        val row = a.mBinding.faceList.getChildAt(0)
        row.findViewById<View>(R.id.item_enlarge).performClick()
        val enlarge = shadowOf(a).nextStartedActivity
        assertEquals(TranslateEnlargeActivity::class.java.name, enlarge.component!!.className)
        // The conversation screen enlarges the translation along with its target code.
        assertEquals("[zh] hello", enlarge.getStringExtra("key_intent_content"))
        assertEquals("zh", enlarge.getStringExtra("key_intent_language_code"))

        row.findViewById<View>(R.id.item_play).performClick()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("[zh] hello", tts.lastSpokenText)
        // Listening requests audio focus, and the listener is taken from that last request.
        a.mBinding.faceSourceSpeakBtn.performClick()
        idle()
        val focus = shadowOf(a.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest.listener
        row.findViewById<View>(R.id.item_play).performClick()
        // A transient focus loss while listening leaves playback running. Once error 6 ends
        // listening, the same loss stops it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(tts.isStopped)
        a.error(6)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(tts.isStopped)
    }
}
