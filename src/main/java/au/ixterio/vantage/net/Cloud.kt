package au.ixterio.vantage.net

import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

object Cloud {
    class Failure(val status: Int, val code: String, message: String) : Exception(message)

    const val OFFLINE = "Can't reach Harbourline just now. Check the internet, then try again."

    /** Sample mode: VANTAGE_CLOUD_SAMPLE=1 answers every call from
     *  CloudSample instead of the service. */
    val sample: Boolean get() = System.getenv("VANTAGE_CLOUD_SAMPLE") == "1"

    /** VANTAGE_CLOUD_STEP, read only in sample mode. */
    val step: String? get() = if (sample) System.getenv("VANTAGE_CLOUD_STEP") else null

    /** VANTAGE_ACCOUNT_SITE re-points cloud calls at another instance of the
     *  account service. */
    val site: String
        get() = System.getenv("VANTAGE_ACCOUNT_SITE")?.trimEnd('/')?.plus("/") ?: "https://vantage.example/"

    /**
     * Only Failure messages are shown as-is; any other error reads as offline.
     */
    fun words(e: Throwable): String = (e as? Failure)?.message ?: OFFLINE

    /**
     * Authenticated call to a cloud endpoint. Attaches the account session
     * and this device; on a 401 it re-registers the device or renews the
     * session, then replays once.
     */
    suspend fun send(
        method: String,
        path: String,
        body: JsonElement? = null,
        business: String? = null,
        retried: Boolean = false,
    ): JsonObject {
        if (sample) return CloudSample.answer(method, path, body)
        // A missing session fails before any request, so it is never retried.
        val token = try { DigiAccount.accessToken() } catch (e: Exception) {
            throw Failure(401, "signed_out", e.message ?: "Log in first.")
        }
        // Ensuring a device may itself go through the register call; skip it
        // when this IS the register call.
        val device = if (path == "v1/devices") CloudDevice.stored else CloudDevice.ensure()
        val headers = mutableMapOf("Authorization" to "Bearer $token")
        device?.let { headers["Vantage-Device"] = it }
        business?.let { headers["Vantage-Business"] = it }
        if (body != null) headers["Content-Type"] = "application/json"
        val data = body?.toString()?.encodeToByteArray()
        val (status, raw) = try {
            Http.send(method, site + path, headers, data, 30L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Status 0 marks a call that got no HTTP reply.
            throw Failure(0, "offline", OFFLINE)
        }
        // A body that fails to parse gives null, so an empty or non-JSON reply still gets a
        // status-based message below.
        val reply = runCatching { Json.parseToJsonElement(raw.decodeToString()).obj }.getOrNull()
        // A success with no usable body returns an empty object, never null.
        if (status in 200..299) return reply ?: JsonObject(emptyMap())
        val err = reply.o("error")
        val code = err.str("code").orEmpty()
        val message = err.str("message") ?: "That didn't work ($status). Try again, or call Harbourline."
        if (status == 401 && !retried) {
            if (code == "device_unknown") {
                // The service no longer knows this device: re-register and
                // replay. If the new registration is not trusted yet, show
                // that the device is waiting on a trust decision.
                CloudDevice.forget()
                val trusted = CloudDevice.register().second
                if (!trusted) CloudAccount.trustNeeded()
            } else {
                DigiAccount.renewNow()
            }
            // Passing retried = true makes a second 401 throw instead of looping.
            return send(method, path, body, business, true)
        }
        // The service won't let this device in until it is trusted: say so.
        if (status == 403 && code == "device_not_trusted") CloudAccount.trustNeeded()
        throw Failure(status, code, message)
    }

    /** Epoch millis from a number (seconds, or millis when above 1e11) or an
     *  ISO-8601 instant string; 0 when neither parses. */
    fun time(e: JsonElement?): Long {
        val n = (e as? JsonPrimitive)?.doubleOrNull
        return when {
            // Numbers above 1e11 are taken as millis, others as seconds: 1.7e9 becomes
            // 1700000000000, while 1.7e12 stays 1700000000000.
            n != null -> if (n > 1e11) n.toLong() else (n * 1000).toLong()
            e is JsonPrimitive -> runCatching { Instant.parse(e.content).toEpochMilli() }.getOrDefault(0L)
            else -> 0L
        }
    }

    /**
     * JSON null and empty strings both give null; numbers and booleans come back as their text.
     */
    fun flex(o: JsonObject?, k: String): String? =
        (o?.get(k) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.ifEmpty { null }
}
