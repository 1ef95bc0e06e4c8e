// Stand-in for the maker's language library (com.cylerex.lib.language): device type.
package com.cylerex.lib.language.util

import android.content.Context

object FoldUtils {
    /** A tablet, or an unfolded phone: at least 600 dp on its shortest side. */
    fun isTabletType(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}
