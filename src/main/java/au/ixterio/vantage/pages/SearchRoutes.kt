package au.ixterio.vantage.pages

import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.text.take

/** Request and response handling for the `search/rank` call. */
internal object SearchRoutes {

    /** Flatten a record to a compact row, truncating title and detail. */
    fun row(r: SRecord): JsonObject = buildJsonObject {
        put("id", r.id)
        put("kind", r.kind.group)
        put("title", r.title.take(140))
        put("detail", r.detail.take(240))
        // A missing date becomes an empty string rather than being left out, so every row has the
        // same five keys.
        put("when", r.date?.let { SearchIndex.day(it) }.orEmpty())
    }

    /** POST to an agents path; returns null instead of throwing on any failure. */
    suspend fun post(path: String, body: JsonObject, timeout: Long): JsonObject? =
        runCatching { AgentsApi.request("POST", path, body, timeoutS = timeout).obj }.getOrNull()

    /** Rank [records] for [query]; null on failure or when the response carries no scores. */
    suspend fun rank(business: String, query: String, records: List<SRecord>): SearchRead? {
        val body = buildJsonObject {
            put("business", business)
            put("query", query)
            put("records", JsonArray(records.map(::row)))
        }
        // Any request failure, including the 6 timeout, ends in null here instead of an exception.
        val r = post("search/rank", body, timeout = 6) ?: return null
        // A response without scores counts as a failure, so callers never get a read whose scores
        // are null.
        return SearchRead(r).takeIf { it.scores != null }
    }
}
