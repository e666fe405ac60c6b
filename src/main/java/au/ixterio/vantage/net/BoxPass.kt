package au.ixterio.vantage.net

import java.io.File
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The vantage pass: this box's P-256 device key pair and the registration it belongs to.
 *
 * The pass is kept in pass.json, and every call runs as a signed request over
 * method, path, time and sha256(body).
 */
object BoxPass {
    /** pass.json in BoxShelf.open by default; VANTAGE_PASS_FILE overrides it. */
    val file: File get() = System.getenv("VANTAGE_PASS_FILE")?.let(::File) ?: BoxShelf.open.resolve("pass.json")

    /** A pass this box holds, registered with its vantage. */
    class Saved(val address: String, val licence: String, val deviceId: String, val key: PrivateKey)

    /** A fresh P-256 key pair. */
    fun newDevice(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), SecureRandom()) }.generateKeyPair()

    // The P-256 curve parameters, fetched once and reused for every key we rebuild from its stored bytes.
    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    /** A BigInteger as exactly 32 bytes. BigInteger.toByteArray can return 33 bytes with a leading zero (or fewer, when the value is small), so pad or trim it to a fixed width. */
    private fun fixed32(n: java.math.BigInteger): ByteArray {
        val bytes = n.toByteArray()
        return when {
            bytes.size == 32 -> bytes
            bytes.size > 32 -> bytes.copyOfRange(bytes.size - 32, bytes.size) // drop the leading zero pad
            else -> ByteArray(32 - bytes.size) + bytes // left-pad a small value
        }
    }

    /** The public half, as base64 of the raw X and Y coordinates. */
    fun publicKey(pair: KeyPair): String {
        val key = pair.public as ECPublicKey
        // X+Y as exactly 32 bytes each, so the byte layout is standard regardless of leading zeros.
        val xy = fixed32(key.w.affineX) + fixed32(key.w.affineY)
        return Base64.getEncoder().encodeToString(xy)
    }

    /**
     * Any failure (bad JSON, no address, deviceId or key, bad base64) yields null instead of
     * throwing; only licence may be absent, read as empty.
     */
    fun load(): Saved? = runCatching {
        if (!file.exists()) return null
        val obj = Json.parseToJsonElement(file.readText()).obj
        // Signum 1 keeps the stored S positive even when its first byte has the top bit set.
        val key = KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(java.math.BigInteger(1, Base64.getDecoder().decode(obj.str("key")!!)), p256))
        Saved(obj.str("address")!!, obj.str("licence") ?: "", obj.str("deviceId")!!, key)
    }.getOrNull()

    /** Write atomically through a temp file, setting any old pass aside first. */
    fun save(address: String, licence: String, deviceId: String, pair: KeyPair) {
        val key = pair.private as ECPrivateKey
        // S as exactly 32 bytes, stored as base64.
        val raw = fixed32(key.s)
        val json = buildJsonObject {
            put("address", address)
            put("licence", licence)
            put("deviceId", deviceId)
            put("key", Base64.getEncoder().encodeToString(raw))
        }.toString()
        if (file.exists()) Files.setAside(file)
        file.parentFile?.mkdirs()
        val tmp = File("${file.path}.tmp")
        // Create the temp file empty and make it owner-only BEFORE the secret is written to it.
        tmp.writeText("")
        if (!Files.isWindows()) runCatching {
            // Clear each bit for everyone first, then grant it back to the owner alone.
            tmp.setReadable(false, false); tmp.setReadable(true, true)
            tmp.setWritable(false, false); tmp.setWritable(true, true)
        }
        tmp.writeText(json)
        // Readers see the whole old pass or the whole new one, never a partial write; where the
        // filesystem cannot move atomically this throws.
        java.nio.file.Files.move(tmp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    }

    fun setAside() = Files.setAside(file)

    /** Re-point the pass saved in business at another address; the old file is kept beside it. */
    fun moveAddress(business: File, address: String) {
        val f = business.resolve("pass.json")
        // A missing, unreadable or non-object file is left untouched.
        val obj = runCatching { Json.parseToJsonElement(f.readText()).jsonObject }.getOrNull() ?: return
        // Only address is replaced; every other key, including the private key, is carried over.
        val moved = JsonObject(obj + ("address" to JsonPrimitive(address)))
        Files.writeKeepingOld(f, moved.toString())
    }

    /** The signature a call carries: SHA256withECDSA over method, path, time and the hex SHA-256 of the body, as base64. */
    fun sign(key: PrivateKey, method: String, path: String, time: Long, body: ByteArray): String {
        // Lowercase hex, two digits per byte; an empty body is still hashed, giving the digest of
        // zero bytes.
        val bodyHash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        // P1363 format makes the signature the fixed 64-byte r followed by s, not a DER sequence,
        // so its encoded length never varies.
        val sig = Signature.getInstance("SHA256withECDSAinP1363Format")
        sig.initSign(key)
        // Fields are joined by newlines, so a verifier must rebuild exactly this string from the
        // same four values.
        sig.update("$method\n$path\n$time\n$bodyHash".toByteArray())
        return Base64.getEncoder().encodeToString(sig.sign())
    }
}
