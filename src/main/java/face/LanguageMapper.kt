/*
 * Turns language codes into LanguageInfo entries; for example, "fr" gets a name such as French on
 * an English device.
 */
package face

import com.cylerex.lib.language.bean.LanguageInfo
import java.util.Locale

object LanguageMapper {
    /** Each language code with its name in the device language. */
    fun toLanguageInfoList(codes: List<String>) =
        codes.map { LanguageInfo(it, Locale.forLanguageTag(it).displayLanguage) }
}
