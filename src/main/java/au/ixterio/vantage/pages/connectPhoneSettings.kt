/*
 * Sends the phone credentials held in form state to the phone/connect route through post. On
 * success it clears the secret fields and the reconnecting flag. The connecting flag is reset
 * whatever the outcome.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun connectPhoneSettings(
    sidState: MutableState<String>,
    tokenState: MutableState<String>,
    numberState: MutableState<String>,
    elevenKeyState: MutableState<String>,
    regionTokenState: MutableState<String>,
    query: String,
    statusState: MutableState<JsonObject>,
    draftState: MutableState<PhoneDraft>,
    speedState: MutableState<Double?>,
    problemState: MutableState<String?>,
    reconnectingState: MutableState<Boolean>,
    connectingState: MutableState<Boolean>,
) {
    // Sid, token and key are trimmed, but the number is sent as typed. The region token is added
    // only when its field is non-empty, so an empty field leaves that key out of the body.
    val body = buildJsonObject {
        put("twilioSid", sidState.value.trim())
        put("twilioToken", tokenState.value.trim())
        put("number", numberState.value)
        put("elevenKey", elevenKeyState.value.trim())
        if (regionTokenState.value.isNotEmpty()) put("twilioRegionToken", regionTokenState.value.trim())
    }
    val ok = post(query, statusState, draftState, speedState, problemState, "phone/connect", body)
    // Secrets are cleared from the form once the box has accepted them.
    if (ok) { tokenState.value = ""; elevenKeyState.value = ""; regionTokenState.value = ""; reconnectingState.value = false }
    connectingState.value = false
}
