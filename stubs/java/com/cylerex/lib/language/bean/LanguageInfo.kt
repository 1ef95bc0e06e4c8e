// Stand-in for the maker's language library (com.cylerex.lib.language): a language's code and name.
package com.cylerex.lib.language.bean

data class LanguageInfo(val code: String, val name: String?)
