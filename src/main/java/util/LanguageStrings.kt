/*
 * Looks up a string resource in a language other than the current one by building a context whose
 * configuration differs only in its locale.
 */
package util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LanguageStrings {
    /** The string in the given language (a language tag); the fallback where it has none. */
    fun getString(resId: Int, context: Context, languageTag: String, fallback: String = ""): String {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(languageTag))
        // A language with no values of its own still gets the default resources' string.
        // runCatching turns an unknown id into null, so fallback is used only for a missing or
        // empty string.
        val text = runCatching { context.createConfigurationContext(configuration).getString(resId) }.getOrNull()
        return if (text.isNullOrEmpty()) fallback else text
    }
}
