/*
 * Runs HTTP calls through one shared JDK client on the IO dispatcher. The byte-level call returns
 * the status and body without checking either; the JSON call builds on it, encoding the request,
 * parsing the reply and turning any status of 400 or more into HttpError.
 */
package au.ixterio.vantage.net

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

object Http {
    /**
     * Every call shares this client. The connect timeout is fixed at 10 seconds, while each
     * request's overall timeout comes from its caller.
     */
    val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NORMAL).build()

    suspend fun send(method: String, url: String, headers: Map<String, String> = emptyMap(), body: ByteArray? = null, timeout: Long = 20): Pair<Int, ByteArray> =
        withContext(Dispatchers.IO) {
            val b = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(timeout))
            // The default is added only when no caller header matches in any letter case, since
            // header() appends and would otherwise send two.
            if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) b.header("User-Agent", "Vantage/1.1.47 (Windows)")
            for ((k, v) in headers) b.header(k, v)
            val pub = if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body)
            b.method(method, pub)
            val r = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray())
            r.statusCode() to r.body()
        }

    suspend fun json(method: String, url: String, headers: Map<String, String> = emptyMap(), body: JsonElement? = null, timeout: Long = 20): JsonElement {
        val h = if (body != null) headers + ("Content-Type" to "application/json") else headers
        val (code, data) = send(method, url, h, body?.toString()?.toByteArray(), timeout)
        // An empty or non-JSON body gives null here instead of throwing, so an error status still
        // gets its fallback message.
        val parsed = runCatching { Json.parseToJsonElement(String(data)) }.getOrNull()
        if (code >= 400) {
            val err = parsed.obj.str("error")
            val msg = when {
                err == null -> "The server said no ($code)"
                // Example: a 401 with {"error":"bad token"} gives "Bad token", and a 401 with no
                // error string gives "The server said no (401)".
                err.isEmpty() -> err
                else -> err[0].toString().uppercase() + err.substring(1)
            }
            throw HttpError(code, msg)
        }
        // A success with an unparsable body yields JsonNull, not null.
        return parsed ?: JsonNull
    }

    /** [json] with its timeout, in seconds, under the other names callers give it. */
    @JvmName("jsonTimeoutSec")
    suspend fun json(method: String, url: String, headers: Map<String, String> = emptyMap(), body: JsonElement? = null, timeoutSec: Int): JsonElement =
        json(method, url, headers, body, timeout = timeoutSec.toLong())
    /**
     * Any Number is truncated by toLong, so 2.9 becomes a 2-second timeout.
     */
    @JvmName("jsonTimeoutS")
    suspend fun json(method: String, url: String, headers: Map<String, String> = emptyMap(), body: JsonElement? = null, timeoutS: Number): JsonElement =
        json(method, url, headers, body, timeout = timeoutS.toLong())

    /** URL-resolve path against the server base, after making sure the base ends with a slash. */
    fun join(base: String, path: String): String = URI(if (base.endsWith("/")) base else "$base/").resolve(path).toString()
}
