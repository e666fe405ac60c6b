package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import au.ixterio.vantage.net.str
import au.ixterio.vantage.ui.PageButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Cancel and save buttons in the client form's page header.
@Composable
private fun RowScope.clientFormTopButtons(
    done: (String?) -> Unit, existingId: String?, scope: CoroutineScope, ev: String?,
    saving: MutableState<Boolean>, problem: MutableState<String>, name: MutableState<String>, phone: MutableState<String>, email: MutableState<String>, business: MutableState<String>, abn: MutableState<String>, street: MutableState<String>, suburb: MutableState<String>, state: MutableState<String>, postcode: MutableState<String>, actor: Map<*, *>,
) {
    // Cancel passes null to done, with no id.
    val close = remember(done) { { done(null) } }
    PageButton("Cancel", onClick = close)
    val letter = if (saving.value) "Saving…"
        else if (existingId == null) "Save to Pulse" else "Save changes"
    // The state holders are captured rather than their values, so a click saves whatever is
    // current without rebuilding this lambda.
    val save = remember(scope, existingId, ev, done) {
        { clientFormSave(scope, saving, problem, name, phone, email, business, abn, street, suburb, state, postcode, existingId, ev, actor, done); Unit }
    }
    PageButton(letter, icon = "checkmark", primary = true, onClick = save)
}

private fun pickLookupHit(h: JsonObject, picked: MutableState<Boolean>, hits: MutableState<List<JsonObject>>, lookupNote: MutableState<Pair<String, Boolean>?>, business: MutableState<String>, abn: MutableState<String>, state: MutableState<String>, postcode: MutableState<String>): Unit {
    // Marks the choice as made and clears the hit list and the lookup note.
    picked.value = true; hits.value = emptyList(); lookupNote.value = null
    // The business name and ABN are always replaced by the hit's values, and a field missing from
    // the hit clears them to an empty string.
    business.value = tidyName(h.str("name") ?: "")
    abn.value = fmtAbn(h.str("abn") ?: "")
    // Only fill what the user has not already typed.
    if (state.value.isEmpty()) state.value = h.str("state") ?: ""
    if (postcode.value.isEmpty()) postcode.value = h.str("postcode") ?: ""
}

// Takes the record's address as sender, keeping the current one when the record has none.
private fun useSenderAddress(sd: JsonObject, sender: MutableState<String>): Unit {
    val line = sd.str("address") ?: sender.value
    sender.value = line
}
