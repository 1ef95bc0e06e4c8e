/*
 * Runs one screen in Robolectric and prints its visible view tree to standard output. start
 * registers every JVM language with text-to-speech and builds the intent from system properties.
 * It then lets the main looper run for about two seconds and prints from the window's decor view
 * down.
 */
package com.cylerex.master

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.cylerex.master.ui.history.HistoryActivity
import com.cylerex.master.ui.main.CommunicationActivity
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Starts the app in its host, Robolectric, and prints what the screen shows: the launcher, or
 * HistoryActivity with -Dscreen=history; each -Dextra.NAME=VALUE becomes a string extra.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // The host's text-to-speech engine speaks every language the JVM knows.
        Locale.getAvailableLocales().map { it.language }.distinct().forEach {
            // Each language code is added once, since many locales share one.
            ShadowTextToSpeech.addLanguageAvailability(Locale(it))
        }
        // Any value other than history opens the conversation screen.
        val screen = if (System.getProperty("screen") == "history") HistoryActivity::class.java
        else CommunicationActivity::class.java
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
        // For example, -Dextra.HISTORY_ID=5 becomes the string extra HISTORY_ID with the value 5.
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
            .forEach { intent.putExtra(it.removePrefix("extra."), System.getProperty(it)) }
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Twenty rounds with 100 ms sleeps give background work about two seconds of wall time.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("== ${screen.simpleName}")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        // An invisible view hides its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Views with generated ids have no resource entry, so a failed lookup prints no id.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }
        // A line is printed only for views with a named id or non-empty text, and children are
        // indented two more spaces.
        if (id != null || text != null) println("$indent${view.javaClass.simpleName} ${id ?: ""} ${text?.let { "\"$it\"" } ?: ""}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }
}
