/*
 * Checks for, downloads and applies new versions of the program. start runs a background loop that
 * waits for the user to be idle before each check. check asks the service for an offer, compares
 * versions, downloads the file, verifies its SHA-256, writes it into the updates folder and moves
 * state from None through Fetching to Ready. restart then launches that file and exits. A mutex
 * keeps checks from overlapping, and selfTest exercises the small parsing and comparing helpers.
 */
package au.ixterio.vantage.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.BuildInfo
import au.ixterio.vantage.net.Cloud
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlin.system.exitProcess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Keeps Vantage up to date: asks the account service for the newest version, fetches it into
 * the updates folder, and offers it ([State.Ready]) until the person restarts into it.
 */
object Updates {
    sealed class State {
        object None : State()
        object Fetching : State()
        data class Ready(val version: String, val notes: String) : State()
    }

    /** What the service offers: the version, its notes, where to fetch it and its SHA-256. */
    class Offer(val version: String, val notes: String, val url: String, val sha256: String?)

    /**
     * Held in Compose state so the notice redraws on every change; only check writes it.
     */
    var state by mutableStateOf<State>(State.None)
        private set

    /** The person chose "Later": the notice stays hidden until the next check. */
    var later by mutableStateOf(false)

    /** When the person last pressed a key, clicked or scrolled, epoch millis. */
    @Volatile var lastInput: Long = System.currentTimeMillis()

    /** The fetched program that [restart] starts. */
    private var fetched: File? = null
    /**
     * Set by start; until then signedIn has no scope and does nothing.
     */
    private var scope: CoroutineScope? = null
    /**
     * Serialises check between the timed loop and signedIn, so two downloads never run at once.
     */
    private val checking = Mutex()

    private val folder get() = Files.dir.resolve("updates")

    /** Check soon after opening, then every six hours; a fetch waits for a quiet minute. */
    fun start(scope: CoroutineScope) {
        this.scope = scope
        scope.launch {
            delay(30_000)
            while (true) {
                // Waits until a full minute has passed since the last input, looking again every
                // ten seconds.
                while (System.currentTimeMillis() - lastInput < 60_000) delay(10_000)
                // Cancellation is rethrown so that cancelling the scope ends the loop; any other
                // failure is dropped and the loop waits for the next round.
                runCatching { check() }.onFailure { if (it is CancellationException) throw it }
                delay(6 * 3600_000L)
            }
        }
    }

    /** A sign-in just went through: look again now. */
    fun signedIn() {
        scope?.launch { runCatching { check() }.onFailure { if (it is CancellationException) throw it } }
    }

    /** Ask for the newest version; one newer than this one is fetched and offered. */
    suspend fun check() = checking.withLock {
        // Once an update is ready, later checks return at once, so at most one version is fetched
        // per run.
        if (state is State.Ready) return@withLock
        val (status, raw) = Http.send("GET", Cloud.site + "v1/updates/latest?platform=windows&version=${BuildInfo.VERSION}", timeout = 30)
        if (status != 200) return@withLock
        // A reply that is not a JSON object, or that lacks a version or url, ends the check
        // quietly.
        val offer = offer(runCatching { Json.parseToJsonElement(raw.decodeToString()).obj }.getOrNull()) ?: return@withLock
        if (!newer(offer.version, BuildInfo.VERSION)) return@withLock
        state = State.Fetching
        try {
            // The offer's url is resolved against the service address, so a relative path such as
            // v1/updates/files/Vantage-1.2.0.jar is fetched from the same host.
            val (got, bytes) = Http.send("GET", URI(Cloud.site).resolve(offer.url).toString(), timeout = 600)
            // A failed download or a hash mismatch returns to None without keeping the bytes.
            if (got != 200 || !matches(bytes, offer.sha256)) { state = State.None; return@withLock }
            val f = folder.resolve(fileName(offer.url, offer.version))
            Files.writeBytes(f, bytes)
            fetched = f
            // A newly ready version clears an earlier Later, so the notice shows again.
            later = false
            state = State.Ready(offer.version, offer.notes)
        } catch (e: Exception) {
            // Any exception also returns to None before it is rethrown, so the notice never stays
            // stuck at Fetching.
            state = State.None
            throw e
        }
    }

