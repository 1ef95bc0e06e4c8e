/*
 * Receives window layout updates for CommunicationActivity, resets its state on each one, and
 * restarts it when the last key pressed was 307.
 */
package com.cylerex.master.ui.main

import android.util.Log
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

class LayoutInfoCollector(private val activity: CommunicationActivity) : FlowCollector<WindowLayoutInfo> {
    override suspend fun emit(value: WindowLayoutInfo) {
        activity.resetState()
        Log.d(
            "FaceToFace",
            "newLayoutInfo = ${value},keyCode= ${CommunicationActivity.KeyCodeHolder.currentKeyCode}"
        );
        if (CommunicationActivity.KeyCodeHolder.currentKeyCode == 307) {
            // Cleared first so that later layout updates do not restart it again.
            CommunicationActivity.KeyCodeHolder.resetCurrentKeyCode()
            CommunicationActivity.closeAndRelaunch(activity)
        }
    }
}
