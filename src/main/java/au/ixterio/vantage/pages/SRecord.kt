/*
 * Holds one item's fields and builds lowercased search text once, at construction.
 */
package au.ixterio.vantage.pages

import java.time.Instant
import java.util.Locale

/** A single bookkeeping item. */
class SRecord(
    val id: String, val kind: SKind, val title: String, val detail: String,
    val date: Instant?, val amount: Double? = null, val who: String = "",
    val open: SOpen, val code: String = "", val status: String = ""
) {
    /**
     * An amount of 12.34 adds "12.34 12", and Locale.ROOT keeps the decimal point the same in
     * every locale.
     */
    val words: String = listOf(
        title, detail, who, code, kind.group,
        amount?.let { "%.2f %.0f".format(Locale.ROOT, it, it) } ?: ""
    ).joinToString(" ").lowercase(Locale.ROOT)
    val titleWords: String = title.lowercase(Locale.ROOT)
}
