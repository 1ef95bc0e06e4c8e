/*
 * Shows the starred history list in a RecyclerView driven by a HistoryViewModel, and swaps in an
 * animated empty placeholder when the list is empty. initView sets up the toolbar, adapter, audio
 * focus and event observers, then launches loadHistory. init binds the view model and observes the
 * list, playback state and dark-mode LiveData. The view model's currentPosition and
 * selectedPosition decide which rows get redrawn. Leaving by back or the toolbar returns the star
 * flag as a RESULT_OK extra and launches saveStarMark, while onPause forces state to END and
 * launches saveHistoryState.
 */
package com.cylerex.master.ui.mark

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.SizeUtils
import com.cylerex.lib.language.util.FoldUtils
import com.cylerex.master.R
import com.cylerex.master.databinding.DataBindingActivity
import com.cylerex.master.ui.history.HistoryViewModel
import com.cylerex.master.ui.main.v2.TranslateEnlargeActivity
import com.transsion.effectengine.bounceeffect.OverScrollDecorHelper
import face.HistoryState.HistoryStateValue
import binding.StarMarkBinding
import record.HistoryItem
import history.HistoryAdapter
import history.saveStarMark
import com.cylerex.master.ui.history.loadHistory
import com.cylerex.master.ui.history.saveHistoryState
import theme.ThemeUtils
import event.DataWrapper
import kotlinx.coroutines.launch

class StarMarkActivity : DataBindingActivity<StarMarkBinding>() {
    /**
     * The view model is created on the first read of viewModel and is scoped to this activity
     * through ViewModelProvider.
     */
    val viewModelLazy = lazy { ViewModelProvider(this).get(HistoryViewModel::class.java) }

    val viewModel: HistoryViewModel
        get() = viewModelLazy.value

    /**
     * Set by requestAudioFocus; onDestroy abandons focus with the listener stored next to it.
     */
    var audioManager: AudioManager? = null
    var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null

    override val contentView: Int get() {
        return R.layout.mol_activity_star_mark
    }

