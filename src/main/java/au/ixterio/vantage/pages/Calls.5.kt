package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A planned call — waiting for a decision, queued, calling, or failed. */
@Composable
private fun PlannedRow(p: Planned, decide: (Planned, kotlinx.serialization.json.JsonObject) -> Unit) {
    Row(
        bottomRule(Modifier.fillMaxWidth()).padding(horizontal = sdp(14f), vertical = sdp(11f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
    ) {
        Box(Modifier.padding(top = sdp(3f))) {
            // Only "waiting" rows get the full-ink icon, which sets apart the ones that need a
            // decision.
            SF(
                name = if (p.status == "failed") "exclamationmark.triangle" else "phone.arrow.up.right",
                size = 12f * s,
                tint = when (p.status) {
                    "failed" -> Look.warn
                    "waiting" -> Look.ink
                    else -> Look.ink3
                },
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
            Row {
                // Weight 1 lets the name take the spare width and cut to one line, so the status
                // text stays at the right edge.
                T(
                    text = p.who,
                    font = Look.inter(14f, W.Semibold),
                    color = Look.ink,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                T(
                    text = when {
                        p.status == "calling" -> "Calling now"
                        // Only "queued" rows show a time: notBefore goes through Phone::`when`,
                        // and a queued call with no notBefore reads "Next". "calling" shows fixed
                        // text, and every other status leaves this slot empty.
                        p.status == "queued" -> p.notBefore?.let(Phone::`when`) ?: "Next"
                        else -> ""
                    },
                    font = Look.inter(12f),
                    color = Look.ink3,
                )
            }
            // The priority tag sits WITH the why — never with the person's name.
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.CenterVertically) {
                // The tag appears only when priority is set. Any value other than "urgent" is
                // shown as "Important" in the warn colour.
                p.priority?.let { priority ->
                    val colour = if (priority == "urgent") Look.bad else Look.warn
                    T(
                        text = if (priority == "urgent") "Urgent" else "Important",
                        font = Look.inter(11f, W.Bold),
                        color = colour,
                        modifier = Modifier
                            .background(colour.copy(alpha = 0.14f), RoundedCornerShape(50))
                            .padding(horizontal = sdp(6f), vertical = sdp(2f)),
                    )
                }
                T(p.why, Look.inter(12.5f, W.Medium), Look.ink2)
            }
            // A failed row with no lastError falls back to a generic line. Every other status
            // shows reason instead.
            T(
                text = if (p.status == "failed") p.lastError ?: "It did not go through." else p.reason,
                font = Look.inter(12.5f),
                color = Look.ink3,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Row(Modifier.padding(top = sdp(4f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                // Each button passes decide a one-key object: call true or false, cancel, retry or
                // dismiss. Statuses without a branch here, such as "calling", get no buttons.
                when (p.status) {
                    "waiting" -> {
                        PageButton("Call", "phone", emphasised = true) { decide(p, buildJsonObject { put("call", true) }) }
                        PageButton("Skip") { decide(p, buildJsonObject { put("call", false) }) }
                    }
                    "queued" -> {
                        PageButton("Cancel") { decide(p, buildJsonObject { put("cancel", true) }) }
                    }
                    "failed" -> {
                        PageButton("Try again", "arrow.clockwise") { decide(p, buildJsonObject { put("retry", true) }) }
                        PageButton("Clear") { decide(p, buildJsonObject { put("dismiss", true) }) }
                    }
                }
            }
        }
    }
}
