/*
 * Submits a standby key, tagged with this device's name, to phone/standby-key. The result is
 * reported in keyNoteState as a message paired with a success flag, not through problemState.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.BoxClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveStandbyKey(
    query: String,
    statusState: MutableState<JsonObject>,
    draftState: MutableState<PhoneDraft>,
    speedState: MutableState<Double?>,
    problemState: MutableState<String?>,
    standbyKeyState: MutableState<String>,
    savingKeyState: MutableState<Boolean>,
    keyNoteState: MutableState<Pair<String, Boolean>?>,
) {
    savingKeyState.value = true; problemState.value = null; keyNoteState.value = null
    val body = buildJsonObject { put("key", standbyKeyState.value.trim()); put("by", BoxClient.deviceName()) }
    val ok = post(query, statusState, draftState, speedState, problemState, "phone/standby-key", body)
    if (ok) { standbyKeyState.value = ""; keyNoteState.value = "Saved. Standby Vee is ready." to true }
    else { val s = problemState.value ?: "the box did not take it"; keyNoteState.value = "Not saved: " + s to false; problemState.value = null }
    savingKeyState.value = false
}
