package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// The SMS step of the connect screen: it lists the business's phone lines, lets the user
// pick the one to text from, and shows the connect action.
@Composable
private fun SmsStep(
    info: JsonObject?,
    infoProblem: String?,
    done: () -> Unit,
) {
    class Line(
        val number: String,
        val label: String,
        val connected: Boolean,
        val needsDoor: Boolean,
    )

    // Entries without a "number" are dropped. A missing label falls back to the spoken form of the
    // number.
    val numbers = list(info, "numbers").mapNotNull { o ->
        val n = str(o, "number") ?: return@mapNotNull null
        Line(
            number = n,
            label = str(o, "label") ?: spokenNumber(n),
            connected = bool(o, "connected") == true,
            needsDoor = str(o, "textsIn") == "needs-the-door",
        )
    }
    // Defaults to the first line that isn't connected yet. If every line is connected this is
    // null, which keeps Connect disabled. It is remembered once, so a later change to info does
    // not re-pick.
    var picked by remember { mutableStateOf(numbers.firstOrNull { !it.connected }?.number) }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The state above is created before this early return, so the remembered slots keep the same
    // order whichever branch runs. Returning here also hides Connect entirely.
    if (numbers.isEmpty()) {
        T(
            infoProblem ?: "This business has no phone number that can text yet. Set one up in Phone first, then come back.",
            Look.inter(14f), Look.ink2,
        )
        return
    }

    T(
        str(info, "step") ?: "Pick the number to text from. Replies to it show in the inbox.",
        Look.inter(14f), Look.ink2,
    )
    Column(
        Modifier
            .fillMaxWidth()
            .background(Look.sheet, RoundedCornerShape(14.dp))
            .border(1.dp, Look.rule, RoundedCornerShape(14.dp)),
    ) {
        numbers.forEachIndexed { i, line ->
            if (i > 0) BHairline()
            // Selection is matched by number, so two entries with the same number would both show
            // as picked.
            val on = picked == line.number
            Row(
                Modifier.fillMaxWidth()
                    // Lines that are already connected can't be picked again.
                    .then(if (line.connected) Modifier else Modifier.press { picked = line.number })
                    .padding(horizontal = sdp(16f), vertical = sdp(13f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Connected takes priority over picked for both the icon and its colour.
                SF(if (line.connected) "checkmark" else if (on) "largecircle.fill.circle" else "circle",
                    15f * s, if (line.connected) Look.good else if (on) Look.accent2 else Look.ink3)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(line.label, Look.inter(15f, W.Semibold, tight = true),
                        if (line.connected) Look.ink3 else Look.ink)
                    // The warning only matters before connecting, so connected lines never show
                    // it.
                    if (line.needsDoor && !line.connected) {
                        T("Texts out work now. Texts in need IxteRio's public door.",
                            Look.inter(12.5f), Look.warn)
                    }
                }
                if (line.connected) DotWord("Connected", Look.good)
            }
        }
    }

    Problem(problem)
    Actions(
        "Connect", ready = picked != null, working = working,
        go = {
            val number = picked ?: return@Actions
            working = true; problem = null
            scope.launch {
                try {
                    Vantage.connectSMS(number)
                    done()
                } catch (e: Exception) {
                    problem = e.message ?: "Could not connect that line."
                }
                // Reached after both success and failure, so the button never stays stuck in its
                // working state.
                working = false
            }
        },
    )
}
