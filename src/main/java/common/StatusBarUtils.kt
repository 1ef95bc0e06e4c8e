/*
 * Colours a window's system bars from color resources and chooses the status bar's icon shade from
 * the app's dark-mode setting.
 */
package common

import android.app.Activity
import android.view.View
import theme.ThemeUtils

object StatusBarUtils {
    /** Colours the status and navigation bars; darkFont draws the status bar's icons dark. */
    fun setStatusBarStyle(activity: Activity, statusBarColorRes: Int, navigationBarColorRes: Int, darkFont: Boolean) {
        val window = activity.window
        window.statusBarColor = activity.getColor(statusBarColorRes)
        window.navigationBarColor = activity.getColor(navigationBarColorRes)
        // Starting from the current flags keeps every other system UI flag as it was; only the
        // light-status-bar bit is set or cleared.
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility =
            if (darkFont) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    /** Dark icons on the light bars of day mode, light icons at night. */
    fun isDarkFont(activity: Activity) = !ThemeUtils.isDarkMode(activity)
}
