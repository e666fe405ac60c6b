package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.data.OwingRow
import kotlinx.coroutines.Dispatchers
import java.net.URLEncoder
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The quote workshop's live state: the scope the operator has chosen and the
// last quote the evaluator returned. All numbers come from the server.
object QuoteStore {
    var groups by mutableStateOf<List<JsonObject>>(emptyList())
    var quote by mutableStateOf<JsonObject?>(null)
    var trouble by mutableStateOf<String?>(null)

    val picked = mutableStateListOf("front-desk")
    val hardware = mutableStateListOf<String>()
    val manualCare = mutableStateMapOf<String, Boolean>()
    val prices = mutableStateMapOf<String, Double>()
    val costs = mutableStateMapOf<String, Double>()
    val collapsed = mutableStateListOf<String>()
    var staffCount by mutableStateOf(1)
    var stages by mutableStateOf(2)
    var goLive by mutableStateOf(LocalDate.now().plusWeeks(2))
    private var defaultStages = 2

    private var started = false
    private var pricing: Job? = null

    private fun headers() = mapOf("X-Pulse-Actor" to "Alex Sample (Vantage)")

    // Load the business defaults and the process catalogue, price the starting
    // build and load the clients. Runs only on the first call.
    suspend fun start() {
        if (started) return
        // This is set before the first suspension, so a second call made while loading also
        // returns at once. It is never reset, so a failed load is not retried here.
        started = true
        // The defaults from the business settings; a failed fetch is ignored.
        runCatching {
            o(getObj(AgentsApi.get("business-settings?business=ixterio")), "settings")
        }.getOrNull()?.let { settings ->
            int_(settings, "defaultStages")?.let {
                stages = it
                defaultStages = it
            }
            int_(settings, "goLiveWeeks")?.let { goLive = LocalDate.now().plusWeeks(it.toLong()) }
        }
        runCatching {
            groups = list(getObj(Http.json("GET", Http.join(Addresses.evaluator, "model.json"))), "groups")
        }.onFailure { note(it) }
        price()
        // The client register; failures are ignored.
        runCatching {
            clients = list(getObj(Http.json("GET", Http.join(Addresses.evaluator, "api/clients"), headers())), "clients")
        }
    }

    fun applyDefaults(newStages: Int?, weeks: Int?) {
        if (newStages != null) {
            // Only a stages value the operator has not changed follows the new default. With
            // default 2 and stages 2, a new default of 3 moves stages to 3; if the operator chose
            // 4, it stays 4, but clear() will now reset to 3.
            if (stages == defaultStages) stages = newStages
            defaultStages = newStages
        }
        if (weeks != null) goLive = LocalDate.now().plusWeeks(weeks.toLong())
    }

    // The saved clients from the evaluator.
    var clients by mutableStateOf<List<JsonObject>>(emptyList())

    var client by mutableStateOf<JsonObject?>(null)

    // What is typed in the client field; a picked client's name replaces it.
    var clientName by mutableStateOf("")

    // Set when the client was taken from an open invoice, which sending then marks paid.
    var invoiceClient by mutableStateOf(false)

    // The quote's own reference, and the payment schedule picked for it (null: as invoiced).
    @set:JvmName("putReference")
    var reference by mutableStateOf("")
    @set:JvmName("putSchedule")
    var schedule by mutableStateOf<JsonObject?>(null)

    // The schedules the evaluator offers for this quote, after "as invoiced".
    val schedules: List<JsonObject?> get() = listOf(null) + quote.list("schedules")

    // The split of the picked schedule, shown under the payment row.
    val split: JsonObject? get() = schedule

    private var searching: Job? = null

    fun setName(name: String) {
        // A typed name is a new client until one is picked again.
        clientName = name
        client = null
        invoiceClient = false
    }

    fun setReference(r: String) { reference = r }

    fun setSchedule(s: JsonObject?) { schedule = s }

    fun pickClient(c: JsonObject) {
        client = c
        clientName = c.str("name") ?: ""
        invoiceClient = false
        clients = emptyList()
    }

    // Takes the client of an open invoice; sending the quote then settles that invoice.
    fun pickInvoice(row: OwingRow) {
        client = buildJsonObject { put("name", row.who); put("invoice", row.id) }
        clientName = row.who
        invoiceClient = true
    }

    // Looks the typed name up in the client register after a short pause, cancelling any search
    // still waiting.
    fun scheduleClientSearch(term: String) {
        searching?.cancel()
        searching = CoroutineScope(Dispatchers.Main).launch {
            delay(250)
            runCatching {
                val url = Http.join(Addresses.evaluator, "api/clients?q=" + URLEncoder.encode(term, Charsets.UTF_8))
                val all = Http.json("GET", url, headers()).obj.list("clients")
                val t = term.trim().lowercase()
                clients = all.filter { c ->
                    listOf("name", "company", "email", "phone").any { c.str(it)?.lowercase()?.contains(t) == true }
                }
            }
        }
    }

    private fun note(e: Throwable) {
        // A server error shows its own message; any other failure shows the fixed connection hint.
        trouble = if (e is HttpError) e.message else "Cannot reach evaluator.example. Check it is on and that Tailscale is running."
    }

    // Re-price the current scope on the server.
    suspend fun price() {
        val ask = buildJsonObject {
            // Picked items and hardware go as name-to-true objects, so a duplicate in either list
            // becomes one key.
            put("picked", buildJsonObject { picked.forEach { put(it, true) } })
            put("qty", buildJsonObject { put("staff", staffCount) })
            put("hw", buildJsonObject { hardware.forEach { put(it, true) } })
            put("manual", buildJsonObject { manualCare.forEach { put(it.key, it.value) } })
            put("prices", buildJsonObject { prices.forEach { put(it.key, it.value) } })
            put("costs", buildJsonObject { costs.forEach { put(it.key, it.value) } })
            put("stages", stages)
            put("depositPct", 0.5)
        }
        runCatching {
            quote = getObj(Http.json("POST", Http.join(Addresses.evaluator, "api/quote"), headers(), ask))
            // A successful quote also wipes any earlier error, including a catalogue load failure.
            trouble = null
        }.onFailure { note(it) }
    }

    // Re-price after a short delay, cancelling any pending run.
    fun reprice(scope: CoroutineScope) {
        pricing?.cancel()
        // Each call cancels the last one, so a burst of edits less than 60 ms apart ends in a
        // single pricing request for the final scope.
        pricing = scope.launch { delay(60); price() }
    }

    fun clear(scope: CoroutineScope) {
        picked.clear(); hardware.clear(); manualCare.clear()
        prices.clear(); costs.clear(); staffCount = 1
        // This resets to the server default, not to 2. The go-live date and the chosen client are
        // kept.
        stages = defaultStages
        reprice(scope)
    }
}
