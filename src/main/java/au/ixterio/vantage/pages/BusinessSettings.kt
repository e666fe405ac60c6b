/*
 * Keeps business-wide settings as Compose state. pull reads the agents API's settings object into
 * all four fields; send posts one key and leaves the fields untouched, so callers update them or
 * pull again.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int
import au.ixterio.vantage.net.o

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object BusinessSettings {
  /** Business-wide defaults; null until loaded. */
  var stages by mutableStateOf<Int?>(null)
  var goLiveWeeks by mutableStateOf<Int?>(null)
  var descriptions by mutableStateOf<Boolean?>(null)
  var yearOne by mutableStateOf<Boolean?>(null)

  suspend fun pull() {
    // Any failure fetching or reading the settings object returns early, keeping the previous
    // values.
    val s = runCatching {
      o(getObj(AgentsApi.get("business-settings?business=ixterio")), "settings")
    }.getOrNull() ?: return
    stages = int(s, "defaultStages"); goLiveWeeks = int(s, "goLiveWeeks")
    descriptions = bool(s, "clientDescriptions"); yearOne = bool(s, "clientYearOne")
  }

  /** Persists one setting key; returns whether the request succeeded. */
  suspend fun send(key: String, value: JsonPrimitive) = runCatching {
    // Success means only that request did not throw; the response body is not checked.
    AgentsApi.request("POST", "business-settings?business=ixterio", buildJsonObject {
      put("settings", buildJsonObject { put(key, value) }); put("by", "Vantage on Windows")
    })
  }.isSuccess
}
