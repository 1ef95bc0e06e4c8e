// Stand-in for the translation service's logger (com.cylerex.translate).
package com.cylerex.translate.face.common

import android.util.Log

object Logcat {
    fun d(tag: String, message: String) = Log.d(tag, message)
}
