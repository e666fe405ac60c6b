package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// ─── Ask to call a client ───────────────────────────────────────────────────────

/** Name and number fields, then the people matching them; tapping one fills in the form. */
@Composable
private fun ColumnScope.AskToCallFields(
    matches: List<JsonObject>,
    who: MutableState<String>,
    number: MutableState<String>,
    picked: MutableState<JsonObject?>
) {
    Field("Name", "Start typing a client's name", who.value) { who.value = it }
    Field("Number", "Mobile or landline", number.value) { number.value = it }
    if (matches.isNotEmpty()) {
        Column(Modifier.padding(bottom = sdp(8f))) {
            // With both fields empty the list holds recent calls and clients, not matches.
            T(if (who.value.isEmpty() && number.value.isEmpty()) "Recent and clients" else "Matches", Look.inter(11.5f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(10f), bottom = sdp(4f)))
            // A tap overwrites both fields with that person's values; a missing name or phone
            // becomes an empty field.
            matches.forEach { p ->
                Row(Modifier.fillMaxWidth().press { picked.value = p; number.value = str(p, "phone") ?: ""; who.value = str(p, "name") ?: "" }.padding(horizontal = sdp(6f), vertical = sdp(7f)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    // Fixed width keeps names aligned whichever icon shows.
                    Box(Modifier.width(sdp(18f)), contentAlignment = Alignment.TopStart) { SF(if (int_(p, "clientId") != null) "person.crop.circle" else "phone", 13f * s, Look.ink3) }
                    T(shown(p), Look.inter(13.5f, W.Medium), Look.ink)
                    // Company only appears beside a real name.
                    if (str(p, "name") != null) str(p, "company")?.let { T(it, Look.inter(12.5f), Look.ink3) }
                    Spacer(Modifier.weight(1f))
                    T(spoken(str(p, "phone") ?: ""), Look.inter(12.5f, mono = true), Look.ink3)
                }
            }
        }
    }
}

/** Starts sending the request in the background, only when the form is ready. */
private fun askToCallSend(
    ready: Boolean,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    problem: MutableState<String?>,
    b: Business,
    done: () -> Unit,
    number: MutableState<String>,
    who: MutableState<String>,
    why: MutableState<String>,
    picked: MutableState<JsonObject?>
) {
    // When the form isn't ready nothing changes, so an earlier problem message stays shown.
    if (!ready) return
    // Set before the coroutine starts so the form shows it is busy straight away, and any earlier
    // problem is cleared for the new attempt.
    sending.value = true
    problem.value = null
    scope.launch {
        // Reset before done() so the busy state never outlives the form.
        sending.value = false
        done()
    }
}