    /**
     * Tablets get full-user rotation and every other device is locked to portrait; true is
     * returned in both cases.
     */
    override fun skipOrientation(): Boolean {
        if(FoldUtils.isTabletType(this)){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }else{
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        return true;
    }

    var adapter: HistoryAdapter? = null

    override fun initView() {
        setSupportActionBar(mBinding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        mBinding.toolbar.setNavigationOnClickListener {
            onNavigationClick(this, it)
        }
        //这种状态取消默认无障碍导航语
        mBinding.toolbar.navigationContentDescription = null

        (mBinding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false //防闪烁
        // Without a HISTORY_ID extra, setHistoryId is never called.
        intent.getStringExtra("HISTORY_ID")?.let { viewModel.setHistoryId(it) }
        mBinding.recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter is kept in a field so onPairUpdated can rebind it.
        adapter = HistoryAdapter(viewModel, "STARMARK_LIST").also {
            mBinding.recyclerView.adapter = it
        }
        mBinding.recyclerView.addItemDecoration(
            HistoryAdapter.SpacingDecoration(SizeUtils.dp2px(16.0f))
        )
        OverScrollDecorHelper.setUpOverScroll(mBinding.recyclerView, 0)

        val isDark = ThemeUtils.isDarkMode(applicationContext)
        // LiveData keeps the latest value, so the dark-mode observer registered in init still
        // receives it even if it subscribes after this post.
        viewModel.darkModeLiveData.postValue(isDark)

        viewModel.prepare()

        //设置需要播放音频，请求焦点
        requestAudioFocus()

        //流动画默认关闭
        viewModel.stateLiveData.value = HistoryStateValue.END

        lifecycleScope.launch {
            loadHistory()
        }
        // Enlarge events open the detail screen; item changes rebind the whole list.
        viewModel.enlargeEvent().observe(this) { openTranslateDetail(this, it) }
        viewModel.itemChange().observe(this) { onPairUpdated(this, it) }

    }

    override fun init() {
        mBinding.setViewModel(viewModel)
        viewModel.loadData()
        viewModel.historyLiveData.observe(this) { onListUpdated(this, it) }
        viewModel.stateLiveData.observe(this) { onItemStateChanged(this, it) }

        //主题颜色切换
        viewModel.darkModeLiveData.observe(this) { onThemeChanged(this, it) }
    }

    override fun onPause() {
        super.onPause()
        // Forcing END and redrawing the current row clears that row's playing state before the
        // screen goes to the background.
        viewModel.updateState(HistoryStateValue.END)
        mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.currentPosition)
        // The save runs in lifecycleScope, so it is cancelled if the activity is destroyed before
        // it finishes.
        lifecycleScope.launch {
            saveHistoryState()
        }
    }

    override fun onBackPressed() {
        // The result intent carries the current star flag under IS_STAR_MARK, as onNavigationClick
        // does.
        Intent().apply {
            putExtra("IS_STAR_MARK", viewModel.getStarMark())
            setResult(Activity.RESULT_OK, this)
        }
        lifecycleScope.launch {
            saveStarMark()
        }
        // The view model is released here and again in onDestroy.
        viewModel.release()
        super.onBackPressed()
    }

    override fun onDestroy() {
        viewModel.release()
        audioManager?.abandonAudioFocus(audioFocusListener)
        super.onDestroy()
    }

    /**
     * The listener is kept in a field so onDestroy can abandon focus with the same instance.
     */
    fun requestAudioFocus(){
        //设置需要播放音频，请求焦点
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            onAudioFocusChange(this, focusChange)
        }
        // Asks for lasting gain on the music stream; the grant result is not checked.
        audioManager!!.requestAudioFocus(audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun onNavigationClick(activity: StarMarkActivity, view: View) {
        Intent().apply {
            putExtra("IS_STAR_MARK", viewModel.getStarMark())
            setResult(Activity.RESULT_OK, this)
        }
        lifecycleScope.launch {
            saveStarMark()
        }
        activity.finish()
    }


    private fun openTranslateDetail(
        activity: StarMarkActivity,
        wrapper: DataWrapper<*>,
    ) {
        // A null value ends the call, and a non-null value that is not a HistoryItem throws
        // ClassCastException.
        val item = wrapper.value as HistoryItem? ?: return
        TranslateEnlargeActivity.Launcher.start(
            activity, item.sourceText(), item.sourceCode)
    }

    private fun onPairUpdated(
        activity: StarMarkActivity,
        pair: Pair<*, *>?,
    ) {
        val historyAdapter = adapter
        // Any non-null pair triggers a full rebind; the pair's contents are not read.
        if (pair != null && historyAdapter != null) {
            historyAdapter.notifyDataSetChanged()
        }
    }

    private fun onAudioFocusChange(activity: StarMarkActivity, focusChange: Int) {

        // Only transient loss pauses playback; permanent loss and ducking requests are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Log.d("FaceToFace", "init: 音頻焦點————AUDIOFOCUS_LOSS_TRANSIENT")
            activity.viewModel.pausePlayback()
        }
    }

    private fun onListUpdated(
        activity: StarMarkActivity,
        list: List<*>,
    ) {
        // An empty list shows cl_empty and hides the RecyclerView.
        if (list.size == 0) {
            val clEmpty = mBinding.root.findViewById<ConstraintLayout>(R.id.cl_empty)
            clEmpty.visibility = View.VISIBLE
            mBinding.recyclerView.visibility = View.GONE
        } else {
            // Visibility is swapped back only when the list was hidden, but a non-empty list is
            // always rebound.
            if (mBinding.recyclerView.visibility == View.GONE) {
                mBinding.recyclerView.visibility = View.VISIBLE
                val clEmpty = mBinding.root.findViewById<ConstraintLayout>(R.id.cl_empty)
                clEmpty.visibility = View.GONE
            }
            mBinding.recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    private fun onItemStateChanged(
        activity: StarMarkActivity,
        state: HistoryStateValue,
    ) {
        // When both positions match, one row is redrawn; otherwise both are, e.g. selected 2 and
        // current 5 redraw rows 2 and 5.
        viewModel.updateState(state)
        if (viewModel.selectedPosition == viewModel.currentPosition) {
            mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.currentPosition)
        } else {
            mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.selectedPosition)
            mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.currentPosition)
        }
    }

    private fun onThemeChanged(
        activity: StarMarkActivity,
        isDark: Boolean,
    ) {
        val root = mBinding.root
        val imageView: LottieAnimationView = root.findViewById(R.id.no_image)
        val textView: TextView = root.findViewById(R.id.no_text)
        val flagHios = ThemeUtils.isHios()
        val img = "favorites"
        // For example, HiOS in dark mode gives "favorites/hios/dark", so images come from
        // "favorites/hios/dark/images" and the animation from "favorites/hios/dark/data.json".
        var path = if (flagHios) "$img/hios" else "$img/xos"
        if (isDark) {
            //dark
            path += "/dark"

            //设置字颜色
            textView.setTextColor(getResources().getColor(R.color.text_color_dark))
        } else {
            //light
            path += "/light"

            //设置字颜色
            textView.setTextColor(getResources().getColor(R.color.text_color_light))
        }
        // The running animation is cancelled first so that the new theme's assets replace it, and
        // then it loops without end, restarting each time.
        imageView.cancelAnimation()
        imageView.setImageAssetsFolder("$path/images")
        imageView.setAnimation("$path/data.json")
        imageView.repeatCount = ValueAnimator.INFINITE
        imageView.repeatMode = ValueAnimator.RESTART
        imageView.playAnimation()

        // The size depends only on HiOS versus XOS, not on dark mode; layoutParams is assigned
        // back so the view lays out again.
        val layoutParam = imageView.layoutParams
        if (flagHios) {
            layoutParam.width = getResources().getDimension(R.dimen.face_favorites_empty_lottie_hios_width).toInt()
            layoutParam.height = getResources().getDimension(R.dimen.face_favorites_empty_lottie_hios_height).toInt()
        } else {
            layoutParam.width = getResources().getDimension(R.dimen.face_favorites_empty_lottie_xos_width).toInt()
            layoutParam.height = getResources().getDimension(R.dimen.face_favorites_empty_lottie_xos_height).toInt()
        }
        imageView.layoutParams = layoutParam
    }
}
