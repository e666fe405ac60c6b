package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.roundToInt

@Composable
private fun ClientBox(
    st: PS, p: StripePage.Page,
    picked: String, name: String, email: String,
    set: (String, String, String) -> Unit,
) {
    // Null both when "new" is picked and when the picked id matches no loaded client, so a stale
    // id falls back to the prompt.
    val c = p.clients.firstOrNull { it.id == picked }
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
        Box {
            Row(
                Modifier.fillMaxWidth().height(sdp(40f))
                    .background(MS.field, RoundedCornerShape(sdp(10f)))
                    .press { open = true }
                    .padding(horizontal = sdp(13f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (c != null) {
                    Box(Modifier.size(sdp(26f)).background(MS.plate, RoundedCornerShape(sdp(8f))), contentAlignment = Alignment.Center) {
                        T((c.name ?: c.email).mInitials(), Look.inter(10.5f, W.Bold), Look.ink2)
                    }
                    T(c.name ?: c.email ?: "", Look.inter(13.5f, W.Semibold), Look.ink, maxLines = 1)
                    T(listOfNotNull(c.phone, c.email).joinToString(" · "), Look.inter(13.5f), Look.ink3, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else {
                    // Uses the same test as the name and email fields below, so "Someone new"
                    // always shows together with those fields.
                    T(
                        if (picked == "new" || p.clients.isEmpty()) "Someone new" else "Pick a ${st.clientWord.lowercase()}",
                        Look.inter(13.5f), Look.ink3, Modifier.weight(1f),
                    )
                }
                SF("chevron.down", 9.5f * s, Look.ink3)
            }
            if (open) {
                MMenu(
                    buildList {
                        // distinct() keeps an email-only client from showing its email twice;
                        // missing name or email are passed on as empty strings.
                        for (x in p.clients) add(MItem(listOfNotNull(x.name ?: x.email ?: "", x.email).distinct().joinToString(" · "), onTap = { set(x.id, x.name ?: "", x.email ?: "") }))
                // The blank, untappable entry is added only when there are clients above "Someone
                // new…".
                if (p.clients.isNotEmpty()) add(MItem("", onTap = null))
                add(MItem("Someone new…", onTap = { set("new", "", "") }))
                    },
                    IntOffset(0, (44f * s * 2).roundToInt()),
                    { open = false },
                )
            }
        }
        if (c == null && (picked == "new" || p.clients.isEmpty())) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                // Each field passes the other field's current value through, so editing one never
                // clears the other.
                MField("Name", name, { set(picked, it, email) }, Modifier.width(sdp(220f)))
                MField("Email", email, { set(picked, name, it) }, Modifier.weight(1f))
            }
        }
    }
}
