// Stand-in for the maker's language library (com.cylerex.lib.language): the languages offered and
// the source and target chosen from them.
package com.cylerex.lib.language.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cylerex.lib.language.bean.LanguageInfo

class LDLanguageViewModel : ViewModel() {
    /** The names of the languages in use, as the dialog marks them. */
    val sourceLang = MutableLiveData<String>()
    val targetLang = MutableLiveData<String>()

    private val source = MutableLiveData<LanguageInfo?>()
    private val target = MutableLiveData<LanguageInfo?>()
    val sourceLanguageLiveData: LiveData<LanguageInfo?> = source
    val targetLanguageLiveData: LiveData<LanguageInfo?> = target

    var languages: List<LanguageInfo> = emptyList()
        private set

    fun initLanguageList(list: List<LanguageInfo>) {
        languages = list
    }

    fun updateSourceLanguage(info: LanguageInfo) {
        source.value = info
    }

    fun updateTargetLanguage(info: LanguageInfo) {
        target.value = info
    }
}
