package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import au.ixterio.vantage.net.Files
import java.awt.FileDialog
import java.awt.Frame
import java.io.FilenameFilter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// The evidence kinds a refund can be supported with, as (key, label) pairs.
private val EVIDENCE_KINDS = listOf(
    "bank_record" to "Bank record",
    "order_email" to "Order email",
    "receipt" to "Receipt (other)",
    "proof_of_delivery" to "Proof of delivery",
    "customer_communication" to "Customer messages",
)

private fun pickEvidence(st: PS) {
    val d = FileDialog(null as Frame?, "Pick a receipt, proof of delivery or messages with the customer (PDF, PNG or JPEG)", FileDialog.LOAD)
    val exts = listOf("pdf", "png", "jpg", "jpeg")
    d.filenameFilter = FilenameFilter { _, n -> exts.any { n.lowercase().endsWith(".$it") } }
    // Windows dialogs ignore the FilenameFilter, so the extensions are also set as a file pattern
    // there.
    if (Files.isWindows()) d.file = exts.joinToString(";") { "*.$it" }
    d.isMultipleMode = true
    d.isVisible = true
    for (f in d.files) {
        val ext = f.extension.lowercase()
        // The filter doesn't hold on every platform, so each picked file's extension is checked
        // again.
        if (ext !in exts) continue
        // An unreadable file is skipped rather than failing the whole pick.
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: continue
        val type = when (ext) { "pdf" -> "application/pdf"; "png" -> "image/png"; else -> "image/jpeg" }
        // Give each new file the first evidence kind not yet used by another file.
        val used = st.files.map { it.kind }.toSet()
        // Once all five kinds are taken, files fall back to "uncategorized_file".
        val kind = EVIDENCE_KINDS.map { it.first }.firstOrNull { it !in used } ?: "uncategorized_file"
        st.files.add(EvidenceFile(f.name, type, bytes, kind))
    }
}

@Composable
private fun RefundPanel(st: PS, x: StripePage.Pay) {
    val left = x.amount - (x.refunded ?: 0.0)
    // Clamped to 0..left: with 40 paid and 10 refunded, typing 50 gives 30.
    val amount = min(max(PW.typed(st.amountText), 0.0), left)
    val whys = listOf("Arrived damaged", "Asked for it", "Paid twice", "Didn't arrive", "Something else")
    val other = st.reason == "Something else"
    val why = if (other) st.custom.trim() else st.reason
    // Within half a cent of the remainder counts as a full refund.
    val all = abs(amount - left) < 0.005
    MPanel(problem = st.problem) {
        refundPanelContent(x, all, st, other, left, whys, amount, why, this)
    }
}
