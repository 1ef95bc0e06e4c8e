/*
 * Tests the history and favourites screens against records written straight into the store: row
 * playback and its icon, stopping on audio focus loss, star marks saved on pause and on back, the
 * result returned to the caller, and the empty-favourites animation per brand and night mode. The
 * screens get the opened record's id as a string extra and load records in the background, so open
 * waits until the store's list is filled.
 */
package com.cylerex.master

import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.master.ui.history.HistoryActivity
import com.cylerex.master.ui.main.v2.TranslateEnlargeActivity
import com.cylerex.master.ui.mark.StarMarkActivity
import face.HistoryState.HistoryStateValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowTextToSpeech
import record.HistoryStore

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {
    /**
     * A missing id is sent as a null string extra rather than left out.
     */
    private fun <T : android.app.Activity> open(screen: Class<T>, historyId: Long? = null) =
        Robolectric.buildActivity(screen, Intent(app, screen).putExtra("HISTORY_ID", historyId?.toString())).setup()
            .also { idle { HistoryStore.get(app).records.value!!.isNotEmpty() } }

    /**
     * Reads the star from the table, not from memory, so it reflects only what was saved.
     */
    private fun stored(id: Long) = HistoryStore.get(app).query().first { it.id == id }.starMark

    @Test
    fun historyPlaysRowsPausesOnFocusLossAndSavesStarMarks() {
        val hello = record("hello", "[zh] hello")
        val bye = record("bye", "[zh] bye")
        val c = open(HistoryActivity::class.java, hello.id)
        val a = c.get()
        val list = a.mBinding.recyclerView
        // Newest first: bye was inserted after hello.
        assertEquals(listOf("[zh] bye", "[zh] hello"), shown(list, R.id.item_content))

        list.getChildAt(1).findViewById<View>(R.id.item_play).performClick()
        val reader = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("[zh] hello", reader.lastSpokenText)
        shown(list)
        val icon = list.getChildAt(1).findViewById<ImageView>(R.id.item_play).drawable
        // The playing row shows the playing icon; the list is laid out again so that the icon
        // change is applied.
        assertEquals(R.drawable.mol_voice_playing, shadowOf(icon).createdFromResId)
        // A transient focus loss ends playback and puts the view model in its END state.
        shadowOf(a.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(HistoryStateValue.END, a.viewModel.state)
        assertTrue(reader.isStopped)

        // Starring bye is saved on pause, while hello, not starred, stays false in the table.
        list.getChildAt(0).findViewById<View>(R.id.item_star).performClick()
        c.pause()
        idle { stored(bye.id) }
        assertTrue(stored(bye.id))
        assertFalse(stored(hello.id))
        c.resume()
        // Starring hello, the record the screen was opened with, is saved on back and returned as
        // IS_STAR_MARK true.
        list.getChildAt(1).findViewById<View>(R.id.item_star).performClick()
        a.onBackPressed()
        idle { stored(hello.id) }
        assertTrue(shadowOf(a).resultIntent.getBooleanExtra("IS_STAR_MARK", false))
        assertTrue(stored(hello.id))
    }

    @Test
    fun favouritesListStarredRecordsEnlargeThemAndReturnTheStarMark() {
        val hello = record("hello", "[zh] hello", star = true)
        record("bye", "[zh] bye")
        val c = open(StarMarkActivity::class.java, hello.id)
        val a = c.get()
        val list = a.mBinding.recyclerView
        // Only the starred record appears in favourites.
        assertEquals(listOf("[zh] hello"), shown(list, R.id.item_content))
        list.getChildAt(0).findViewById<View>(R.id.item_enlarge).performClick()
        idle()
        val enlarge = shadowOf(a).nextStartedActivity
        assertEquals(TranslateEnlargeActivity::class.java.name, enlarge.component!!.className)
        // Favourites enlarge the source text with its source code, whereas the conversation screen
        // enlarges the translation.
        assertEquals("hello", enlarge.getStringExtra("key_intent_content"))
        assertEquals("en", enlarge.getStringExtra("key_intent_language_code"))

        // Unstarring is saved on pause, and back returns IS_STAR_MARK false for the opened record.
        list.getChildAt(0).findViewById<View>(R.id.item_star).performClick()
        c.pause()
        idle { !stored(hello.id) }
        assertFalse(stored(hello.id))
        c.resume()
        a.onBackPressed()
        idle()
        assertFalse(shadowOf(a).resultIntent.getBooleanExtra("IS_STAR_MARK", true))
    }

    @Test
    fun emptyFavouritesShowTheAnimationOfTheSystemAndMode() {
        // A record without a star leaves favourites empty.
        record("bye", "[zh] bye")
        fun placeholder(): Pair<LottieAnimationView, Int> {
            val a = open(StarMarkActivity::class.java).get()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cl_empty).visibility)
            assertEquals(View.GONE, a.mBinding.recyclerView.visibility)
            val animation = a.findViewById<LottieAnimationView>(R.id.no_image)
            // The animation loads in the background, and its image asset must be found too.
            idle { animation.composition != null }
            assertNotNull(animation.composition!!.images["image_0"])
            return animation to a.findViewById<android.widget.TextView>(R.id.no_text).currentTextColor
        }
        // The default brand and day mode give the first width dimension and the light-mode text
        // colour.
        val (xos, light) = placeholder()
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.face_favorites_empty_lottie_xos_width), xos.layoutParams.width)
        assertEquals(app.getColor(R.color.text_color_light), light)
        // The brand isHios checks for, with night qualifiers, gives the other width and the
        // dark-mode colour.
        ShadowBuild.setBrand("TECNO")
        RuntimeEnvironment.setQualifiers("+night")
        val (hios, dark) = placeholder()
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.face_favorites_empty_lottie_hios_width), hios.layoutParams.width)
        assertEquals(app.getColor(R.color.text_color_dark), dark)
    }
}
