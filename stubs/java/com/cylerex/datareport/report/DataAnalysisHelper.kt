// Stand-in for the maker's analytics service (com.cylerex.datareport): it only logs each event.
package com.cylerex.datareport.report

import android.content.Context
import android.util.Log

object DataAnalysisHelper {
    fun logEvent(context: Context, name: String, params: Map<String, String> = emptyMap()) {
        Log.i("DataAnalysis", "$name $params")
    }
}
