package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * Lists the payees a fix or delete left behind at the bank. Each row can ask to be
 * removed; the asked-for row shows a confirm panel with the remove and keep buttons.
 */
@Composable
private fun LeftoversPane(
    tool: MoneyAccounts.Tool,
    leftovers: List<MoneySend.Leftover>,
    said: String?,
    told: String?,
    busy: Boolean,
    removing: MoneySend.Leftover?,
    ask: (MoneySend.Leftover?) -> Unit,
    remove: (MoneySend.Leftover) -> Unit,
) {
    Column(Modifier.widthIn(max = sdp(760f)).fillMaxWidth().padding(top = sdp(10f))) {
        T("Old payees", Look.inter(30f, W.Black, letterSpacing = -0.9f), Look.ink)
        T(
            "A fix or delete couldn't take these out of the bank. Remove them so the old details aren't paid by mistake.",
            lined(15f), Look.ink3, Modifier.padding(top = sdp(4f), bottom = sdp(18f)),
        )
        // said is drawn in Look.bad and told in Look.ink2. Both can show at once, with said on
        // top.
        if (said != null) Note(tool, said, Look.bad, Modifier.padding(bottom = sdp(10f)))
        if (told != null) Note(tool, told, Look.ink2, Modifier.padding(bottom = sdp(10f)))
        // With an empty list, only this line shows, because forEach draws nothing.
        if (leftovers.isEmpty()) T("No old payees left.", Look.inter(14f), Look.ink3, Modifier.padding(top = sdp(8f)))
        leftovers.forEach { l ->
            val bank = MoneySend.short(l.kind, l.toolName ?: l.kind)
            Column(
                Modifier
                    .padding(bottom = sdp(4f))
                    .fillMaxWidth()
                    .background(Look.paper, RoundedCornerShape(sdp(16f)))
                    .padding(horizontal = sdp(14f), vertical = sdp(10f)),
            ) {
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(sdp(13f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ConnectorLogo(l.kind, sdp(36f))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        T(
                            l.name ?: "Payee", Look.inter(15.5f, W.Bold), Look.ink,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        T(
                            listOfNotNull(l.label, "in $bank").joinToString(" · "),
                            Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This button only asks for confirmation through ask(l); the removal itself
                    // runs from the panel below.
                    MBtn(
                        "Remove", "trash", small = true, busy = busy,
                        onClick = { ask(l) },
                    )
                }
                // The confirm panel opens under a row only when its id matches the one asked
                // about. Since removing holds a single payee, at most one panel is open at a time.
                if (removing?.id == l.id) {
                    MPanel(true) {
                        T(
                            "Remove ${l.name ?: "this payee"} from $bank?",
                            Look.inter(15f, W.Bold), Look.ink,
                        )
                        T(
                            "Only the old payee in $bank goes. Your payees in Vantage stay as they are.",
                            lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)),
                        )
                        Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                            // While busy, the label changes to "Removing…".
                            MBtn(if (busy) "Removing…" else "Yes, remove", "trash", danger = true, busy = busy) { remove(l) }
                            // Passing null to ask clears the choice and closes the panel without
                            // removing anything.
                            MBtn("Not yet", ghost = true, busy = busy) { ask(null) }
                        }
                    }
                }
            }
        }
    }
}
