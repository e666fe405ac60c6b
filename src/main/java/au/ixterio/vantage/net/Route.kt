package au.ixterio.vantage.net

import java.net.URLDecoder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Picks the right transport for an API path. A `?business=box-…` target goes to the box through
 * [BoxClient]; anything else goes through [AgentsApi].
 */
object Route {

    private const val UNREACHABLE =
        "This computer cannot reach your box. Check Tailscale is on, then try again."

    /**
     * Only the first `business=` parameter counts, and it is percent-decoded, so an encoded `box-`
     * prefix still routes to the box. Null when there is no query or no such parameter.
     */
    private fun business(path: String): String? =
        path.substringAfter('?', "").split('&').firstOrNull { it.startsWith("business=") }
            ?.removePrefix("business=")?.let { URLDecoder.decode(it, "UTF-8") }

    /** True when the call targets a box rather than the cloud. */
    fun onBox(path: String): Boolean = business(path)?.startsWith("box-") == true

    /** Box paths drop the `business=` parameter and any empty query parts. */
    private fun forBox(path: String): String {
        // Ensures one leading slash, e.g. `api/x?business=box-1&a=1` becomes `/api/x?a=1`.
        val p = "/" + path.removePrefix("/")
        val base = p.substringBefore('?')
        // Empty parts from `&&` or a bare `?` are dropped, so `/x?business=box-1` becomes `/x`
        // with no dangling `?`.
        val q = p.substringAfter('?', "").split('&').filter { it.isNotEmpty() && !it.startsWith("business=") }
        return if (q.isEmpty()) base else "$base?${q.joinToString("&")}"
    }

    /**
     * Dispatch to the right transport and return the raw `(status, body)`, or null when nothing came back.
     * A box call without a body sends `{}` unless it is a GET.
     */
    suspend fun send(method: String, path: String, body: JsonElement? = null, timeout: Long = 40): Pair<Int, ByteArray>? {
        return if (onBox(path)) {
            BoxClient.signed(
                method,
                forBox(path),
                body?.toString()?.toByteArray() ?: if (method == "GET") null else "{}".toByteArray(),
                timeout,
            )
        } else {
            AgentsApi.send(method, path, body, timeout)
        }
    }

    /**
     * JSON round-trip, routed by target. Cloud paths are handled by [AgentsApi]. For a box target this
     * throws [HttpError] with status 0 when the box can't be reached or nothing came back, and with the
     * response status on 400 and above (its message is the `error` field, first letter capitalised).
     */
    suspend fun request(
        method: String,
        path: String,
        body: JsonElement? = null,
        timeout: Long = 30,
    ): JsonElement {
        if (!onBox(path)) return AgentsApi.request(method, path, body, timeout)

        // The null check sits outside the try, so "not connected" is not rewritten as
        // "unreachable". Any exception from the transport becomes status 0.
        val got = try {
            val payload = body ?: if (method == "GET") null else buildJsonObject {}
            send(method, path, payload, timeout)
        } catch (_: Exception) {
            throw HttpError(0, UNREACHABLE)
        } ?: throw HttpError(0, "This computer is not connected to a box.")
        val (status, raw) = got
        val text = String(raw)
        // A non-JSON body yields null: errors fall back to the generic message, and success
        // returns JsonNull.
        val json = runCatching { Json.parseToJsonElement(text) }.getOrNull()
        if (status >= 400) {
            // For example, `{"error":"not allowed"}` gives "Not allowed".
            val msg = json?.obj?.let { str(it, "error") }?.replaceFirstChar { it.uppercase() }
                ?: "The box said no ($status)"
            throw HttpError(status, msg)
        }
        return json ?: JsonNull
    }

    /** GET convenience. */
    suspend fun get(path: String, timeout: Long = 30): JsonElement = request("GET", path, null, timeout)

    /**
     * Fetch a raw (non-JSON) response. A `box-…` target is fetched from the box with a 60 second
     * timeout; anything else goes through [AgentsApi]. For a box target, null on any failure or a
     * status other than 200.
     */
    suspend fun bytes(path: String): ByteArray? {
        if (!onBox(path)) return AgentsApi.bytes(path)
        // Any exception is treated like no response.
        val (status, b) = runCatching { send("GET", path, null, 60) }.getOrNull() ?: return null
        return if (status == 200) b else null
    }
}

/** POST [body] along [path] (to the hub or a box, as [Route] decides) and read the reply as an object. */
suspend fun postJson(path: String, body: JsonObject, timeout: Long = 40): JsonObject? =
    Route.request("POST", path, body, timeout).obj
