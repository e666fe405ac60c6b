package au.ixterio.vantage.shell

import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.pages.BoxConnectors
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Tells the account site which tools a business has connected on its box, and
 * in what state.
 *
 * Nothing is sent but the tool, whether it is connected, and the account the
 * connector reports. The business's tokens for those tools are not sent.
 *
 * Only reports from the box, and only while signed in.
 */
object ToolReport {

    /**
     * The tools that are reported. A connector not in this list is simply not
     * mentioned.
     */
    private val tools = listOf("stripe")

    /** The account site to report to. VANTAGE_ACCOUNT_SITE overrides it. */
    private val site: String
        get() = (System.getenv("VANTAGE_ACCOUNT_SITE")
            ?: "https://vantage.example/").trimEnd('/') + "/"

    /** What was last reported, so the same state is not sent twice. */
    private val said get() = Files.dir.resolve("tool-report.json")

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val http: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()
    }

    /** Tool to the last state reported, so an unchanged tool is not re-sent. */
    private fun last(): MutableMap<String, String> = runCatching {
        // A missing or unreadable file gives an empty map, so every connected tool is reported
        // again.
        Json.parseToJsonElement(said.readText()).jsonObject
            .mapValues { it.value.jsonPrimitive.content }.toMutableMap()
    }.getOrDefault(mutableMapOf())

    /**
     * Report every tool whose state has changed since the last report.
     *
     * State is stored per tool as one string because that is how it compares:
     * a tool that is still connected on the same account has nothing to say.
     * A tool whose health is still waiting is not reported at all.
     */
    fun sync(services: List<BoxConnectors.Service>) {
        if (!BoxConnectors.onBox || DigiAccount.session == null) return
        val seen = last()
        var changed = false
        val out = tools.mapNotNull { kind ->
            val svc = services.firstOrNull { it.kind == kind }
            val status = when {
                // A connected service with no health is treated as "ok".
                svc != null && svc.connected -> when (svc.health ?: "ok") {
                    "sign-in" -> "expired"
                    "waiting" -> return@mapNotNull null  // not known yet
                    else -> "connected"
                }
                // Off or never on. Only say so if it had been on before.
                seen[kind]?.startsWith("removed") != false -> return@mapNotNull null
                else -> "removed"
            }
            // A removed tool carries no account, so its key is always "removed|".
            val account = if (status == "removed") null else svc?.account
            // One string per tool, e.g. "connected|acct_1" or "removed|"; a change to either the
            // status or the account makes it differ.
            val key = "$status|${account ?: ""}"
            if (seen[kind] == key) return@mapNotNull null
            changed = true
            Triple(kind, status, account) to key
        }
        if (!changed) return
        scope.launch {
            for ((payload, key) in out) {
                val (kind, status, account) = payload
                if (send(kind, status, account)) {
                    // Re-reads the file before each write so entries saved by other sends are
                    // kept. Nothing is saved after a failed send, so the next sync sends it again.
                    val now = last()
                    now[kind] = key
                    runCatching {
                        said.writeText(JsonObject(now.mapValues { JsonPrimitive(it.value) }).toString())
                    }
                }
            }
        }
    }

    private suspend fun send(
        kind: String, status: String, account: String?
    ): Boolean {
        // Without an access token nothing is sent and nothing is recorded.
        val token = runCatching { DigiAccount.accessToken() }.getOrNull() ?: return false
        val body = buildJsonObject {
            put("tool", kind)
            put("status", status)
            // A blank account is left out; a long one is cut to 120 characters.
            if (!account.isNullOrBlank()) put("account", account.take(120))
        }.toString()
        return withContext(Dispatchers.IO) {
            runCatching {
                val req = HttpRequest.newBuilder(URI(site + "v1/connections"))
                    .timeout(Duration.ofSeconds(20))
                    .header("Authorization", "Bearer $token")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build()
                // Only exactly 200 counts as sent. Any other status or an exception returns false.
                http.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200
            }.getOrDefault(false)
        }
    }

    /**
     * Report once the app has opened and had a moment to settle: twenty
     * seconds after opening, if still signed in.
     */
    fun onOpening() {
        scope.launch {
            delay(20_000)
            if (DigiAccount.session == null) return@launch
            val overview = withContext(Dispatchers.Main) {
                if (BoxConnectors.target == null) BoxConnectors.target = Nav.business
                BoxConnectors.target?.let { BoxConnectors.overview() }
            }
            (overview as? BoxConnectors.Answer.Got)?.let { s ->
                withContext(Dispatchers.Main) { sync(s.value.services) }
            }
        }
    }
}
