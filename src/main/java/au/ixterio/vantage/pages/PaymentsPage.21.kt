package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Evidence kinds a file can be tagged with: key to label.
private val EVIDENCE_KINDS: List<Pair<String, String>> = listOf(
    "receipt" to "Receipt",
    "shipping_documentation" to "Shipping",
    "uncategorized_file" to "Messages",
    "duplicate_charge_documentation" to "Duplicate",
    "refund_policy" to "Refund policy",
    "cancellation_policy" to "Cancellation",
    "service_documentation" to "Service",
)

// Each file gets a kind, chosen from the chips under it.
@Composable
private fun EvidenceFiles(st: PS) {
    val total = st.files.sumOf { it.bytes.size }
    /* Two files of one kind: Stripe takes only one file of each kind. */
    val dup = st.files.map { it.kind }.toSet().size != st.files.size
    Column {
        MLab("Files · a receipt, proof of delivery, or messages with the customer")
        st.files.forEach { f ->
            Column(
                Modifier.fillMaxWidth().padding(bottom = sdp(8f)).background(Look.sheet, RoundedCornerShape(sdp(10f)))
                    .padding(horizontal = sdp(14f), vertical = sdp(12f)),
                verticalArrangement = Arrangement.spacedBy(sdp(8f)),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
                    // Only "application/pdf" gets the document icon. Every other type shows the
                    // photo icon.
                    SF(if (f.type == "application/pdf") "doc.richtext" else "photo", 11f * s, Look.ink2)
                    T(
                        f.name, Look.inter(13f, W.Semibold), Look.ink,
                        Modifier.weight(1f, false), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    T(sizeWords(f.bytes.size), Look.inter(12f), Look.ink3)
                    // Pushes Remove to the far edge. The name's non-filling weight lets it shrink
                    // and ellipsize before the size does.
                    Spacer(Modifier.weight(1f))
                    // Removes by id, so every entry with this id goes, not only this row.
                    T("Remove", Look.inter(12.5f, W.Semibold), Look.ink3,
                        Modifier.press { st.files.removeAll { it.id == f.id } })
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                    EVIDENCE_KINDS.forEach { (k, l) ->
                        val selected = f.kind == k
                        // Keyed on both the file and the kind, so each chip keeps one stable click
                        // handler across recompositions. The handler changes the file's kind in
                        // place.
                        val choose = remember(f, k) { { f.kind = k } }
                        MChip(l, selected, true, choose)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            MBtn("Add a file", "paperclip", quiet = true) { pickEvidence(st) }
            // The warning colour starts only above 4,500,000 bytes. A total of exactly 4,500,000
            // still shows in the normal colour.
            T(
                if (st.files.isEmpty()) "PDF, PNG or JPEG, up to 4.5 MB together"
                else "${sizeWords(total)} of 4.5 MB",
                Look.inter(12.5f), if (total > 4_500_000) Look.bad else Look.ink3,
            )
        }
        // Shown only when two or more files share a kind. With no files or one file it never
        // appears.
        if (dup) MHint("Stripe takes one file of each kind. Pick a different kind for one of them.", true)
    }
}
