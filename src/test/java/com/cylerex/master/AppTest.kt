/*
 * Base for the Robolectric tests. phone runs before each test: it resets shared state and gives
 * the app a speech recognizer, text-to-speech languages, permissions and an opened history
 * database. The helpers then let a test wait for background work, insert records, go offline, read
 * the latest toast and read the texts a view tree shows.
 */
package com.cylerex.master

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.speech.RecognitionService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.Utils
import java.util.Locale
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import record.HistoryItem
import record.HistoryStore

/** What the phone gives the app in each test: speech engines, network, permissions. */
abstract class AppTest {
    /**
     * Robolectric makes a new Application for each test, so this is read on every access rather
     * than stored.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun phone() {
        // Utils keeps the application for getApp, which ThemeUtils.isRecordingBusy reads.
        Utils.init(app)
        // The factory keeps the first application it was given; each test has its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
        // Only these four languages are registered as available to the shadow text-to-speech
        // engine.
        listOf("en", "zh", "fr", "de").forEach { ShadowTextToSpeech.addLanguageAvailability(Locale(it)) }
        // Registering this component with the RecognitionService intent filter makes
        // SpeechRecognizer.isRecognitionAvailable true; FaceToFaceTest clears the filter to make
        // it false.
        val recognizer = ComponentName("host.speech", "host.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // Both permissions are granted up front so speaking can start; a test that needs a refusal
        // denies them itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        // System properties outlive a test, so the words one test sets for the recognizer are
        // removed before the next.
        System.clearProperty("sts.heard")
        // Binds the store to this test's application and creates the table before any screen reads
        // it.
        HistoryStore.get(app).readableDatabase
    }

    /** Runs the main thread's work, with time between for the IO threads, until done says so (3 s at most). */
    fun idle(done: () -> Boolean = { true }) {
        // Rounds 0 to 7 always run, so done is first asked after nine idles and eight 30 ms
        // sleeps, about 240 ms. After 100 rounds, about 3 s, it returns without failing and leaves
        // the failure to the assertion that follows.
        for (round in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (round >= 8 && done()) return
            Thread.sleep(30)
        }
    }

    /**
     * Stores an English source with a Chinese translation; the returned item carries its new row
     * id.
     */
    fun record(source: String, content: String, star: Boolean = false) =
        HistoryStore.get(app).add(HistoryItem(source, "en", content, "zh", true, star))

    /**
     * Clears the active network, so connectivity checks find none.
     */
    fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * Null when no toast has been shown in this test.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The texts of the visible views, after a layout pass; of a list, its rows' main texts. */
    fun shown(root: View, id: Int = 0): List<String> {
        // A RecyclerView creates its rows only during layout, so measuring and laying out at 1080
        // by 1920 first makes the rows exist.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        // Walks depth first in child order. A gone or invisible view hides its whole subtree, and
        // an id of 0 takes every TextView.
        fun walk(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList()
        else (if (v is TextView && (id == 0 || v.id == id)) listOf(v.text.toString()) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(root)
    }
}
