package au.ixterio.vantage.pages

import au.ixterio.vantage.data.Pulse
import kotlinx.serialization.json.JsonObject

// TaskToday: the api/today object. null on failure.
internal suspend fun taskToday(): JsonObject? = runCatching {
    // Any exception thrown by the fetch becomes null, so callers get no error detail.
    Pulse.getOne("api/today")
}.getOrNull()
