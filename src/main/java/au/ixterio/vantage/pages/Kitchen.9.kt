package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.s

import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@Composable
private fun KitchenTicket(o: Kitchen.Order, now: Instant, busy: Boolean, tap: (String) -> Unit) {
    // A pre-order whose pickup is more than 45 min away is "early": it shows
    // when to start it (15 min before pickup) and is never flagged late.
    val pickup = CafeHome.date(o.preorderFor)
    // 2700 s is 45 min. A pickup 50 min out (3000 s) is waiting, and one 40 min out (2400 s) is
    // not. Without a pickup time the order is never waiting.
    val waiting = pickup != null && Duration.between(now, pickup.toInstant()).seconds > 2700L

    // Ready tickets count from when they were finished, and all others count from payment.
    val age = when {
        o.status == "ready" -> "Ready ${Kitchen.ago(o.finishedAt, now)}"
        else -> "Paid ${Kitchen.ago(o.paidAt, now)}"
    }
    // && binds tighter than ||, so late means new and at least 10 min since paid, or making and at
    // least 15 min since started. Early pre-orders are never late, and ready orders are never
    // late.
    val late = !waiting && (o.status == "new" && Kitchen.minutes(o.paidAt, now) >= 10 ||
        o.status == "making" && Kitchen.minutes(o.startedAt, now) >= 15)

    Column(
        Modifier.fillMaxWidth().alpha(if (busy) 0.6f else 1f).bSurface(16f).padding(sdp(16f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(o.id, Look.inter(17f, W.Black, mono = true), color = Look.ink)
            // The minimum width keeps at least 8 dp between the id and the age text.
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            T(age, Look.inter(12.5f, if (late) W.Semibold else W.Regular),
                 color = if (late) Look.warn else Look.ink3, maxLines = 1)
        }

        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            T(Kitchen.firstName(o), Look.inter(14f, W.Semibold), color = Look.ink, maxLines = 1)
            DotWord(
                word = if (o.mode == "delivery") "Delivery" else "Pickup",
                color = if (o.mode == "delivery") Look.accent2 else Look.ink3,
            )
            if (Kitchen.big(o)) BigOrderBadge(Kitchen.items(o))
        }

        if (pickup != null) {
            // The badge stays accent2 while the order is early and turns warn once pickup is
            // within 45 min.
            val tone = if (waiting) Look.accent2 else Look.warn
            Row(
                Modifier.background(tone.copy(alpha = 0.12f), RoundedCornerShape(50))
                    .padding(sdp(10f), sdp(5f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(7f)),
            ) {
                SF("calendar.badge.clock", 12f * s, tone)
                T("Pre-order · ready " + pickupWords(pickup, now),
                    Look.inter(13f, W.Semibold), color = tone)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            o.lines.forEach { line ->
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // A missing quantity is shown as 1.
                    T("${line.qty ?: 1} × ${line.name}",
                        Look.inter(15f, W.Semibold), color = Look.ink)
                    if (line.options.isNotEmpty()) {
                        T(line.options.joinToString(" · "), Look.inter(13f), color = Look.ink3)
                    }
                }
            }
        }
        BHairline()
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Total", Look.inter(12.5f, W.Medium), color = Look.ink3)
            Spacer(Modifier.weight(1f))
            T(Kitchen.money(o.total), Look.inter(14f, W.Semibold, mono = true), color = Look.ink)
        }

        when {
            o.status == "ready" -> {
                val wait = Kitchen.minutes(o.finishedAt, now)
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    // The code and its label appear only when a pickup code exists. The spacer
                    // still pushes the wait text to the right.
                    o.pickupCode?.let { code ->
                        T("Code", Look.inter(12.5f, W.Medium), color = Look.ink3)
                        T(code, Look.inter(30f, W.Black, tracking = 2f, mono = true), color = Look.ink)
                    }
                    Spacer(Modifier.weight(1f))
                    T(
                        if (wait < 1) "just ready" else "waiting $wait min",
                        Look.inter(13.5f, W.Semibold),
                        color = when {
                            // The 20 check must come before the 10 check, or waits of 20 min or
                            // more would show warn.
                            wait >= 20 -> Look.bad
                            wait >= 10 -> Look.warn
                            else -> Look.ink3
                        },
                    )
                }
                if (o.remindedAt != null) {
                    T("Reminder texted: still not picked up",
                        Look.inter(12.5f), color = Look.warn)
                }
                TicketButton("Picked up", "hand.raised.fill", busy) { tap("collect") }
            }
            // The pickup != null check is needed for the smart cast to ZonedDateTime. Waiting
            // already implies a pickup, so this branch catches only early new pre-orders. They
            // start 15 min before pickup, e.g. pickup 12:30 shows "Start at 12:15".
            o.status == "new" && waiting && pickup != null -> {
                T("Start at " + CafeHome.clock(pickup.minusMinutes(15L)),
                    Look.inter(14f, W.Semibold), color = Look.accent2)
                TicketButton("Start", "flame.fill", busy) { tap("start") }
            }
            // Any status other than ready or new, including making, falls through to Finish.
            o.status == "new" -> TicketButton("Start", "flame.fill", busy) { tap("start") }
            else -> TicketButton("Finish", "checkmark", busy) { tap("finish") }
        }
    }
}

@Composable
fun BigOrderBadge(items: Int) {
    T("$items ITEMS", Look.inter(10.5f, W.Bold, tracking = 0.7f),
        color = Look.warn,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(Look.warn.copy(alpha = 0.14f))
            .padding(horizontal = s(7f), vertical = s(2.5f)))
}

/**
 * Under 90 shows relative minutes, e.g. "in 75 min". Under 1440 (one day) shows the clock time.
 * Anything further shows weekday and time.
 */
private fun pickupWords(d: ZonedDateTime, now: Instant): String {
    val m = CafeOpen.mins(Duration.between(now.atZone(CafeOpen.tz), d).seconds)
    return when {
        m < 90 -> "in ${m} min"
        m < 60 * 24 -> CafeHome.clock(d)
        else -> DateTimeFormatter.ofPattern("EEE h:mma")
            .withZone(CafeOpen.tz).format(d)
    }
}

@Composable
private fun TicketButton(title: String, icon: String, busy: Boolean, onClick: () -> Unit) {
    // Taps are ignored while busy, which matches the ticket being dimmed to 0.6.
    Row(
        Modifier.fillMaxWidth().height(46.dp)
            .background(Look.accent2, RoundedCornerShape(12.dp))
            .clickable(enabled = !busy, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // An empty icon name drops both the symbol and its spacer.
        if (icon.isNotEmpty()) {
            SF(icon, 12f * s, Look.accentInk)
            Spacer(Modifier.width(6.dp))
        }
        T(title, Look.inter(15f, W.Bold), color = Look.accentInk)
    }
}
