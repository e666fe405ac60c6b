package au.ixterio.vantage.net

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.security.SecureRandom

/**
 * Pairs with a box and checks that the right secret key and licence pair, that a
 * wrong secret key and a wrong licence are refused, that the pass is still on
 * disk, and that a request signed by another key is turned away.
 *
 * Argument is "address;keyFile;licenceFile", or the single word "check" to
 * try the saved pass with a signed request.
 */
object PairTest {
    fun run(arg: String): Int = runBlocking {
        if (arg == "check") {
            val pass = BoxPass.load() ?: run { println("no pass on this computer"); return@runBlocking 1 }
            // A missing response becomes code 0, which counts as a failure.
            val (code, body) = BoxClient.get("/identity") ?: (0 to ByteArray(0))
            println("relaunch: pass for ${pass.address}, signed GET /identity -> $code " +
                (if (code == 200) Json(body)
                    .let { BoxFound.from(it, pass.address).name } else BoxClient.code(body)))
            return@runBlocking if (code == 200) 0 else 1
        }
        // Fewer than three fields makes the indexing below throw.
        val cols = arg.split(";")
        val address = cols[0]
        val keyFile = cols[1]
        val licFile = cols[2]
        val key = BoxSignIn.secretKey(File(keyFile).readText().trim())
            ?: run { println("the key file does not hold a key"); return@runBlocking 1 }
        val licence = BoxSignIn.licence(File(licFile).readText().trim())
            ?: run { println("the licence file does not hold a licence"); return@runBlocking 1 }
        val a = BoxSignIn.address(address) ?: run { println("not a box address"); return@runBlocking 1 }

        var bad = 0

        val isNew = BoxClient.isNew(a)
        println("well-known: new=$isNew")

        val ok = BoxClient.pair(a, key, licence, null)
        println("pair with the right three: " + ok.fold(
            { "paired, business ${it.name}, runs ${it.sources.size}, pages ${it.pages}" },
            { "refused: ${(it as? BoxClient.Refusal)?.why}" }))
        // Everything after this needs a saved pass, so a refused right pairing ends the run.
        ok.onFailure { return@runBlocking 1 }

        val rnd = SecureRandom()
        // Taken after the good pairing, so the check further down shows whether the refused
        // pairings removed the saved pass.
        val kept = File(BoxPass.file.path)

        // n random characters, without the look-alike 0, 1, I and O
        fun made(n: Int) = (1..n).map { "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"[rnd.nextInt(32)] }.joinToString("")

        // a secret key that does not match the licence must be refused
        val badKey = made(24).let { if (it == key) made(24) else it }
        val wrongKey = BoxClient.pair(a, badKey, licence, null)
        val wk = (wrongKey.exceptionOrNull() as? BoxClient.Refusal)?.why
        println("pair with a wrong secret key: ${wk ?: "PAIRED (wrong)"} -> " + wk?.message)
        // Any other outcome counts as wrong, including success or a network failure.
        if (wk != BoxSignIn.Failure.Refused) bad++

        // and a licence that was never written
        val invented = "DSL-TEST-" + made(4) + "-" + made(4) + "-" + made(4)
        val wrongLic = BoxClient.pair(a, key, invented, null)
        val wl = (wrongLic.exceptionOrNull() as? BoxClient.Refusal)?.why
        println("pair with a wrong licence: ${wl ?: "PAIRED (wrong)"} -> " + wl?.message)
        if (wl != BoxSignIn.Failure.Refused) bad++

        // the pass must still be on disk
        if (!kept.exists()) {
            println("the pass went missing")
            bad++
        }

        val (code, body) = BoxClient.get("/identity") ?: (0 to ByteArray(0))
        println("signed GET /identity: $code " + (if (code == 200) Json(body)
            .let { BoxFound.from(it, a).name } else BoxClient.code(body)))
        if (code != 200) bad++

        // a request signed by some other key must still be turned away
        val stranger = BoxPass.newDevice()
        val pass = BoxPass.load()!!
        // The same time goes into the header and the signature.
        val now = System.currentTimeMillis()
        val url = BoxClient.base(a) + "identity"
        // The device id and time are genuine and only the signature comes from the other key, so a
        // 401 here means the box checks the signature against the paired device's key.
        val (fc, fb) = Http.send("GET", url, mapOf(
            "IxteRio-Device" to pass.deviceId,
            "IxteRio-Time" to now.toString(),
            "IxteRio-Signature" to BoxPass.sign(
                stranger.private, "GET", "/identity", now, ByteArray(0))))
        println("GET /identity signed by another key: $fc ${BoxClient.code(fb)}")
        if (fc != 401) bad++

        println(if (bad == 0) "pair test: all good" else "pair test: $bad wrong")
        // The number of failed checks, so 0 means all passed.
        bad
    }

    /**
     * Gives null when the body is not valid JSON.
     */
    private fun Json(b: ByteArray): JsonObject? =
        runCatching { Json.parseToJsonElement(String(b, Charsets.UTF_8)).obj }.getOrNull()
}
