/*
 * Base activity that applies a theme, inflates a data-binding layout and hands control to
 * subclasses through initView and then init. In onCreate the theme is set before super.onCreate.
 * The layout is inflated on the first read of mBinding, which comes after super.onCreate. The
 * status and navigation bar styling and the portrait lock come after both subclass hooks.
 * Subclasses can change these steps by overriding the open methods. attachBaseContext separately
 * fixes the font scale for every subclass.
 */
package com.cylerex.master.databinding

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.cylerex.master.R
import common.StatusBarUtils
import base.BaseActivity
import theme.ThemeUtils

abstract class DataBindingActivity<VDB : ViewDataBinding> : BaseActivity() {

    /**
     * Layout resource that the lazy binding inflates, so it must be available by the time mBinding
     * is first read.
     */
    abstract val contentView: Int

    open fun skipTheme() = false

    open fun skipOrientation() = false

    /**
     * setContentView runs only on the first read of mBinding, which in onCreate is after the theme
     * is set and super.onCreate has returned.
     */
    private val bindingLazy: Lazy<VDB> = lazy { DataBindingUtil.setContentView(this, contentView) }

    val mBinding: VDB get() = bindingLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen here so it is in place before the layout is inflated, and views pick
        // up its attributes.
        if (!skipTheme()) {
            setTheme(
                if (ThemeUtils.isNightMode()) R.style.Theme_Translate
                else R.style.XOSTheme_Translate
            )
        }
        super.onCreate(savedInstanceState)

        // This first read of mBinding inflates the layout, and it lets LiveData-bound expressions
        // in the layout follow this activity's lifecycle.
        mBinding.lifecycleOwner = this
        initView()
        init()

        // Runs after initView and init, so the colour and font overrides are read once subclass
        // setup is done.
        StatusBarUtils.setStatusBarStyle(this, getStatusBarColorResId(), getNavigationBarColorResId(), isDarkFont())

        if (!skipOrientation()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    open fun getStatusBarColorResId(): Int {
    return R.color.mol_face_page_bg
    }

    open fun getNavigationBarColorResId(): Int {
        return R.color.mol_face_page_bg
    }
    open fun isDarkFont(): Boolean {
    return StatusBarUtils.isDarkFont(this)
    }

    open fun getDarkModeStatus(context: Context): Boolean {
        // Returns true only when the night bits equal UI_MODE_NIGHT_NO; an undefined or night
        // uiMode gives false.
        val mode: Int = context.getResources().getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK
        return mode == Configuration.UI_MODE_NIGHT_NO
    }

    /**
     * 設定全螢幕狀態列深色模式
     * @param activity activity
     * @param dark 是否深色模式：true是
     */
    private fun setAndroidNativeLightStatusBar(activity: Activity, dark: Boolean) {
        val decorView = activity.window.decorView
        // With true, the layout extends under the status bar at stable insets. With false, the
        // light status bar flag is added, which asks for dark status bar icons.
        if (dark) {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE //介面全螢幕
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN //全螢幕
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
    }

    override fun onRestart() {
        super.onRestart()
        println("onRestart=================")
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        molServiceEnable()
    }

    fun molServiceEnable() {
    }

    abstract fun initView()

    abstract fun init()


    override fun attachBaseContext(newBase: Context?) {
        // Pins fontScale to 1.0 on the incoming configuration and recomputes the metrics from it
        // before attaching, so sp text ignores the system font size; a null context is passed
        // through unchanged.
        newBase?.resources?.configuration?.fontScale = 1.0f
        newBase?.resources?.run { updateConfiguration(configuration, displayMetrics) }
        super.attachBaseContext(newBase)
    }

    fun Context.statusBarHeight(): Int {
        // getIdentifier returns 0 if the dimen is not found, and getDimension then throws
        // Resources.NotFoundException.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return resources.getDimension(resourceId).toInt()
    }
}
