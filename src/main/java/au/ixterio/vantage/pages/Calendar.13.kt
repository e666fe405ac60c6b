/*
 * Draws the card for one calendar provider on the calendar page. Section looks up the provider's
 * source by id with st, then shows the name and subtitle, a Disconnect button once a source
 * exists, and a body chosen by that source's status. The caller passes in the shared sources list,
 * the coroutine scope and the round counter, and supplies the connect controls as content.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight.Companion.ExtraBold
import androidx.compose.ui.text.font.FontWeight.Companion.Medium
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.str
import au.ixterio.vantage.ui.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put


/* ── The provider cards ──────── */

/** Card for one calendar provider: its header, then the connect controls or the sync status. */
@Composable
private fun Section(
    sources: MutableState<List<BoxCalendar.Source>>,
    scope: kotlinx.coroutines.CoroutineScope,
    round: MutableState<Int>,
    problem: MutableState<Map<String, String>>,
    id: String,
    name: String,
    line: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null result means no source exists for this id yet, and both the Disconnect button and the
    // status body depend on this check.
    val s = st(sources, id)
    BCard(radius = 20f, modifier = Modifier.padding(top = sdp(18f))) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Weight 1 gives the text column all width not taken by the button, so long names
            // ellipsize instead of pushing the button off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium.popret(ExtraBold),
                )
                Spacer(Modifier.height(sdp(3f)))
                Text(
                    line,
                    maxLines = 2,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.poppins(),
                )
            }
            Spacer(Modifier.width(sdp(10f)))
            if (s != null) {
                // Passes the scope, round counter and id through to disconnect.
                BTonal("Disconnect") { disconnect(scope, round, id) }
            }
        }

        Spacer(Modifier.height(sdp(14f)))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Spacer(Modifier.height(sdp(14f)))

        // The null branch comes first so that later branches can read s.status without a null
        // check.
        when {
            s == null -> content()

            // An unverified source still shows content below the warning, so the user can
            // reconnect from the same card.
            s.status == "unverified" -> {
                Text(
                    "This is a test app. Reconnect to approve access.",
                    color = AlertOrangeMd3,
                    style = MaterialTheme.typography.bodySmall.poppins(Medium),
                )
                Spacer(Modifier.height(sdp(10f)))
                content()
            }

            // An error status shows only the message, with no content, so this card offers no
            // connect controls in that state.
            s.status == "error" -> Text(
                "It couldn't keep up. Sync will retry, or reconnect below.",
                color = AlertRedLt,
                style = MaterialTheme.typography.bodySmall.poppins(),
            )

            else -> {
                // For a stamp shaped like yyyy-MM-ddTHH:mm:ss, this gives yyyy-MM-dd HH:mm,
                // dropping seconds and anything after; a null last_sync shows "never".
                val stamp = s.last_sync?.replace("T", " ")?.take(16) ?: "never"
                Text(
                    "Last synced $stamp",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall.poppins(),
                )
            }
        }
    }
}
