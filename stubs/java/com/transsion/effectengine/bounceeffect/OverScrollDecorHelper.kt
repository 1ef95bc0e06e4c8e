// Stand-in for the phone maker's overscroll bounce effect: lists keep Android's own overscroll glow.
package com.transsion.effectengine.bounceeffect

import androidx.recyclerview.widget.RecyclerView

object OverScrollDecorHelper {
    fun setUpOverScroll(recyclerView: RecyclerView, orientation: Int) {
        recyclerView.overScrollMode = RecyclerView.OVER_SCROLL_ALWAYS
    }
}
