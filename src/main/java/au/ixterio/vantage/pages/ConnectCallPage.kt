/*
 * Renders a booking screen for a one-hour call. On first composition it fetches the free slots,
 * then shows a scrollable row of day cards, the chosen day's times as pills in rows of five, and a
 * button that books the picked time. The five remembered state values are written by both the load
 * routine and the tap handlers, and each write recomposes the page. Tapping a day clears the
 * picked time, and tapping a pill sets it. The button launches the booking in the remembered scope
 * and passes the returned slot to done on success; on failure it clears the choice, shows the
 * error and reloads.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.WideAction
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch

/**
 * The booking page. A day strip, then the free times for the chosen day as
 * pills, the picked one accent-filled; a ring in the good colour marks a time
 * this person has already booked. The 64x76 day cards have a fixed size.
 */
@Composable
fun ConnectCallPage(
    tools: List<String>,
    free: Boolean,
    price: Int,
    done: (ConnectCall.Slot) -> Unit,
) {
    // loaded stays null until the first successful fetch. A later fetch replaces it, and a failed
    // fetch keeps the previous value.
    var loaded by remember { mutableStateOf<ConnectCall.Slots?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Holds a date string rather than an index. Load sets it only while it is null, so a reload
    // after a failed booking keeps the day being viewed.
    var day by remember { mutableStateOf<String?>(null) }
    var picked by remember { mutableStateOf<ConnectCall.Slot?>(null) }
    var booking by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Used by both the startup effect and the booking failure path, so both apply the same fetch
    // and state updates.
    suspend fun load() {
        ConnectCall.slots().onSuccess {
            loaded = it
            problem = null
            // Open on the day with this person's time on it, else the first day.
            if (day == null) {
                // If the booked start appears among the third day's slots, that day opens. If
                // nothing is booked or the start is in no listed day, the first day opens. With no
                // days, day stays null.
                day = it.booked?.let { b ->
                    it.days.firstOrNull { d -> d.slots.any { s -> s.start == b.start } }?.date
                } ?: it.days.firstOrNull()?.date
            }
        }.onFailure { problem = it.message }
    }

    // Keyed on Unit, so it runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Column(
        Modifier.widthIn(max = 820.dp)
            .padding(horizontal = 48.dp)
            .padding(bottom = 32.dp, top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(sdp(22f)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            T("Book your Connect call", Look.inter(30f, W.Black, -0.6f), Look.ink)
            T(
                "One hour with Tallbird. We make each key with you and check it works: ${tools.joinToString(", ")}.",
                Look.inter(14f), Look.ink2,
            )
        }

        // A call already booked: say so, before the "pick a time" copy.
        loaded?.booked?.let {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BoxIcon("calendar.badge.checkmark", 14f, Look.good)
                T(
                    "Booked for ${ConnectCall.`when`(it.start)}. Pick another time to move it.",
                    Look.inter(13.5f, W.Semibold), Look.ink,
                )
            }
        }

        // Set by a failed fetch or a failed booking, and cleared by a successful load or a new
        // booking attempt.
        problem?.let { T(it, Look.inter(13.5f, W.Medium), Look.bad) }

        val slots = loaded
        when {
            slots != null && slots.days.isNotEmpty() -> {
                // Falls back to the first day when day is null or names a date that is no longer
                // in the list after a reload.
                val activeDay = slots.days.firstOrNull { it.date == day } ?: slots.days.first()

                // Day strip.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (d in slots.days) {
                        val on = d.date == activeDay.date
                        // Each listed day needs at least one slot, since the card's weekday, day
                        // number and month all come from its first slot's start.
                        val first = d.slots.first().start
                        Column(
                            Modifier.size(64.dp, 76.dp)
                                .background(if (on) Look.accent else Look.plate, RoundedCornerShape(14.dp))
                                .press { day = d.date; picked = null },
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            T(ConnectCall.weekday(first), Look.inter(11.5f, W.Semibold), if (on) Look.onAccent else Look.ink3)
                            T(ConnectCall.dayNumber(first), Look.inter(20f, W.Black), if (on) Look.onAccent else Look.ink)
                            T(ConnectCall.month(first), Look.inter(11f, W.Medium), if (on) Look.onAccent else Look.ink3)
                        }
                    }
                }

                T("Free times \u00b7 your time zone", Look.inter(12.5f, W.Semibold), Look.ink3)

                // Times as pills, five to a row.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Twelve slots give rows of 5, 5 and 2; the last row is left short, not
                    // padded.
                    for (row in activeDay.slots.chunked(5)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            for (slot in row) {
                                // picked matches by equality with a tapped slot, while the booked
                                // ring compares only start, so the ring still appears on a slot
                                // object from a fresh load.
                                val on = picked == slot
                                val yours = slots.booked?.start == slot.start
                                // Every pill gets a border, using a fully transparent colour when
                                // it is not the booked time.
                                Box(
                                    Modifier.size(132.dp, 44.dp)
                                        .background(if (on) Look.accent else Look.plate, RoundedCornerShape(12.dp))
                                        .border(1.5f.dp, if (yours) Look.good else Look.plate.copy(alpha = 0f), RoundedCornerShape(12.dp))
                                        .press { picked = slot },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    T(
                                        ConnectCall.time(slot.start),
                                        Look.inter(15f, W.Semibold, mono = true),
                                        if (on) Look.onAccent else Look.ink,
                                    )
                                }
                            }
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val chosen = picked
                    WideAction(
                        label = when {
                            // While a request is in flight this label wins over the chosen time.
                            booking -> "Booking\u2026"
                            chosen != null -> "Book ${ConnectCall.`when`(chosen.start)}"
                            else -> "Pick a time"
                        },
                        icon = "calendar",
                        enabled = chosen != null && !booking,
                        run = {
                            picked?.let {
                                // Setting booking before launching disables the button at once, so
                                // a second tap cannot start another request. Only the failure path
                                // resets it, because success hands control to done.
                                booking = true
                                problem = null
                                scope.launch {
                                    ConnectCall.book(it, tools, free, price)
                                        .onSuccess { done(it) }
                                        .onFailure {
                                            booking = false
                                            problem = it.message
                                            // Clearing the choice and refetching makes the person
                                            // pick again from the current free times, with the
                                            // error shown above them.
                                            picked = null
                                            load()
                                        }
                                }
                            }
                            Unit
                        },
                    )
                    // The free flag picks the note, and otherwise the price is formatted by
                    // SetupPlan.dollars.
                    T(
                        if (free) "Free for your first business." else "${SetupPlan.dollars(price)} inc GST.",
                        Look.inter(12.5f), Look.ink3,
                    )
                }
            }
            // The fetch succeeded but returned no days.
            slots != null -> T("No free times in the next three weeks. Call Tallbird and we'll find one.", Look.inter(14f), Look.ink2)
            // When the first fetch has failed and nothing is loaded, none of these branches shows
            // anything, so only the error text appears.
            problem == null -> T("Asking Tallbird for free times\u2026", Look.inter(13f), Look.ink3)
        }
    }
}
