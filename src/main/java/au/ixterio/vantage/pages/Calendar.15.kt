package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Picking a source stores only its id, which the save request sends as "source".
 */
private fun calendarSidePanelItem2Click(w: BoxCalendar.Source, source: MutableState<String>) {
    source.value = w.id
}

private fun calendarSidePanelCancelClick(
    working: MutableState<Boolean>,
    event: BoxCalendar.Event,
    scope: CoroutineScope,
    problem: MutableState<String>,
    done: () -> Unit
) {
    // The in-flight check stops a double tap from sending two cancel requests.
    if (working.value) return
    calendarSidePanelSend(scope, working, problem, done, "/calendar/events/cancel",
        buildJsonObject { put("source", event.source); put("id", event.id); put("title", event.title); put("at", event.at) })
}

private fun calendarSidePanelSaveClick(
    working: MutableState<Boolean>,
    title: MutableState<String>,
    source: MutableState<String>,
    place: MutableState<String>,
    notes: MutableState<String>,
    zone: ZoneId,
    allDay: MutableState<Boolean>,
    start: MutableState<LocalDateTime>,
    end: MutableState<LocalDateTime>,
    scope: CoroutineScope,
    problem: MutableState<String>,
    done: () -> Unit
) {
    // Nothing is sent while a request is in flight, when the title is only whitespace, or when no
    // source is picked. An empty source id means none is selected.
    if (working.value || title.value.isBlank() || source.value.isEmpty()) return
    calendarSidePanelSend(scope, working, problem, done, "/calendar/events", buildJsonObject {
        put("source", source.value)
        put("title", title.value.trim())
        // Blank place or notes leave the key out entirely instead of sending an empty string.
        if (place.value.isNotBlank()) put("where", place.value.trim())
        if (notes.value.isNotBlank()) put("notes", notes.value.trim())
        // The time fields are written into this same JSON object, so they sit beside source and
        // title.
        calendarSidePanelFields(zone, allDay, start, end, this)
    })
}

private fun calendarSidePanelMoveClick(
    working: MutableState<Boolean>,
    event: BoxCalendar.Event,
    zone: ZoneId,
    allDay: MutableState<Boolean>,
    start: MutableState<LocalDateTime>,
    end: MutableState<LocalDateTime>,
    scope: CoroutineScope,
    problem: MutableState<String>,
    done: () -> Unit
) {
    // The in-flight check stops a double tap from sending two move requests.
    if (working.value) return
    calendarSidePanelSend(scope, working, problem, done, "/calendar/events/move", buildJsonObject {
        // The move request carries the event's existing title, not the title being edited in the
        // panel.
        put("source", event.source); put("id", event.id); put("title", event.title)
        calendarSidePanelFields(zone, allDay, start, end, this)
    })
}

@Composable
private fun connectAppleSection(
    appleId: MutableState<String>,
    appPassword: MutableState<String>,
    appleCal: MutableState<String>,
    scope: CoroutineScope,
    working: MutableState<String>,
    problem: MutableState<String>,
    round: MutableState<Int>,
    section: ColumnScope
) {
    T(
        "1. Go to account.apple.com, then Sign-In and Security, then App-Specific Passwords.\n" +
            "2. Make one called \"Vantage calendar\" and paste it below.",
        Look.inter(13f), Look.ink2
    )
    CalField("Apple ID", "you@icloud.com", appleId.value, set = { appleId.value = it })
    CalField("App-specific password", "abcd-efgh-ijkl-mnop", appPassword.value, true) { appPassword.value = it }
    CalField("Calendar to add events to (optional)", "Work", appleCal.value, set = { appleCal.value = it })
    // "icloud" marks an Apple connection attempt in progress
    Row { PillButton(
        if (working.value == "icloud") "Checking…" else "Connect Apple Calendar",
        "arrow.right", true,
        onClick = { if (appleId.value.isNotBlank() && appPassword.value.isNotBlank()) connectApple(scope, working, problem, appleId, appPassword, appleCal, round) }
    ) }
}
