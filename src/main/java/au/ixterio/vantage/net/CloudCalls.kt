package au.ixterio.vantage.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.pages.spoken
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.util.concurrent.CancellationException

// ============================================================================
//  CloudCalls.kt — the office's calls, from the shared ledger
// ----------------------------------------------------------------------------
//  One store per business, fed by the change feed since a saved cursor.
//  Records older than the copy we hold are dropped, and the business is
//  named on every read.
// ============================================================================

class CloudCalls private constructor(val business: String) {

    val calls = mutableStateMapOf<String, CloudCall>()
    var loaded by mutableStateOf(false)
        private set
    /** Set when a pull failed. Cleared on the next good pull. */
    var problem by mutableStateOf<String?>(null)

    /** Newest edit we hold, per record: the freshness gate that stops an
     *  older copy of a call overwriting a newer one. */
    private val stamps = LinkedHashMap<String, String>()
    private var cursor = "0"

    /** This office's customers and numbers — used to show *who* rang. Read
     *  once. */
    private val names = LinkedHashMap<String, String>()
    private var namesLoaded = false

    suspend fun run() {
        while (true) {
            pull()
            delay(3500)
        }
    }

    private var pulling = false

    suspend fun pull() {
        // A pull already under way makes this call return at once, so the loop and a manual pull
        // never page the feed together.
        if (pulling) return
        pulling = true
        try {
            if (!namesLoaded) loadNames()
            var q = "kind=call&since=${URLEncoder.encode(cursor, "UTF-8")}"
            var more = true
            var rounds = 0
            // At most 20 pages per pull. The saved cursor lets the next pull carry on from where
            // this one stopped.
            while (more && rounds < 20) {
                rounds++
                val j = Cloud.send("GET", "v1/records?$q", null, business)
                j.list("records").forEach { r ->
                    val id = Cloud.flex(r, "id") ?: return@forEach
                    // Records that carry no kind are treated as calls.
                    if (r.str("kind") != null && r.str("kind") != "call") return@forEach
                    if (r.bool("removed") == true) {
                        // The stamp goes too, so the call is taken again if it reappears with any
                        // stamp.
                        calls.remove(id); stamps.remove(id); return@forEach
                    }
                    val stamp = Cloud.flex(r, "updated_at")
                    val seen = stamps[id]
                    // Timestamps compare as strings, so only an older stamp is dropped. An equal
                    // stamp, or a missing stamp on either side, lets the record through.
                    if (seen != null && stamp != null &&
                        stamp < seen) return@forEach
                    val data = r.o("data") ?: return@forEach
                    calls[id] = CloudCall.read(data, id)
                    if (stamp != null) stamps[id] = stamp
                }
                // With no cursor in the answer, the old one stays and the next page repeats.
                Cloud.flex(j, "cursor")?.let { cursor = it }
                more = j.bool("more") ?: false
                if (more) q = "kind=call&since=${URLEncoder.encode(cursor, "UTF-8")}"
            }
            // Cleared only when every page came back without throwing.
            problem = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            problem = Cloud.words(e)
        } finally {
            pulling = false
            // Set even after a failure, so the screen stops waiting for a first load.
            loaded = true
        }
    }

    private suspend fun loadNames() {
        // Set before fetching, so a failed load is not retried and the lookup keeps what arrived.
        namesLoaded = true
        if (Cloud.sample) {
            CloudSample.clients.forEach { (n, name) -> names[key(n)] = name }
            return
        }
        var q = "kind=customer&since=0"
        var more = true
        var rounds = 0
        while (more && rounds < 10) {
            rounds++
            val j = runCatching { Cloud.send("GET", "v1/records?$q", null, business) }
                .getOrNull() ?: return
            j.list("records").forEach { r ->
                if (r.bool("removed") == true) return@forEach
                val data = r.o("data") ?: return@forEach
                val nm = data.str("name")?.trim()?.ifEmpty { null } ?: return@forEach
                listOf("phone", "mobile").forEach { k ->
                    val n = data.str(k) ?: return@forEach
                    // For example, "0412 345 678" becomes "+61412345678" (12 characters), while
                    // short service numbers stay out of the lookup.
                    if (key(n).length >= 11) names[key(n)] = nm
                }
            }
            // With no cursor, the previous since value is reused.
            q = "kind=customer&since=${Cloud.flex(j, "cursor") ?: q.substringAfter("since=")}"
            more = j.bool("more") ?: false
        }
    }

    /** Who rang: the customer's name if we know the number, elsewise the
     *  spoken form of the number itself. */
    fun name(number: String?): String? = number?.let { names[key(it)] }
    fun who(c: CloudCall): String = name(c.from) ?: c.from?.let { spoken(it) } ?: "Private number"

    /** The recording's bytes, or `null` when there is none or it couldn't
     *  be fetched. Throws [OnItsWay] when the cloud answers 404 or
     *  `no_recording`: the recording isn't there yet. */
    suspend fun recordingBytes(id: String): ByteArray? {
        if (Cloud.sample) return null
        val url = try {
            Cloud.send("GET", "v1/calls/$id/recording", null, business)
                .str("url")
        } catch (f: Cloud.Failure) {
            // Only a 404 or no_recording throws. Any other failure means no recording.
            if (f.status == 404 || f.code == "no_recording") throw OnItsWay()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { null } ?: return null
        return runCatching {
            val (code, bytes) = Http.send("GET", url, emptyMap(), null, 60)
            if (code in 200..299) bytes else null
        }.getOrNull()
    }

    class OnItsWay : Exception("Recording on its way")

    /** Mark a call handled or not. Returns an error message, or `null` on
     *  success. */
    suspend fun setHandled(id: String, yes: Boolean): String? = try {
        Cloud.send("POST", "v1/calls/$id/handled",
            buildJsonObject { put("handled", yes) }, business)
        /**
         * The local copy changes only after the POST succeeds.
         */
        calls[id]?.let { calls[id] = it.copy(handled = yes) }
        null
    } catch (e: Exception) { Cloud.words(e) }

    val live: List<CloudCall> get() =
        calls.values.filter { it.live }.sortedByDescending { it.at }
    val ended: List<CloudCall> get() =
        calls.values.filter { !it.live }.sortedByDescending { it.at }

    companion object {
        private val stores = LinkedHashMap<String, CloudCalls>()
        /**
         * One store per cloud id, kept for the life of the process.
         */
        fun of(b: Business) = stores.getOrPut(b.cloudId) { CloudCalls(b.cloudId) }

        /** Match on the digits only, normalised to the +61 form. */
        fun key(n: String): String {
            val d = n.filter { it.isDigit() }
            // "61 2 9876 5432" becomes "+61298765432", "(02) 9876 5432" becomes "+61298765432",
            // and no digits gives "".
            return when {
                d.startsWith("61") -> "+$d"
                d.startsWith("0") -> "+61${d.drop(1)}"
                d.isEmpty() -> ""
                else -> "+$d"
            }
        }
    }
}
