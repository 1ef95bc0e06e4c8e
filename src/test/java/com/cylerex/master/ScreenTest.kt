/*
 * Tests the enlarge screen, which shows one text large and reads it aloud in its language code. It
 * also tests the theme, orientation, bar colours and font scale that screens take from the
 * configuration. enlarge launches the screen with the content and code extras, either of which may
 * be null. reader returns the most recently created text-to-speech engine.
 */
package com.cylerex.master

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.AnimationDrawable
import android.view.View
import androidx.core.widget.TextViewCompat
import com.cylerex.master.ui.history.HistoryActivity
import com.cylerex.master.ui.main.v2.TranslateEnlargeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ScreenTest : AppTest() {
    private fun enlarge(text: String?, code: String?) = Robolectric.buildActivity(
        TranslateEnlargeActivity::class.java,
        Intent(app, TranslateEnlargeActivity::class.java)
            .putExtra("key_intent_content", text).putExtra("key_intent_language_code", code)
    ).setup()

    private fun reader() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun enlargedTextFillsTheScreenAndIsReadInItsLanguage() {
        val c = enlarge("[zh] hello", "zh")
        val a = c.get()
        val text = a.mBinding.contentText
        assertEquals("[zh] hello", text.text)
        // In day mode the text is opaque black and sized automatically between 21 and 120.
        assertEquals(0xFF000000.toInt(), text.currentTextColor)
        assertEquals(21, TextViewCompat.getAutoSizeMinTextSize(text))
        assertEquals(120, TextViewCompat.getAutoSizeMaxTextSize(text))
        a.mBinding.playButton.performClick()
        assertEquals("[zh] hello", reader().lastSpokenText)
        // While reading, the play icon animates.
        assertTrue((a.mBinding.playIcon.drawable as AnimationDrawable).isRunning)
        // A new intent replaces the text and its language, so the next play reads bye.
        c.newIntent(Intent().putExtra("key_intent_content", "bye").putExtra("key_intent_language_code", "en"))
        a.mBinding.playButton.performClick()
        assertEquals("bye", reader().lastSpokenText)
        // Pausing stops the reading and restores the still play icon.
        c.pause()
        assertTrue(reader().isStopped)
        assertEquals(R.drawable.mol_face_left_play_normal, shadowOf(a.mBinding.playIcon.drawable).createdFromResId)
        a.mBinding.backButton.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun enlargedTextFailsAloudClosesWhenEmptyAndIgnoresPlayWithoutCode() {
        RuntimeEnvironment.setQualifiers("+night")
        // At night the text is opaque white. xx is not among the languages AppTest registers, so
        // playing it shows a failure toast.
        val dark = enlarge("hi", "xx").get()
        assertEquals(0xFFFFFFFF.toInt(), dark.mBinding.contentText.currentTextColor)
        dark.mBinding.playButton.performClick()
        idle()
        assertEquals("Playback failed", toast())
        // Empty content closes the screen at once.
        assertTrue(enlarge("", "en").get().isFinishing)
        val noCode = enlarge("hi", null).get()
        // Without a language code, play reads nothing and the screen stays open.
        noCode.mBinding.playButton.performClick()
        assertNull(reader().lastSpokenText)
        assertFalse(noCode.isFinishing)
    }

    @Test
    fun screensTakeTheNightModesThemeAndBarsStayPortraitAndKeepFontScale() {
        // The screen resets a 1.5 font scale to 1.0.
        RuntimeEnvironment.setFontScale(1.5f)
        val day = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(1.0f, day.resources.configuration.fontScale)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, day.requestedOrientation)
        assertEquals(app.getColor(R.color.mol_face_page_bg), day.window.statusBarColor)
        assertEquals(app.getColor(R.color.mol_face_page_bg), day.window.navigationBarColor)
        // Day mode asks for dark status bar icons and a light theme. Night mode drops both, and
        // the view model reports dark mode.
        assertTrue(day.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        assertTrue(isLight(day))

        RuntimeEnvironment.setQualifiers("+night")
        val night = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        idle()
        assertFalse(isLight(night))
        assertEquals(0, night.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        assertTrue(night.viewModel.darkModeLiveData.value!!)
    }

    /**
     * Reads isLightTheme from the activity's applied theme, or false when the theme doesn't set
     * it.
     */
    private fun isLight(activity: android.app.Activity) =
        activity.theme.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.isLightTheme)).getBoolean(0, false)
}
