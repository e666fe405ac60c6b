package au.ixterio.vantage.pages

import java.time.Instant
import kotlin.comparisons.compareValues

// ShortlistDateDescending: newest records first; records without a date sort last.
internal class ShortlistDateDescending<T> : Comparator<SRecord> {
    override fun compare(a: SRecord, b: SRecord): Int {
        val da = a.date ?: Instant.MIN
        val db = b.date ?: Instant.MIN
        // Comparing b before a puts the newest first; Instant.MIN keeps undated records after
        // every dated one.
        return compareValues(db, da)
    }
}
