/*
 * Posts the draft's body to phone/settings. When post reports success, it reads the problem key
 * from statusState to choose between a saved note and a problem message.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

internal suspend fun savePhoneSettings(
    draft: PhoneDraft,
    query: String,
    statusState: MutableState<JsonObject>,
    draftState: MutableState<PhoneDraft>,
    speedState: MutableState<Double?>,
    problemState: MutableState<String?>,
    savedState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    val saved = post(query, statusState, draftState, speedState, problemState, "phone/settings", draft.body())
    if (saved) {
        savedState.value = if (str(statusState.value, "problem") == null) "Saved. Used from the next call." else null
        val p = str(statusState.value, "problem"); problemState.value = p
    }
    // Cleared on both paths, so the saving flag drops even when post returns false.
    savingState.value = false
}
