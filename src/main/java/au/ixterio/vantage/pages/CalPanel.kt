/*
 * Says which calendar panel is open: an existing item by key, or a new span.
 */
package au.ixterio.vantage.pages

import java.time.LocalDateTime

sealed class CalPanel {
    data class Open(val key: String) : CalPanel()
    data class New(val start: LocalDateTime, val end: LocalDateTime, val allDay: Boolean) : CalPanel()
}
