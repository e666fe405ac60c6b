package au.ixterio.vantage.net

import au.ixterio.vantage.update.Updates
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpTimeoutException
import java.security.KeyPair
import java.util.Collections
import javax.net.ssl.SSLException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

// Client for the Box: discovery, pairing, and signed requests.
// A device pairs with the Box's address and its licence, optionally a secret key
// and an account, and registers its public key.
object BoxClient {

    // A pairing failure, carrying the reason to show.
    class Refusal(val why: BoxSignIn.Failure) : Exception(why.message)

    // Base URL. Loopback is plain HTTP, everything else HTTPS.
    fun base(address: String): String =
        (if (address.startsWith("localhost") || address.startsWith("127.0.0.1")) "http://" else "https://") + address + "/"

    // Discovery: whether the Box at this address reports itself as new.
    // Null when it does not answer 200 or the request fails.
    suspend fun isNew(address: String): Boolean? = try {
        val (code, bytes) = Http.send("GET", base(address) + ".well-known/ixterio-box", timeout = 8)
        if (code == 200) {
            val box = Json.parseToJsonElement(bytes.decodeToString()).obj
            // Only a literal true counts. A missing or false "new" gives false, not null.
            box.bool("new") == true
        } else null
    } catch (_: Throwable) { null }

    // Pairs this device with the Box, registering its public key.
    suspend fun pair(address: String, key: String?, licence: String, account: String?, device: KeyPair = BoxPass.newDevice()): Result<BoxFound> {
        // An environment override forces a fixed outcome, so each sign-in state
        // can be tested without reaching the network.
        when (System.getenv("IXTERIO_LOGIN")) {
            "lapsed" -> return Result.failure(Refusal(BoxSignIn.Failure.LicenceLapsed))
            "read"   -> return Result.success(BoxFound.sample(address))
            "error"  -> return Result.failure(Refusal(BoxSignIn.Failure.Refused))
        }

        val origin = base(address)
        return try {
            val reach = Http.send("GET", origin + ".well-known/ixterio-box", timeout = 15)
            // A non-200 here means something answered but is not a usable Box, so this is Refused
            // rather than Unreachable.
            if (reach.first != 200) return Result.failure(Refusal(BoxSignIn.Failure.Refused))

            val ask = buildJsonObject {
                put("licence", licence)
                if (key != null) put("secretKey", key)
                if (account != null) put("account", account)
                putJsonObject("device") {
                    put("name", deviceName())
                    put("kind", "mac")
                    put("app", "vantage")
                    put("publicKey", BoxPass.publicKey(device))
                }
            }
            val made = Http.send("POST", origin + "pair", mapOf("Content-Type" to "application/json"), ask.toString().encodeToByteArray(), 30)
            val (code, bytes) = made
            // A body that is not JSON leaves this null, so deviceId is null and the error maps to
            // Refused.
            val said = runCatching { Json.parseToJsonElement(bytes.decodeToString()).obj }.getOrNull()
            val deviceId = said.str("deviceId")
            // Both a 200 and a deviceId are needed. The key pair is saved only on success.
            if (code == 200 && deviceId != null) {
                BoxPass.save(address, licence, deviceId, device)
                Updates.signedIn()
                Result.success(BoxFound.from(said.o("business"), address))
            } else {
                Result.failure(Refusal(failure(said.str("error"))))
            }
        } catch (e: Exception) {
            Result.failure(Refusal(failure(e)))
        }
    }

    // The "error" field of a response body, when it has one.
    private fun problem(bytes: ByteArray): String? =
        runCatching { Json.parseToJsonElement(bytes.decodeToString()).obj.str("error") }.getOrNull()

    // What to tell the person, from the Box's error code.
    fun failure(code: String?): BoxSignIn.Failure = when (code) {
        "licence-lapsed" -> BoxSignIn.Failure.LicenceLapsed
        "needs-owner-link" -> BoxSignIn.Failure.NeedsKey
        else -> BoxSignIn.Failure.Refused
    }

    // What to tell the person, from an exception: offline, unreachable, or refused.
    fun failure(e: Throwable): BoxSignIn.Failure = when {
        // Offline is checked before the exception type, so any failure while no usable interface
        // is up reads as Offline, not Unreachable.
        offline() -> BoxSignIn.Failure.Offline
        e is UnknownHostException || e is ConnectException || e is HttpTimeoutException ||
            e is HttpConnectTimeoutException || e is SSLException || e is IOException -> BoxSignIn.Failure.Unreachable
        else -> BoxSignIn.Failure.Refused
    }

    // The error code the Box sent in a response body, if any.
    fun code(bytes: ByteArray): String? = problem(bytes)

    // True when no interface that is up and not loopback has an address other than
    // loopback, link-local or 100.64.0.0/10. Errors count as online.
    fun offline(): Boolean =
        runCatching {
            !Collections.list(NetworkInterface.getNetworkInterfaces()).any { i ->
                i.isUp && !i.isLoopback && Collections.list(i.inetAddresses).any { a ->
                    !a.isLoopbackAddress && !a.isLinkLocalAddress &&
                        !(a.address.size == 4 && (a.address[0].toInt() and 0xff) == 100 && (a.address[1].toInt() and 0xc0) == 64)
                }
            }
        }.getOrDefault(false)

    // The name this device reports to the Box when pairing.
    fun deviceName(): String {
        // The host name is cut at the first dot, so "studio.local" becomes "studio". "PC" is used
        // when both sources fail.
        val host = System.getenv("COMPUTERNAME") ?: runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }.getOrNull() ?: "PC"
        return if (Files.isWindows) "$host (Windows)" else "$host (Windows test)"
    }

    // --- Signed requests: the signature covers the method, path, time and body ---

    // Signs and sends. Null when there is no pairing.
    suspend fun signed(method: String, path: String, body: ByteArray? = null, timeout: Long = 20): Pair<Int, ByteArray>? {
        val pairing = BoxPass.load() ?: return null
        // One timestamp is used for both the header and the signature, so they always agree.
        val timestamp = System.currentTimeMillis()
        // With no body the signature covers zero bytes, while the request itself is sent with a
        // null body.
        val bytes = body ?: ByteArray(0)
        val headers = mutableMapOf(
            "IxteRio-Device" to pairing.deviceId,
            "IxteRio-Time" to timestamp.toString(),
            "IxteRio-Signature" to BoxPass.sign(pairing.key, method, path, timestamp, bytes),
        )
        if (body != null) headers["Content-Type"] = "application/json"
        // The base ends in "/", so a leading "/" is dropped from the URL. The signature still
        // covers the path as given, so "/jobs" is signed as "/jobs".
        return Http.send(method, base(pairing.address) + path.removePrefix("/"), headers, body, timeout)
    }

    suspend fun get(path: String, timeout: Long = 20): Pair<Int, ByteArray>? = signed("GET", path, timeout = timeout)

    // A POST signed over the exact bytes sent. Null when there is no pairing.
    suspend fun post(path: String, json: JsonElement, timeout: Long = 20): Pair<Int, ByteArray>? {
        // The JSON is encoded once, so the bytes signed are exactly the bytes sent.
        val bytes = json.toString().encodeToByteArray()
        return signed("POST", path, bytes, timeout)
    }
}
