package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

/** PayID entry field, with a hint line under it once something is typed and a link to
 *  switch between the client's phone and email PayIDs. */
@Composable
private fun PayIDField(pid: PayIDNew, onText: (String) -> Unit) {
    val r = pid.read
    val ph = pid.fromClient?.byPhone
    val em = pid.fromClient?.byEmail
    // Offer a swap only when the client has both a phone and an email PayID and the
    // current read is one of them: "use email instead" / "use phone instead".
    val swap: Pair<String, String>? = if (r == null || ph == null || em == null) null
        else when {
            // Matches on value rather than the shown form, so a PayID typed with different spacing
            // or formatting still offers the swap.
            r.value == ph.value -> "Use email instead" to em.shown
            r.value == em.value -> "Use phone instead" to ph.shown
            else -> null
        }
    // Only speak about it once there's something typed.
    val show = pid.text.isNotBlank()
    MLab("Phone, email or ABN")
    MField("", pid.text, onText, Modifier.widthIn(max = sdp(420f)).fillMaxWidth())
    if (show || swap != null) {
        Row(Modifier.widthIn(max = sdp(420f)).fillMaxWidth()
                .padding(top = sdp(6f), start = sdp(4f), end = sdp(4f)),
            verticalAlignment = Alignment.CenterVertically) {
            // A null read gets the warning colour.
            if (show) T(r?.words ?: "Not a phone number, email or ABN",
                Look.inter(12.5f), if (r == null) Look.warn else Look.ink3, maxLines = 1)
            // Takes the spare width, so the link stays at the right edge even when no hint is
            // shown.
            Spacer(Modifier.weight(1f))
            // Tapping the link puts the other PayID's display form into the field through onText,
            // the same path as typing, so the read is worked out again from that text.
            swap?.let { (w, v) ->
                T(w, Look.inter(12.5f, W.Semibold).copy(textDecoration = TextDecoration.Underline), Look.ink,
                    Modifier.press { onText(v) }, 1)
            }
        }
    }
}
