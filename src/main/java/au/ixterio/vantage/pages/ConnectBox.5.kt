package au.ixterio.vantage.pages

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

//  Connect-step labels.

private val CONNECT_STEPS = listOf(
    "Reaching the phone box",
    "Checking its identity",
    "Sending Wi-Fi credentials",
    "Joining the capture network",
)

//  Connect step indicator — the vertical list of done check / active spinner
//  / pending ring steps, with the first step carrying the target address.

@Composable
fun ConnectSteps(step: Int, address: String) {
    Column(
        modifier = Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(sdp(7f)),
    ) {
        CONNECT_STEPS.forEachIndexed { n, label ->
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // done (✓) / active (spinner) / pending (ring)
                Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                    // A step of 4 or more marks every step done, and a negative step leaves all of
                    // them pending.
                    when {
                        n < step -> BoxIcon("checkmark.circle.fill", 11f, Look.good)
                        n == step -> Spinner(Look.ink3, 11f)
                        else -> Box(
                            modifier = Modifier.size(11.dp).border(1.5f.dp, Look.rule2, CircleShape),
                        )
                    }
                }
                // Only the first step shows the address, trimmed of surrounding whitespace.
                val text = if (n == 0) "$label at ${address.trim()}" else label
                val color = if (n <= step) Look.ink else Look.ink3
                // Alpha uses step + 1, so the next pending step stays fully opaque and only later
                // ones fade to 0.55. With step = 1: step 0 done, step 1 active and semibold, step
                // 2 ink3 opaque, step 3 ink3 faded.
                T(
                    text,
                    Look.inter(
                        13f,
                        if (n == step) W.Semibold else W.Regular,
                    ),
                    color = color.copy(alpha = if (n <= step + 1) 1f else 0.55f),
                )
            }
        }
    }
}