    /** Start the fetched version and close this one. */
    fun restart() {
        // Nothing happens until a fetch has completed.
        val f = fetched ?: return
        val java = File(System.getProperty("java.home"), "bin/" + if (Files.isWindows) "java.exe" else "java")
        // A jar runs under the same Java as this process, and any other file is started directly;
        // the working folder is the updates folder.
        val command = if (f.name.endsWith(".jar")) listOf(java.path, "-jar", f.path) else listOf(f.path)
        // The current process exits only after the new one has started; a failed start leaves it
        // running.
        runCatching { ProcessBuilder(command).directory(f.parentFile).start() }.onSuccess { exitProcess(0) }
    }

    /** The service's reply {version, notes, url, sha256}; null without a version or url. */
    internal fun offer(j: JsonObject?): Offer? {
        val version = str(j, "version")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val url = str(j, "url")?.takeIf { it.isNotBlank() } ?: return null
        return Offer(version, str(j, "notes") ?: "", url, str(j, "sha256"))
    }

    /** Whether [a] is a later version than [b], number by number: 1.10.0 is after 1.9.9. */
    internal fun newer(a: String, b: String): Boolean {
        // The return false inside map leaves newer itself, so any part that is not a whole number,
        // as in 1.2-beta, makes the answer false.
        val x = a.split('.').map { it.toIntOrNull() ?: return false }
        val y = b.split('.').map { it.toIntOrNull() ?: return false }
        for (i in 0 until maxOf(x.size, y.size)) {
            // Missing parts count as zero: comparing 1.2 with 1.1.47 gives 1 - 1, then 2 - 1 = 1,
            // which is positive, so 1.2 is newer.
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** A fetch is kept only when its SHA-256 is the one offered; an offer without one is refused. */
    internal fun matches(bytes: ByteArray, sha256: String?): Boolean {
        if (sha256 == null) return false
        // The digest is written as lower-case hex and compared ignoring case and surrounding
        // spaces.
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return hex.equals(sha256.trim(), ignoreCase = true)
    }

    /** The file name to keep it under: the url's last part, with only plain characters. */
    internal fun fileName(url: String, version: String): String {
        // Dropping the query and every character outside letters, digits, dot, underscore and
        // hyphen leaves no path separators in the name.
        val last = url.substringBefore('?').substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "")
        // An empty name, or one starting with a dot such as what remains of .., falls back to
        // Vantage- plus the version.
        return last.takeIf { it.isNotEmpty() && !it.startsWith(".") } ?: "Vantage-$version"
    }

    /** The rules above, checked; prints each and returns the number that failed. */
    fun selfTest(): Int {
        var failed = 0
        fun expect(ok: Boolean, what: String) {
            println((if (ok) "PASS  " else "FAIL  ") + what)
            if (!ok) failed++
        }
        expect(newer("1.1.48", "1.1.47"), "1.1.48 is newer than 1.1.47")
        expect(newer("1.10.0", "1.9.9"), "versions compare number by number")
        expect(newer("1.2", "1.1.47"), "a shorter version can be newer")
        expect(!newer("1.1.47", "1.1.47"), "the same version is not newer")
        expect(!newer("1.1.47.0", "1.1.47"), "a trailing zero is the same version")
        expect(!newer("1.1.46", BuildInfo.VERSION), "an older version is not offered")
        expect(!newer("1.2-beta", "1.1.47"), "a version that is not all numbers is not offered")
        expect(offer(Json.parseToJsonElement("""{"version":"1.2.0","notes":"Faster.\nMore.","url":"v1/updates/files/Vantage-1.2.0.jar","sha256":"ab"}""").obj)?.version == "1.2.0", "an offer is read")
        expect(offer(Json.parseToJsonElement("""{"notes":"x","url":"a.jar"}""").obj) == null, "an offer without a version is none")
        expect(offer(Json.parseToJsonElement("""{"version":"1.2.0"}""").obj) == null, "an offer without a url is none")
        val bytes = "Vantage".encodeToByteArray()
        val sum = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        expect(matches(bytes, sum.uppercase()), "a matching SHA-256 is kept")
        // Prefixing 00 and cutting to 64 characters keeps a hex string of the right length but
        // with the digits shifted.
        expect(!matches(bytes, "00$sum".take(64)), "a different SHA-256 is refused")
        expect(!matches(bytes, null), "a fetch with no SHA-256 is refused")
        expect(fileName("https://x/files/Vantage-1.2.0.jar?sig=1", "1.2.0") == "Vantage-1.2.0.jar", "the file keeps the url's name")
        expect(fileName("https://x/files/..", "1.2.0") == "Vantage-1.2.0", "a name that leaves the folder is replaced")
        println(if (failed == 0) "all update checks passed" else "$failed update checks failed")
        return failed
    }
}
