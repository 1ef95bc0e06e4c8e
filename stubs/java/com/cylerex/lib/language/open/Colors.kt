// Stand-in for the maker's language library (com.cylerex.lib.language): theme colour lookup.
package com.cylerex.lib.language.open

import android.content.Context
import android.util.TypedValue

/** The colour that the theme attribute resolves to; null when it is not a colour. */
fun Context.getAttrColor(attr: Int): Int? {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) return null
    return if (value.type in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) value.data else null
}
