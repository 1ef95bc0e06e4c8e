// Stand-in for the speech engine's listener (com.cylerex.translate).
package com.cylerex.translate.face.stt

import android.os.Bundle

interface EventListener {
    fun onEvent(eventCode: Int, bundle: Bundle?)
}
