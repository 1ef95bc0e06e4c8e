/*
 * Stacks rows from the lower edge, so a list shorter than the screen sits at the bottom rather
 * than the top.
 */
package com.cylerex.master.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** The conversation list's layout manager: the newest bubble stands at the bottom. */
class MyLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
    init {
        stackFromEnd = true
    }
}
