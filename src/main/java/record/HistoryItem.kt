/*
 * Holds one conversation record as the store writes and reads it; id and starMark are mutable
 * because they change after creation, when the item is inserted or starred.
 */
package record

/** One translation: what was said and its translation, their language codes, and its star mark. */
data class HistoryItem(
    val source: String,
    val sourceCode: String,
    val content: String,
    val languageCode: String,
    val isSource: Boolean = true,
    var starMark: Boolean = false,
    var id: Long = 0,
) {
    fun sourceText() = source
}
