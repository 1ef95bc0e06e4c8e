// Stand-in for the maker's translation service (com.cylerex.translate, not served by any registry):
// it answers from its input, with no server: the text marked with the target language, state 0;
// empty text fails with state 1.
package com.cylerex.translate.face

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class TranslateService private constructor() {
    fun translateFromText(text: String, from: String, to: String): LiveData<Result<CompleteTextResult>> {
        val result = MutableLiveData<Result<CompleteTextResult>>()
        val answer = if (text.isBlank()) CompleteTextResult(1, null, to, from)
        else CompleteTextResult(0, "[$to] $text", to, from)
        result.postValue(Result.success(answer))
        return result
    }

    companion object {
        private val instance = TranslateService()

        fun getInstance() = instance
    }
}
