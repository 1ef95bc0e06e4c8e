/*
 * Shows a history list in a RecyclerView driven by HistoryViewModel and redraws rows when the list
 * or the playback state changes. The base class calls initView first, which sets the optional
 * history id, builds the list and toolbar, loads data and takes audio focus. It then calls init,
 * which binds the view model and registers the observers. Leaving through the toolbar arrow or
 * Back returns the star mark as a result and saves it in a coroutine. Pausing forces the END state
 * and persists it, and destroying releases the view model and gives up audio focus.
 */
package com.cylerex.master.ui.history

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.blankj.utilcode.util.SizeUtils
import com.cylerex.master.R
import com.cylerex.master.databinding.DataBindingActivity
import face.HistoryState
import kotlinx.coroutines.launch
import common.HistoryActivityBinding
import history.HistoryAdapter
import history.saveStarMark
import theme.ThemeUtils

class HistoryActivity : DataBindingActivity<HistoryActivityBinding>() {

    override val contentView: Int = R.layout.mol_activity_history

    override fun initView() {
        // The id is set before loadData and loadHistory run later in this method; without the
        // extra, the view model is left unchanged.
        intent.getStringExtra("HISTORY_ID")?.let { viewModel.setHistoryId(it) }

        mBinding.recyclerView.layoutManager = LinearLayoutManager(this@HistoryActivity)
        mBinding.recyclerView.adapter = HistoryAdapter(viewModel, "HISTORY_LIST")
        (mBinding.recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        mBinding.recyclerView.addItemDecoration(
            HistoryAdapter.SpacingDecoration(SizeUtils.dp2px(16f))
        )

        val isDarkMode = ThemeUtils.isDarkMode(applicationContext)
        // postValue delivers the flag on a later main-thread pass, not right away.
        viewModel.darkModeLiveData.postValue(isDarkMode)

        setSupportActionBar(mBinding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        // Does the same as onBackPressed, but ends with finish instead of the default back
        // handling.
        mBinding.toolbar.setNavigationOnClickListener {
            val intent = Intent()
            intent.putExtra("IS_STAR_MARK", viewModel.getStarMark())
            setResult(RESULT_OK, intent)
            lifecycleScope.launch { saveStarMark() }
            finish()
        }
        viewModel.loadData()
        requestAudioFocus()

        mBinding.toolbar.navigationContentDescription = null
        // This is set before init registers the state observer, so that observer gets END as the
        // latest value once the activity is started.
        viewModel.stateLiveData.value = HistoryState.HistoryStateValue.END
        lifecycleScope.launch { loadHistory() }
    }

    /**
     * Runs after initView, so the adapter that these observers notify already exists.
     */
    override fun init() {
        mBinding.viewModel = viewModel

        viewModel.prepare()
        // Any change to the history list rebinds every row.
        viewModel.historyLiveData.observe(this, Observer {
            mBinding.recyclerView.adapter?.apply { notifyDataSetChanged() }
        })
        viewModel.stateLiveData.observe(this, Observer {
            viewModel.updateState(it)
            // Refresh the previously selected row as well when the selection moved
            if (viewModel.selectedPosition == viewModel.currentPosition) {
                mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.currentPosition)
            } else {
                // For example, with selectedPosition 2 and currentPosition 5, rows 2 and 5 are
                // both rebound; when the two are equal, only one row is rebound.
                mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.selectedPosition)
                mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.currentPosition)
            }
        })
    }


    override fun onPause() {
        super.onPause()
        // Playback is forced to END and the current row is redrawn before the state is saved in a
        // coroutine.
        viewModel.updateState(HistoryState.HistoryStateValue.END)
        mBinding.recyclerView.adapter?.notifyItemChanged(viewModel.currentPosition)
        lifecycleScope.launch { saveHistoryState() }
    }

    override fun onDestroy() {
        viewModel.release()
        loadingAnimation.stop()
        // audioManager stays null if requestAudioFocus never ran, so the safe call then skips the
        // release.
        audioManager?.abandonAudioFocus(audioFocusListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("IS_STAR_MARK", viewModel.getStarMark())
        setResult(RESULT_OK, intent)
        lifecycleScope.launch { saveStarMark() }
        super.onBackPressed()
    }

    /**
     * Built on first access by calling the factory's create directly. The first access is in
     * initView.
     */
    val viewModel: HistoryViewModel by lazy {
        SavedStateViewModelFactory(application, this)
            .create(HistoryViewModel::class.java)
    }
    var audioManager: AudioManager? = null
    var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    var loadingAnimation: AnimationDrawable = AnimationDrawable()

    fun requestAudioFocus() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioFocusListener =
            AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        Log.d("FaceToFace", "init: 音頻焦點——————————AUDIOFOCUS_LOSS_TRANSIENT")
                        viewModel.pausePlayback()
                    }
                }
            }
        // Asks for lasting focus on the music stream and registers the listener above for later
        // changes.
        audioManager!!.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }

}
