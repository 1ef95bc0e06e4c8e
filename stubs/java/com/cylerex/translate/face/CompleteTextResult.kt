// Stand-in for the translation service's result (com.cylerex.translate): state 0 is success, 1 failure.
package com.cylerex.translate.face

data class CompleteTextResult(
    val state: Int,
    val translationText: String?,
    val targetLanguage: String?,
    val sourceLanguage: String?,
)
