/*
 * Answers device questions for the screens: night mode from a context's or the system's
 * configuration, the phone brand, and whether speech recognition and the microphone can be used.
 * Every call reads the current state, and nothing is cached.
 */
package theme

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioManager
import android.os.Build
import android.speech.SpeechRecognizer
import com.blankj.utilcode.util.Utils

object ThemeUtils {
    /**
     * Masks uiMode down to its night bits so that other uiMode flags don't affect the result. It
     * reads the given context's configuration, which may differ from the system's.
     */
    fun isDarkMode(context: Context) =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Reads the system resources, so it ignores any configuration an activity overrides.
     */
    fun isNightMode() =
        Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    fun isLight() = !isNightMode()

    val isLightTheme: Boolean get() = isLight()

    /** HiOS runs on TECNO phones; the others here run XOS. */
    fun isHios() = Build.BRAND.equals("TECNO", ignoreCase = true)

    /** Whether the phone has a speech recognition service. */
    fun isServiceAvailable(context: Context) = SpeechRecognizer.isRecognitionAvailable(context)

    /** The microphone is taken while a call or a voice chat holds the audio. */
    fun isRecordingBusy() =
        (Utils.getApp().getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode != AudioManager.MODE_NORMAL
}
