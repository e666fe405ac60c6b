/*
 * Builds two kitchen controls. The first is a fading-in field for a numeric limit with a live
 * clock. The second is a per-item availability row with a customer note. Both pass their value to
 * a caller-supplied suspend save on the composable's own coroutine scope, and show the string it
 * returns as status text. Availability comes from the row's restriction: no restriction reads as
 * available, and a restriction with available false reads as out.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


// One reveal: the limit, then the date/time strip. Fades in together.
@Composable
private fun LimitField(start: Int?, save: suspend (Int) -> String) {
    // Seeded from start only on first composition; remember has no key, so later changes to start
    // are not picked up.
    var value by remember { mutableStateOf(start) }
    var status by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Re-reads Clock.now() every 60 seconds while the field is composed, so the strip below
    // updates at minute resolution.
    val clock by produceState(Clock.now()) { while (true) { delay(60_000); this.value = Clock.now() } }
    // One light reveal for the whole field — smooth in, no springy bits.
    val intro = remember { androidx.compose.animation.core.Animatable(0f) }
    // Runs once on entry: alpha goes from 0 to 1 over 700 ms while the column slides up from 14 px
    // to 0.
    LaunchedEffect(Unit) { intro.animateTo(1f, androidx.compose.animation.core.tween(700)) }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.sdp),
        modifier = Modifier.graphicsLayer { alpha = intro.value; translationY = (1f - intro.value) * 14f },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.sdp)) {
            // The limit stays null or within 1..1000. inc maps null to 1, and maps both 999 and
            // 1000 to 1000. dec maps 1 or null to null, so stepping down from 1 clears the limit.
            // Any edit clears the status line.
            Stepper(
                value, { value = it?.coerceAtMost(1000); status = null },
                decLabel = "Decrease kitchen limit", incLabel = "Increase kitchen limit",
                dec = { it?.let { v -> if (v > 1) v - 1 else null } },
                inc = { it?.coerceAtMost(999)?.plus(1) ?: 1 },
                content = {
                    T(it?.toString() ?: "—",
                        style = Look.inter(34f, W.SemiBold, -0.8f), color = Look.ink)
                    T("cook at once", style = Look.inter(11f).copy(fontFeatureSettings = "smcp"), color = Look.ink4)
                },
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.sdp)) {
                // Does nothing while the limit is null; otherwise shows Saving… until save
                // returns, then shows the string save returned.
                Btn(Icon.Save, "Save", primary = true, onClick = {
                    val v = value ?: return@Btn; status = "Saving…"
                    scope.launch { status = save(v) }
                })
                T(status, style = Look.inter(12f), color = Look.ink3)
            }
        }
        T(fmtLong(clock), style = Look.mono(19f, -0.2f))
    }
}

/**
 * Pairs an ordering item with its restriction; a null restriction means no restriction is set for
 * that item.
 */
data class KitchenRow(val item: orderingItem, val restriction: productRestriction?)

@Composable
private fun KitchenRowView(row: KitchenRow, name: String, save: suspend (String?) -> String?) {
    /**
     * Keyed on the restriction, so a new restriction from the caller resets the field. A missing
     * note, or one equal to defaultKitchenNote, loads as an empty field.
     */
    var note by remember(row.restriction) {
        mutableStateOf(row.restriction?.note?.takeUnless { it == defaultKitchenNote } ?: "")
    }
    var status by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    /**
     * Only an explicit available == false marks the item out; a null restriction counts as
     * available.
     */
    val out = row.restriction?.available == false
    /**
     * True whenever any restriction exists, whatever its available flag.
     */
    val open = row.restriction != null

    Column(
        verticalArrangement = Arrangement.spacedBy(12.sdp),
        modifier = Modifier.padding(horizontal = 16.sdp, vertical = 14.sdp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.sdp)) {
            Column(verticalArrangement = Arrangement.spacedBy(2.sdp), modifier = Modifier.weight(1f)) {
                T(name, style = Look.inter(16.5f, W.Bold, -0.2f), color = Look.ink, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.sdp)) {
                    T(if (out) "Unavailable with note" else "Available",
                        style = Look.inter(13f, W.Medium),
                        color = if (out) Rose else Look.ink3)
                    if (out) Dot(color = Rose, size = 4.5f)
                }
            }
            StateChip(out, open)
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(start = 14.sdp),
            horizontalArrangement = Arrangement.spacedBy(18.sdp)) {
            // Sends the current note text and shows save's reply. The Available button below sends
            // null and discards the reply, so the status line keeps its previous text.
            Btn(Icon.Close, "Mark out now", primary = out,
                onClick = { scope.launch { status = save(note) } })
            Btn(Icon.Check, "Available", primary = !out, onClick = { scope.launch { save(null) } })
        }
        Input(note, { note = it },
            placeholder = "If out, write what the customer should know.",
            font = Look.inter(12.5f), height = 36,
            modifier = Modifier.padding(start = 14.sdp))
        // Drawn only after a mark-out save has returned a non-null reply.
        status?.let { T(it, style = Look.inter(12f), color = Look.ink3,
            modifier = Modifier.padding(start = 14.sdp)) }
    }
}

@Composable
private fun StateChip(out: Boolean, strong: Boolean) {
    // Label and tint both follow out alone: rose with "Unavailable from menu", or ink3 with
    // "Available".
    Pill(out, Icon.Cloud,
        if (out) "Unavailable from menu" else "Available",
        tint = if (out) Rose else Look.ink3, size = 11f)
}

/**
 * Compared against stored notes on load: a note equal to this text is treated as no custom note
 * and shows as blank.
 */
val defaultKitchenNote = "We can't use it today. Check the menu notice."
