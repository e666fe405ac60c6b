package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.Claims
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Creates the project, then sets its description and client when given, and reloads Pulse.
private fun projectFormSave(
    scope: CoroutineScope,
    nameDelegate: MutableState<String>,
    problemDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
    b: Business,
    done: () -> Unit,
    aboutDelegate: MutableState<String>,
    clientDelegate: MutableState<Int?>
) {
    // The trimmed name is both the one sent to Pulse and the one recorded in Claims, so
    // whitespace-only input counts as empty.
    val n = nameDelegate.value.trim()
    if (n.isEmpty()) {
        problemDelegate.value = "Give it a name."
        return
    }
    // The busy flag is reset only in the catch block. On success it stays set and done() is
    // expected to close the form.
    busyDelegate.value = true
    problemDelegate.value = null
    scope.launch {
        try {
            val made = getObj(Pulse.post("api/projects", buildJsonObject {
                put("name", n)
            }))
            // This runs as soon as the create post returns, before the description and client
            // posts. If either of those throws, the entry is already recorded.
            Claims.add(b.id, n)
            val id = int_(made, "id")
            // Without an id in the reply, the description and client steps are skipped and the
            // save still completes.
            if (id != null) {
                // This reads the live field after the create call returns, so edits made while it
                // was in flight are what gets sent.
                if (aboutDelegate.value.isNotBlank()) {
                    Pulse.post("api/projects/" + id + "/describe", buildJsonObject {
                        put("description", aboutDelegate.value.trim())
                    })
                }
                val c = clientDelegate.value
                if (c != null) {
                    Pulse.post("api/projects/" + id + "/client", buildJsonObject {
                        put("client_id", c)
                    })
                }
            }
            Pulse.load()
            done()
        } catch (e: Exception) {
            // Locale.ROOT keeps the match from depending on the device locale. A null message
            // counts as no match.
            val exists = e.message?.lowercase(Locale.ROOT)?.contains("project exists") ?: false
            problemDelegate.value = if (exists) "There is already a project with that name."
            else "Pulse would not create it: " + e.message
            busyDelegate.value = false
        }
    }
}

/**
 * These accessors read and write straight through the MutableState holders, so Compose picks up
 * every change.
 */
private fun clientFormName(nameDelegate: MutableState<String>): String = nameDelegate.value

private fun setClientFormName(nameDelegate: MutableState<String>, s: String) {
    nameDelegate.value = s
}

private fun clientFormBusiness(businessDelegate: MutableState<String>): String = businessDelegate.value

private fun setClientFormBusiness(businessDelegate: MutableState<String>, s: String) {
    businessDelegate.value = s
}

private fun clientFormPhone(phoneDelegate: MutableState<String>): String = phoneDelegate.value

private fun setClientFormPhone(phoneDelegate: MutableState<String>, s: String) {
    phoneDelegate.value = s
}

private fun clientFormEmail(emailDelegate: MutableState<String>): String = emailDelegate.value

private fun setClientFormEmail(emailDelegate: MutableState<String>, s: String) {
    emailDelegate.value = s
}

private fun clientFormAbn(abnDelegate: MutableState<String>): String = abnDelegate.value

private fun setClientFormAbn(abnDelegate: MutableState<String>, s: String) {
    abnDelegate.value = s
}

private fun clientFormStreet(streetDelegate: MutableState<String>): String = streetDelegate.value

private fun setClientFormStreet(streetDelegate: MutableState<String>, s: String) {
    streetDelegate.value = s
}

private fun clientFormSuburb(suburbDelegate: MutableState<String>): String = suburbDelegate.value

private fun setClientFormSuburb(suburbDelegate: MutableState<String>, s: String) {
    suburbDelegate.value = s
}

private fun clientFormState(stateDelegate: MutableState<String>): String = stateDelegate.value

private fun setClientFormState(stateDelegate: MutableState<String>, s: String) {
    stateDelegate.value = s
}

private fun clientFormPostcode(postcodeDelegate: MutableState<String>): String = postcodeDelegate.value

private fun setClientFormPostcode(postcodeDelegate: MutableState<String>, s: String) {
    postcodeDelegate.value = s
}

private fun clientFormProblem(problemDelegate: MutableState<String>): String = problemDelegate.value

private fun setClientFormProblem(problemDelegate: MutableState<String>, s: String) {
    problemDelegate.value = s
}

private fun clientFormSaving(savingDelegate: MutableState<Boolean>): Boolean = savingDelegate.value

private fun setClientFormSaving(savingDelegate: MutableState<Boolean>, z: Boolean) {
    savingDelegate.value = z
}

private fun clientFormHits(hitsDelegate: MutableState<List<JsonObject>>): List<JsonObject> = hitsDelegate.value

private fun setClientFormHits(hitsDelegate: MutableState<List<JsonObject>>, list: List<JsonObject>) {
    hitsDelegate.value = list
}

private fun clientFormLookupNote(lookupNoteDelegate: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = lookupNoteDelegate.value

private fun setClientFormLookupNote(lookupNoteDelegate: MutableState<Pair<String, Boolean>>, pair: Pair<String, Boolean>) {
    lookupNoteDelegate.value = pair
}

private fun clientFormAbnNote(abnNoteDelegate: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = abnNoteDelegate.value

private fun setClientFormAbnNote(abnNoteDelegate: MutableState<Pair<String, Boolean>>, pair: Pair<String, Boolean>) {
    abnNoteDelegate.value = pair
}

private fun clientFormPicked(pickedDelegate: MutableState<Boolean>): Boolean = pickedDelegate.value

private fun setClientFormPicked(pickedDelegate: MutableState<Boolean>, z: Boolean) {
    pickedDelegate.value = z
}
