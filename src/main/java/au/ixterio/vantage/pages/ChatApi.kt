package au.ixterio.vantage.pages

import au.ixterio.vantage.net.Route
import kotlinx.serialization.json.JsonElement

/** Chat calls through [Route]. When the current business is a box ("box-…"), every path gets
 *  a business= query parameter unless it already carries one. */
internal object ChatApi {
    private fun withBusiness(path: String): String {
        val b = AgentsStore.business
        // A non-box business, or a path that already names one, is passed through unchanged.
        if (!b.startsWith("box-") || path.contains("business=")) return path
        // "chats" becomes "chats?business=box-7", and "chats?x=1" becomes
        // "chats?x=1&business=box-7".
        return "$path${if ("?" in path) "&" else "?"}business=$b"
    }
    suspend fun get(path: String): JsonElement? = Route.get(withBusiness(path))
    suspend fun request(method: String, path: String, body: JsonElement? = null) = Route.request(method, withBusiness(path), body)
    // Raw bytes, e.g. for chat attachments.
    suspend fun bytes(path: String): ByteArray? = Route.bytes(withBusiness(path))
}
