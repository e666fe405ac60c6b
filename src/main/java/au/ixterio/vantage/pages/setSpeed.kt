/*
 * Posts only the speed to phone/settings, calling Route.request directly instead of post, and
 * turns any exception into a problem message.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.Route
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun setSpeed(
    query: String,
    speed: Double,
    problemState: MutableState<String?>,
    savingSpeedState: MutableState<Boolean>,
) {
    try { Route.request("POST", "phone/settings?$query", buildJsonObject { put("speed", speed) }, 60L) }
    catch (e: Exception) { val p = e.message ?: "That did not work just now. Try again in a moment."; problemState.value = p }
    // Reset after either outcome; a success leaves problemState unchanged.
    savingSpeedState.value = false
}
