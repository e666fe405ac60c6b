/*
 * Loads one client by the id in c, returning null when the request throws.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.net.int_
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchClient(c: JsonObject): JsonObject? =
    runCatching { Pulse.getOne("api/clients/${c.int_("id")}") }.getOrNull()
