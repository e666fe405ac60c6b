package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Sends the owner passphrase to the phone settings endpoint; on success the field
// is cleared, a confirmation is shown and any earlier problem is dropped.
internal suspend fun savePassphrase(
    passphrase: MutableState<String>, q: String, status: MutableState<JsonObject>,
    draft: MutableState<PhoneDraft?>, speed: MutableState<Double?>,
    problem: MutableState<String?>, passSaved: MutableState<String?>
) {
    // Only the ownerPassphrase key is sent, so this save touches nothing else.
    val body = buildJsonObject { put("ownerPassphrase", passphrase.value) }
    val ok = postPhoneSettings(q, status, draft, speed, problem, "phone/settings", body)
    // On failure the typed passphrase stays in the field and no confirmation is shown.
    if (ok) { passphrase.value = ""; passSaved.value = "Passphrase saved."; problem.value = null }
}
