// Stand-in for the phone's speech recognizer (com.cylerex.translate, not served by any registry).
// It reports the events of a recognition to its listener on the main thread: 100 ready and 101
// begin on start, 102 partial while listening; on stop 103 end and 104 finish with what it heard,
// or 108 error 6 (no speech) when it heard nothing. What it hears is whoever runs the app's to say:
// the system property sts.heard.
package com.cylerex.translate.face.stt

import android.os.Bundle
import android.os.Handler
import android.os.Looper

class STSEngine private constructor(private val listener: EventListener) {
    private val handler = Handler(Looper.getMainLooper())
    private var language = "en"
    private var listening = false

    fun setLanguage(language: String) {
        this.language = language
    }

    fun startSpeech() {
        listening = true
        post(100)
        post(101)
        heard()?.let { post(102, "extra_stt_partial", it) }
    }

    fun stopSpeech() {
        if (!listening) return
        listening = false
        val heard = heard()
        if (heard == null) {
            post(108, "extra_error_code", 6)
        } else {
            post(103)
            post(104, "extra_stt_partial", heard)
        }
    }

    fun cancelSpeech() {
        listening = false
        handler.removeCallbacksAndMessages(null)
    }

    private fun heard() = System.getProperty("sts.heard")?.takeIf { it.isNotEmpty() }

    private fun post(code: Int, key: String? = null, value: Any? = null) {
        val bundle = Bundle()
        when (value) {
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
        }
        handler.post { listener.onEvent(code, bundle) }
    }

    companion object {
        private var engine: STSEngine? = null

        fun getInstance(listener: EventListener): STSEngine {
            return engine?.takeIf { it.listener === listener } ?: STSEngine(listener).also { engine = it }
        }
    }
}
