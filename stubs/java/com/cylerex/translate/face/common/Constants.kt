// Stand-in for the translation service's constants (com.cylerex.translate): the languages it offers.
package com.cylerex.translate.face.common

object Constants {
    val supportLanguages = listOf("en", "zh", "fr", "es", "de", "ar", "hi", "ru", "pt", "ja")
}
