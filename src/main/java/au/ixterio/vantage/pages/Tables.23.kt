package au.ixterio.vantage.pages

import au.ixterio.vantage.pages.Tables.Booking
import au.ixterio.vantage.pages.Tables.Spot
import au.ixterio.vantage.pages.Tables.Table
import au.ixterio.vantage.pages.Tables.clock
import au.ixterio.vantage.pages.Tables.date
import au.ixterio.vantage.pages.Tables.fmt
import au.ixterio.vantage.pages.Tables.sameDay
import au.ixterio.vantage.pages.Tables.start
import au.ixterio.vantage.theme.Look
import java.time.Duration
import java.time.ZonedDateTime
import kotlin.math.max

/* ── helpers ───────────────────────────────────────────────────────── */

// Fill, stroke, text colour and label of a table tile for its current spot.
private fun look(table: Table, spot: Spot?, live: Boolean, chosen: Boolean): TLook =
    if (spot == null) {
        // With no spot the tile shows seat count, highlighted when chosen.
        TLook(
            if (chosen) Look.accent.copy(alpha = 0.16f) else Look.paper,
            if (chosen) Look.accent else Look.ink3,
            Look.ink, "${table.seats} seats",
        )
    } else when (spot) {
        Spot.Free -> TLook(
            Look.paper, Look.good.copy(alpha = 0.75f),
            Look.ink, "Free",
        )
        is Spot.Soon -> TLook(
            Look.paper, Look.accent2.copy(alpha = 0.60f),
            Look.ink, "Free till ${clock(start(spot.booking!!))}",
        )
        is Spot.Booked -> TLook(
            Look.accent2.copy(alpha = 0.18f), Look.accent2,
            Look.ink, if (live) "Due now" else "Booked",
        )
        is Spot.Late -> TLook(
            Look.warn.copy(alpha = 0.20f), Look.warn,
            Look.ink, "Late",
        )
        is Spot.DepositOwing -> TLook(
            Look.warn.copy(alpha = 0.16f), Look.warn,
            Look.ink, "Deposit owing",
        )
        is Spot.Seated -> TLook(
            Look.ink, Look.ink,
            Look.paper, "Seated",
        )
    }

// Secondary line under a table: the next booking for a free table, otherwise the current guest's summary.
private fun detail(spot: Spot?, next: Booking?, now: ZonedDateTime, small: Boolean): String? {
    if (spot == Spot.Free && next != null) {
        val at = start(next)
        // The weekday is added only when the booking falls on another day than now, giving "Tue
        // 19:00" rather than "19:00".
        val day = if (sameDay(at, now)) "" else "${fmt(at, "EEE")} "
        // Small tiles drop the "Next" label and the party size.
        return if (small) "$day${clock(at)}" else "Next $day${clock(at)} · ${next.size}"
    }
    val b = spot?.booking ?: return null
    // Only the first word of the name is shown, so "Ann Lee" gives "Ann".
    val first = b.name.split(" ").firstOrNull() ?: b.name
    return when (spot) {
        is Spot.Seated -> {
            // seatedAt may be missing or unparsed, so the booking start stands in; the clamp keeps
            // a start later than now from showing negative minutes.
            val mins = max(0L, Duration.between(date(b.seatedAt) ?: start(b), now).toMinutes())
            "$first · ${b.size} · ${mins}m"
        }
        is Spot.Late -> "$first · ${b.size} · ${clock(start(b))}"
        else -> "$first · ${b.size}"
    }
}
