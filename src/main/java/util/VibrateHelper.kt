/*
 * Vibrates for 60 milliseconds through the utilcode helper.
 */
package util

import com.blankj.utilcode.util.VibrateUtils

object VibrateHelper {
    /** A short buzz when the recognizer is ready to listen. */
    fun vibrate() = VibrateUtils.vibrate(60)
}
