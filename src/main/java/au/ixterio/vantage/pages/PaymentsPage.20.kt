package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.pages.PW.day
import au.ixterio.vantage.pages.PW.disputeWhy
import au.ixterio.vantage.pages.PW.first
import au.ixterio.vantage.pages.PW.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.util.Base64
import java.util.Locale

/**
 * Rounds up to whole KB below 1,000,000 bytes (1 → "1 KB", 1500 → "2 KB"), then decimal MB with
 * one place (2_345_678 → "2.3 MB"); Locale.ROOT keeps the dot separator.
 */
private fun sizeWords(n: Int): String = if (n < 1_000_000) "${(n + 999) / 1000} KB"
    else String.format(Locale.ROOT, "%.1f MB", n / 1e6)

// ── One dispute's card ─────────────────────────────────────────────────

// While an answer is still wanted the card asks for it and can open the
// evidence panel; otherwise it shows where the dispute stands.
@Composable
private fun DisputeBox(st: PS, x: StripePage.Pay, d: StripePage.Dispute) {
    // A null answer falls here too, so it shows the status card rather than asking.
    if (d.answer != true)
        Row(Modifier.fillMaxWidth().padding(top = 6f.sdp()).background(MS.field, RoundedCornerShape(14f.sdp()))
            .padding(horizontal = 18f.sdp(), vertical = 16f.sdp()),
            horizontalArrangement = Arrangement.spacedBy(14f.sdp()), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(32f.sdp()).background(Look.sheet, RoundedCornerShape(9f.sdp())), contentAlignment = Alignment.Center) {
                SF("checkmark", 11f * s, Look.good)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2f.sdp())) {
                T(if (d.submitted == true) "Evidence sent to Stripe" else "Dispute closed",
                    Look.inter(12f, W.Bold), Look.ink3)
                // Any other status, null included, reads as still pending.
                T(when (d.status) {
                    "won" -> "Won: the money stays with you"
                    "lost" -> "Lost: ${first(x.who)} kept the money"
                    else -> "${first(x.who)}'s bank decides, usually within 60 to 75 days"
                }, Look.inter(15f, W.Bold), Look.ink)
                T("The result shows here.", Look.inter(12.5f), Look.ink3)
            }
        }
    else {
        MNeed("exclamationmark.shield", "Dispute · answer by ${day(d.due)}",
            "${first(x.who)}'s bank ${disputeWhy(d.reason)}",
            "Stripe took the ${money(d.amount)} back while the bank decides. If you don't answer by ${day(d.due)}, ${first(x.who)} keeps it.") {
            // The evidence panel's own buttons replace these only for this dispute; another
            // dispute's open panel leaves them shown.
            if (st.panel != Panel.Evidence(d.id)) MButtons {
                MBtn("Write and send the evidence", "paperplane", primary = true) { st.open(Panel.Evidence(d.id), x) }
                MBtn("Accept, let ${first(x.who)} keep it", plain = true) {
                    st.run("accept", mapOf("dispute" to d.id)) { "Accepted. ${first(x.who)} keeps the ${money(d.amount)}." }
                }
            }
        }
        if (st.panel == Panel.Evidence(d.id)) MPanel(problem = st.problem) {
            MLab("What Stripe passes to ${first(x.who)}'s bank · write what happened, with order numbers, tracking and dates", wrap = true)
            MEditor(st.draft, { st.draft = it })
            EvidenceFiles(st)
            MHint("Stripe accepts one answer per dispute. Once it's sent it can't be changed.", wrap = true)
            MButtons {
                MBtn(if (st.busy) "Sending…" else "Send to Stripe", "paperplane", primary = true,
                    disabled = st.busy || st.draft.isBlank()) {
                    // File bytes are Base64-encoded at send time to travel inside the map payload,
                    // about 4/3 of their raw size.
                    val sent = st.files.map { mapOf("name" to it.name, "type" to it.type, "kind" to it.kind,
                        "base64" to Base64.getEncoder().encodeToString(it.bytes)) }
                    st.run("evidence", mapOf("dispute" to d.id, "text" to st.draft, "files" to sent),
                        toast = { "Evidence sent to Stripe${if (sent.isEmpty()) "" else " with ${sent.size} file${if (sent.size == 1) "" else "s"}"}. The result shows here." })
                }
                // Clearing the problem keeps a stale error from showing when the panel reopens;
                // the draft and files stay.
                MBtn("Cancel", plain = true) { st.panel = null; st.problem = null }
            }
        }
    }
}
