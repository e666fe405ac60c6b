package au.ixterio.vantage.net

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.net.http.HttpTimeoutException
import kotlinx.serialization.json.JsonElement

/**
 * The agents surface on the box, reached with the saved house address and key.
 */
object AgentsApi {

    val base: String? get() = House.address

    val ready: Boolean get() = House.on

    /** GET [path] on the box and return the JSON reply. */
    suspend fun get(path: String, timeout: Long = 30): JsonElement? =
        request("GET", path, timeout = timeout)

    /**
     * Send [body] as JSON to [method] [path] on the box and return the
     * JSON reply. Network failures and a refused key become [HttpError]s
     * with a readable message.
     */
    suspend fun request(
        method: String,
        path: String,
        body: JsonElement? = null,
        timeout: Long = 30,
    ): JsonElement {
        // Status 0 marks a failure that never produced an HTTP reply.
        val b = base ?: throw HttpError(0, "Not connected to the box.")
        return try {
            Http.json(
                method,
                Http.join(b, path),
                mapOf("Authorization" to "Bearer ${House.key}"),
                body,
                timeout,
            )
        } catch (e: HttpError) {
            // HttpError is caught before the general handler so it is never rewrapped; only a 401
            // gets a new message, and other statuses are rethrown as they are.
            if (e.code == 401) {
                throw HttpError(401, "hub.example did not accept the agents key. Check it in Settings.")
            }
            throw e
        } catch (e: Exception) {
            // Any I/O failure, including timeouts, refused connections and unknown hosts, becomes
            // a status-0 HttpError with a readable message; other exceptions pass through
            // unchanged.
            if (e is ConnectException ||
                e is UnknownHostException ||
                e is HttpTimeoutException ||
                e is IOException
            ) {
                throw HttpError(0, "Cannot reach hub.example. Is Tailscale on?")
            }
            throw e
        }
    }

    /** [request] with its timeout, in seconds, under the other names callers give it. */
    @JvmName("requestTimeoutS")
    suspend fun request(method: String, path: String, body: JsonElement? = null, timeoutS: Number): JsonElement =
        request(method, path, body, timeout = timeoutS.toLong())
    @JvmName("requestTimeoutSeconds")
    suspend fun request(method: String, path: String, body: JsonElement? = null, timeoutSeconds: Int): JsonElement =
        request(method, path, body, timeout = timeoutSeconds.toLong())

    /**
     * Like [request] but hands back the status and the raw body — for
     * callers whose reply is not JSON. Null when not connected.
     */
    suspend fun send(
        method: String,
        path: String,
        body: JsonElement? = null,
        timeout: Long = 40,
    ): Pair<Int, ByteArray>? {
        val b = base ?: return null
        return Http.send(
            method,
            Http.join(b, path),
            mapOf("Authorization" to "Bearer ${House.key}") + if (body != null) {
                mapOf("Content-Type" to "application/json")
            } else {
                emptyMap()
            },
            body?.toString()?.toByteArray(Charsets.UTF_8),
            timeout,
        )
    }

    /** GET a binary path; null on any failure or a status other than 200. */
    suspend fun bytes(path: String): ByteArray? {
        val b = base ?: return null
        val (code, data) = runCatching {
            Http.send("GET", Http.join(b, path), mapOf("Authorization" to "Bearer ${House.key}"))
        }.getOrNull() ?: return null
        return if (code == 200) data else null
    }

    /**
     * Prove the connection once before it is trusted.
     *
     * The address and key are saved only when `/api/identity` answers as
     * the expected house; any other answer or an HTTP error is
     * [Failure.Refused], anything else [Failure.Unreachable].
     */
    suspend fun connect(address: String, key: String): Failure? = try {
        // Uses the given address and key rather than the saved ones, since nothing is saved until
        // this check passes.
        val me = Http.json(
            "GET",
            Http.join(address, "api/identity"),
            mapOf("Authorization" to "Bearer $key"),
            timeout = 20,
        ).obj
        // Both fields must match before anything is saved.
        if (me.str("kind") == "house" && me.str("id") == "ixterio") {
            House.save(address, key); null
        } else {
            Failure.Refused
        }
    } catch (e: HttpError) {
        // An HTTP error means the box answered, so it counts as refused rather than unreachable.
        Failure.Refused
    } catch (e: UnknownHostException) {
        Failure.Unreachable
    } catch (e: ConnectException) {
        Failure.Unreachable
    } catch (e: HttpTimeoutException) {
        Failure.Unreachable
    } catch (e: Exception) {
        Failure.Unreachable
    }
}
