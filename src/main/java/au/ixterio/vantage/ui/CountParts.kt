/*
 * Splits a text holding one number into prefix, value and suffix, keeping its decimal count and
 * grouping so render can rebuild the same shape around another value.
 */
package au.ixterio.vantage.ui

import java.text.DecimalFormat

/** Splits a string around exactly one number, tolerant of grouping and
    decimals so "1,204" counts as 1204 and re-renders as "1,204". */
internal class CountParts(
    val prefix: String,
    val suffix: String,
    val value: Double,
    val decimals: Int,
    val grouped: Boolean,
) {
    fun render(v: Double): String {
        // For "1,204" the pattern is "#,##0", so render(1500.0) gives "1,500".
        val pattern = (if (grouped) "#,##0" else "0") +
            (if (decimals > 0) "." + "0".repeat(decimals) else "")
        return prefix + DecimalFormat(pattern).format(v) + suffix
    }

    companion object {
        private val number = "\\d[\\d,]*(?:\\.\\d+)?".toRegex()

        fun of(text: String): CountParts? {
            val all = number.findAll(text).toList()
            // No number, or two or more, gives null.
            if (all.size != 1) return null
            val m = all[0]
            val raw = m.value
            val v = raw.replace(",", "").toDoubleOrNull() ?: return null
            // Grouping also switches on for values of 1000 or more without commas, so "1204"
            // renders back as "1,204".
            return CountParts(
                prefix = text.substring(0, m.range.first),
                suffix = text.substring(m.range.last + 1),
                value = v,
                decimals = raw.split('.').getOrNull(1)?.length ?: 0,
                grouped = raw.contains(',') || v >= 1000,
            )
        }
    }
}
