/*
 * Shows one translated text enlarged in full screen and lets the user play it aloud in a given
 * language. Launcher.start passes the text and language code as extras. init reads them, picks
 * light or dark styling, binds a TranslateViewModel and sizes the text, and finishes at once if
 * the text is null or empty. The play button calls the view model's play, and the observed
 * playState swaps the play icon between an animated and a static drawable. Playback is resumed in
 * onResume, and paused then stopped in onPause.
 */
package com.cylerex.master.ui.main.v2

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProvider
import com.cylerex.lib.language.open.getAttrColor
import com.cylerex.lib.language.util.FoldUtils
import com.cylerex.master.R
import com.cylerex.master.databinding.DataBindingActivity
import face.TranslateViewModel
import face.TranslateViewModel.PlayState
import binding.TranslateResultBinding
import theme.ThemeUtils

class TranslateEnlargeActivity : DataBindingActivity<TranslateResultBinding>() {
    companion object {
        fun onBackClick(activity: TranslateEnlargeActivity, view: View) {
            activity.onBackPressed()
        }

        fun onPlayClick(activity: TranslateEnlargeActivity, view: View) {
            // Empty text closes the screen, while a missing language code makes the click do
            // nothing. After both checks the non-null assertions hold, because TextUtils.isEmpty
            // treats null as empty.
            val text = activity.content
            if (TextUtils.isEmpty(text)) {
                activity.finish()
                return
            }
            val code = activity.languageCode
            if (TextUtils.isEmpty(code)) {
                return
            }
            val viewModel = activity.mBinding.viewModel
            viewModel?.play(text!!, code!!)
        }

        /**
         * Any state other than PLAYING, including null, stops the animation and restores the
         * static icon; only ERROR also shows a toast.
         */
        fun onPlayStateChanged(activity: TranslateEnlargeActivity, playState: PlayState?) {
            if (playState === PlayState.PLAYING) {
                if (activity.lightTheme) {
                    activity.mBinding.playIcon.setImageResource(R.drawable.mol_voice_start_anim)
                } else {
                    activity.mBinding.playIcon.setImageResource(R.drawable.mol_voice_start_anim_black)
                }
                // The drawable is cast from what setImageResource just loaded, so both animation
                // resources must be animation-list drawables. The reference is kept so a later
                // state can stop it.
                activity.voiceAnimation = activity.mBinding.playIcon.drawable as AnimationDrawable
                activity.voiceAnimation.start()
            } else {
                // Before any PLAYING state this stops the empty AnimationDrawable created with the
                // field, so no null check is needed.
                activity.voiceAnimation.stop()
                if (activity.lightTheme) {
                    activity.mBinding.playIcon.setImageResource(R.drawable.mol_face_left_play_normal)
                } else {
                    activity.mBinding.playIcon.setImageResource(R.drawable.mol_face_right_play_normal)
                }
                if (playState === PlayState.ERROR) {
                    Toast.makeText(
                        activity.getApplication(),
                        R.string.play_error,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    class Launcher {
        companion object {
            fun start(activity: Activity, msg: String, languageCode: String) {
                val intent = Intent(activity, TranslateEnlargeActivity::class.java)
                intent.putExtra("key_intent_content", msg)
                intent.putExtra("key_intent_language_code", languageCode)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Defaults to true until init reads ThemeUtils; it chooses the icons, the text color and the
     * navigation bar color.
     */
    private var lightTheme = true
    private var content: String? = null
    private var languageCode: String? = null
    private var voiceAnimation = AnimationDrawable()

    override fun skipOrientation(): Boolean {
        // Tablets rotate freely by user setting, while other devices are held to either landscape
        // orientation by the sensor.
        if (FoldUtils.isTabletType(this)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
        return true
    }

    override fun skipTheme(): Boolean {
        return true
    }

    override fun getStatusBarColorResId(): Int {
        return android.R.color.transparent
    }

    override fun getNavigationBarColorResId(): Int {
        return if (lightTheme) R.color.mol_color_F8F8F8 else com.transsion.widgetslib.R.color.os_platform_basic_color_xos
    }

    override fun isDarkFont(): Boolean {
        return true
    }

    /**
     * Layout resource id used for content view.
     */
    override val contentView: Int
        get() = R.layout.mol_fragment_translate_result

    /**
     * Initialize view.
     */
    override fun initView() {
        mBinding.backButton.setOnClickListener { view: View ->
            onBackClick(
                this,
                view
            )
        }
        mBinding.playButton.setOnClickListener { view: View ->
            onPlayClick(
                this,
                view
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // The view model is bound only when init found content, so these calls are skipped on a
        // screen that finished early.
        if (mBinding.viewModel != null) {
            mBinding.viewModel!!.resumePlayback()
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback is paused and then stopped each time the screen leaves the foreground.
        if (mBinding.viewModel != null) {
            mBinding.viewModel!!.pausePlayback()
        }
        if (mBinding.viewModel != null) {
            mBinding.viewModel!!.stopPlayback()
        }
    }

    /**
     * Initialize data.
     */
    override fun init() {
        lightTheme = ThemeUtils.isLightTheme
        // Only the light theme is applied here; dark mode keeps the activity's declared theme.
        if (lightTheme) {
            setTheme(R.style.MolFullscreenHiOs)
        }
        intent?.let {
            content = it.getStringExtra("key_intent_content")
            languageCode = it.getStringExtra("key_intent_language_code")
        }
        // Returning here leaves mBinding.viewModel null and the text unset.
        if (content.isNullOrEmpty()) {
            finish()
            return
        }
        applyThemeColors()
        val viewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[TranslateViewModel::class.java]
        mBinding.viewModel = viewModel
        observeViewModel(viewModel)
        mBinding.contentText.text = content
        // The text shrinks or grows between 21 and 120 pixels in 1-pixel steps to fit the view.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            mBinding.contentText,
            21, 120, 1,
            TypedValue.COMPLEX_UNIT_PX
        );
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only the fields change: the next play click uses the new text and code, while
        // contentText still shows what init set.
        intent?.let {
            content = it.getStringExtra("key_intent_content")
            languageCode = it.getStringExtra("key_intent_language_code")
        }
    }

    fun applyThemeColors() {
        if (lightTheme) {
            mBinding.closeIcon.setImageResource(R.drawable.mol_face_close)
            mBinding.contentText.setTextColor(Color.BLACK)
            mBinding.playIcon.setImageResource(R.drawable.mol_face_left_play_normal)
            mBinding.container.setBackgroundResource(R.drawable.mol_face_enlarge_dialog_bg)
        } else {
            mBinding.closeIcon.setImageResource(R.drawable.mol_face_enlarge_dialog_close)
            mBinding.contentText.setTextColor(Color.WHITE)
            mBinding.playIcon.setImageResource(R.drawable.mol_face_right_play_normal)
            // In dark mode the container background is set only when the theme attribute resolves
            // to a color.
            getAttrColor(
                com.transsion.widgetslib.R.attr.os_platform_basic_color
            )?.let {
                mBinding.container.setBackgroundColor(
                    it
                )
            }
        }
    }

    fun observeViewModel(viewModel: TranslateViewModel) {
        // Observed with this activity as lifecycle owner, so updates arrive only while it is
        // active.
        viewModel.playState.observe(
            this
        ) { playState: PlayState? ->
            onPlayStateChanged(
                this,
                playState
            )
        }
    }
}
