package au.ixterio.vantage.pages

import au.ixterio.vantage.data.Pulse
import kotlinx.serialization.json.JsonObject

// TaskProgress: the api/progress object. null on failure.
internal suspend fun taskProgress(): JsonObject? = runCatching {
    // Any exception thrown by the fetch becomes null, so callers get no error detail.
    Pulse.getOne("api/progress")
}.getOrNull()
