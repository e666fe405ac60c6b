/*
 * Builds the header row of the write-to-client page from state objects that the caller owns and
 * passes in. The sender menu appears only when there are senders, and picking one goes through
 * writeToClientPick into writeAs. Cancel always calls onClose. Send hands the page's values and
 * all of its state holders to writeToClientFire, but only when the form is ready, nothing is in
 * flight, and nothing has been sent yet.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.StateProject
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import au.ixterio.vantage.net.str
import au.ixterio.vantage.ui.BMenu
import au.ixterio.vantage.ui.MenuItem
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Top row of the write-to-client page: the sender menu, Cancel, and Send. */
@Composable
private fun RowScope.writeToClientTop(
    ready: Boolean,
    ev: String,
    address: String,
    first: String,
    paragraphs: List<String>,
    c: JsonObject,
    senders: MutableState<List<JsonObject>>,
    writeAs: MutableState<String>,
    writeBusy: MutableState<Boolean>,
    writeSent: MutableState<String?>,
    problem: MutableState<String?>,
    subject: MutableState<String>,
    headline: MutableState<String>,
    blurb: MutableState<String>,
    scope: CoroutineScope,
    onClose: () -> Unit,
) {
    // The sender list is fetched again below for the menu items, so the emptiness check and the
    // items both come from writeToClientSenders.
    if (writeToClientSenders(senders).isNotEmpty()) {
        BMenu(
            items = writeToClientSenders(senders).map { s ->
                val name = str(s, "name")
                // Label example: name "Desk" and address "d@x" give "Desk · d@x". When the name is
                // null, the label is the address alone.
                val who = (if (name != null) "$name · " else "") + (str(s, "address"))
                // The whole sender object goes to writeToClientPick together with writeAs, so the
                // selection lives in shared state rather than here.
                MenuItem(who) { writeToClientPick(s, writeAs) }
            },
        ) {
            Row(
                Modifier.height(sdp(26f))
                    .background(Look.rule, RoundedCornerShape(8.dp))
                    .padding(horizontal = sdp(10f)),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                T("From", Look.inter(11.5f, W.Semibold), Look.ink3)
                // Shows the currently chosen sender, read through writeAs, on a single line.
                T(writeToClientSender(writeAs), Look.inter(12f, W.Semibold), Look.ink, maxLines = 1)
                SF("chevron.down", 9f, Look.ink3)
            }
        }
    }
    PageButton("Cancel") { onClose() }
    // Dims to 0.55 alpha whenever sending is not allowed. The button can still be tapped, so the
    // same test is repeated inside its handler.
    Box(modifier = Modifier.alpha2(if (ready && !writeToClientBusy(writeBusy) && writeToClientSent(writeSent) == null) 1f else .55f)) {
        PageButton(
            if (writeToClientBusy(writeBusy)) "Sending…" else "Send it",
            "paperplane.fill", primary = true,
        ) {
            // Example: ready true, busy false and sent null fires the send. Once writeSent holds a
            // value, later taps do nothing.
            if (ready && !writeToClientBusy(writeBusy) && writeToClientSent(writeSent) == null) {
                writeToClientFire(
                    scope, writeBusy, problem, ev, address, first, paragraphs,
                    writeAs, subject, headline, blurb, writeSent, c,
                )
            }
        }
    }
}
