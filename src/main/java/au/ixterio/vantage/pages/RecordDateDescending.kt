/*
 * Orders search records newest first; records with no date sort after every dated one.
 */
package au.ixterio.vantage.pages

import java.time.Instant
import kotlin.comparisons.compareValues

class RecordDateDescending : Comparator<SRecord> {
    override fun compare(a: SRecord, b: SRecord): Int = compareValues(b.date ?: Instant.MIN, a.date ?: Instant.MIN)
}
