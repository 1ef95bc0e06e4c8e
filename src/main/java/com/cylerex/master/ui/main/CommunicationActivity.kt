/*
 * Runs the face-to-face screen on top of FaceToFaceActivity. Intent extras supply a source code, a
 * target code and content, which go to speakText and showContent once the view is set up. Every
 * key press is stored in the shared currentKeyCode. Key 308 restarts the activity at once, and key
 * 307 restarts it at the next window layout change that LayoutInfoCollector sees. A restart
 * finishes the activity and starts it again with its own intent 300 ms later.
 */
package com.cylerex.master.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import face.FaceToFaceActivity
import face.HistoryState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommunicationActivity : FaceToFaceActivity() {

    /**
     * Set from extras in onCreate and onNewIntent and read by playContentAndCodes; each is null
     * when its extra is absent.
     */
    private var sourceContent: String? = null
    private var sourceCode: String? = null
    private var targetCode: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // These are read before super.onCreate so the fields are already set when base-class setup
        // runs.
        intent?.apply {
            sourceContent = getStringExtra("_key_input_source_content")
            sourceCode = getStringExtra("_key_input_source_code")
            targetCode = getStringExtra("_key_input_target_code")
        }
        Log.i(
            "FaceToFace",
            "input param:srcCode:$sourceCode, dstCode:$targetCode, content:$sourceContent"
        )

        super.onCreate(savedInstanceState)
        lifecycleScope.launch(Dispatchers.Main) {
            // Collects only while the activity is at least STARTED, and starts collecting again
            // each time it returns there.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                windowLayoutInfo().collect(LayoutInfoCollector(this@CommunicationActivity))
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        CommunicationActivity.currentKeyCode = keyCode;

        // 这里检测到keycode为308时finish掉activity，延时后重启
        Log.d("FaceToFace", "keyCode= $keyCode")
        if (keyCode == 308) {
            finishAndRelaunch();
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun finish() {
        super.finish()
        Log.i("MOL_SDK", "face_finish:" + Log.getStackTraceString(Throwable()))
    }

    override fun onNewIntent(intent: Intent?) {
        intent?.apply {
            sourceContent = getStringExtra("_key_input_source_content")
            sourceCode = getStringExtra("_key_input_source_code")
            targetCode = getStringExtra("_key_input_target_code")
        }
        Log.i(
            "FaceToFace",
            "input param:srcCode:$sourceCode, dstCode:$targetCode, content:$sourceContent"
        )
        super.onNewIntent(intent)
    }

    override fun initView() {
        super.initView()
        lifecycleScope.launch(Dispatchers.Main) {
            playContentAndCodes(this@CommunicationActivity)
        }
    }

    fun finishAndRelaunch() {
        finish();
        // The restart runs 300 ms after finish and reuses this activity's intent, so the same
        // extras come back.
        Handler().postDelayed(Runnable {
            relaunch(this)
        }, 300)
    }

    object KeyCodeHolder {
        val currentKeyCode: Int
            get() = CommunicationActivity.currentKeyCode

        fun resetCurrentKeyCode() {
            CommunicationActivity.currentKeyCode = 0
        }
    }

    companion object {
        /**
         * Shared by all instances; LayoutInfoCollector resets it to 0 only after acting on 307.
         */
        var currentKeyCode = 0;
        fun relaunch(activity: CommunicationActivity) {
            activity.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.overridePendingTransition(0, 0)
            activity.startActivity(activity.intent)
        }

        fun closeAndRelaunch(activity: CommunicationActivity) {
            activity.finishAndRelaunch()
        }

        /**
         * Speaks the source code and then the target code, each awaited on IO, and adds a code to
         * history only when speakText returns true. Null or empty values are skipped, so
         * sourceCode "en" with targetCode "" speaks and records only the source.
         */
        suspend fun playContentAndCodes(activity: CommunicationActivity) {
            activity.sourceCode?.takeIf {
                it.isNotEmpty()
            }?.let {
                if (withContext(Dispatchers.IO) { speakText(activity, it) }) {
                    HistoryState.addSourceHistory(activity.getViewModel(), it)
                }
            }

            activity.targetCode?.takeIf {
                it.isNotEmpty()
            }?.let {
                if (withContext(Dispatchers.IO) { speakText(activity, it) }) {
                    HistoryState.addTargetHistory(activity.getViewModel(), it)
                }
            }

            activity.sourceContent?.takeIf {
                it.isNotEmpty()
            }?.let {
                // Launched rather than awaited, so the function returns before showContent
                // finishes.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    showContent(activity, it)
                }
            }
        }
    }

    enum class RecognitionState {
        LISTENER,
        RECORD_TIMEOUT,
        NETWORK_ERROR,
        EMPTY,
        COMPLATE
    }

    enum class LanguageSide {
        SOURCE, TARGET
    }
}
