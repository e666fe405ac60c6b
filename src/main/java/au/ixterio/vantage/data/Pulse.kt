/*
 * Fetches a business's snapshot from the Pulse service, holds it as Compose state and alerts when
 * monitored servers stop answering. watch switches the business being followed, clears every field
 * and launches load, while start reruns load on a timer. load issues six GET requests in parallel
 * and writes their results only if no later load or watch has overtaken it, tracked by a
 * generation counter and the watched id. A separate systems call then refreshes services and
 * compares failing hosts with the previous scan, so only newly failing hosts raise a notification.
 */
package au.ixterio.vantage.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** Pulse's latest snapshot, held as Compose state, for the business being watched. */
object Pulse {
    /**
     * Each field stays null until a load for the watched business succeeds, and watch resets them
     * all together.
     */
    var today by mutableStateOf<PulseToday?>(null)
    var money by mutableStateOf<PulseMoney?>(null)
    var stats by mutableStateOf<PulseStats?>(null)
    var progress by mutableStateOf<PulseProgress?>(null)
    var clients by mutableStateOf<List<PulseClient>?>(null)
    var services by mutableStateOf<List<Service>?>(null)
    var state by mutableStateOf<List<StateProject>?>(null)
    var trouble by mutableStateOf<String?>(null)
    var loadedAt by mutableStateOf<Long?>(null)
    var belongsTo by mutableStateOf<String?>(null)
        private set

    /** Servers already found down — so the alert fires once, not every scan. */
    private var quiet: Set<String>? = null

    /** The snapshot scoped to one business: Pulse may be slow to re-point, never wrong about it. */
    class Scoped(
        val today: PulseToday?,
        val money: PulseMoney?,
        val stats: PulseStats?,
        val progress: PulseProgress?,
        val clients: List<PulseClient>?,
        val services: List<Service>?,
        val state: List<StateProject>? = null,
    )

    /**
     * Returns an all-null snapshot whenever the held data belongs to another business, for example
     * right after watch and before its load completes.
     */
    fun scoped(b: Business): Scoped {
        if (belongsTo != b.id) return Scoped(null, null, null, null, null, null)
        /**
         * Clients with no business recorded count as "ixterio".
         */
        return Scoped(today, money, stats, progress,
            clients?.filter { (it.business ?: "ixterio") == b.id }, services,
            state)
    }

    /** A Pulse call — it wants the person named on whatever it records. */
    suspend fun post(path: String, body: JsonObject = buildJsonObject {}) =
        Http.json(
            "POST",
            Http.join(Addresses.pulse, path),
            mapOf("X-Pulse-Actor" to "Kim (Vantage)"),
            body
        )

    /** One record, fetched fresh. */
    suspend fun getOne(path: String): JsonObject? {
        // Goes through the private get with its 15-second timeout and, unlike post and patch,
        // sends no extra header.
        return get(path)
    }

    /** A partial update. */
    suspend fun patch(path: String, body: JsonObject) =
        Http.json(
            "PATCH",
            Http.join(Addresses.pulse, path),
            mapOf("X-Pulse-Actor" to "Kim (Vantage)"),
            body
        )

    /**
     * Used as the id when no business is watched; watch and load both compare against it.
     */
    private var watching = "lobby"

    /**
     * Bumped at the start of every load; a load whose captured value no longer matches has been
     * overtaken and discards its answers.
     */
    private var generation = 0

    /**
     * The supervisor scope keeps one failed request from cancelling its siblings; the failure
     * still surfaces at await and is caught below.
     */
    suspend fun load() = kotlinx.coroutines.supervisorScope coroutineScope@{
        // A snapshot is only ever the business it was asked for — and the answer shown is only
        // the one still wanted, so switching location mid-refresh can cost nothing but a reload.
        generation += 1
        val gen = generation
        val owner = watching
        // Example: load A captures gen 3 and owner "x", then watch to "y" starts load B with gen
        // 4; when A finishes, current() is false and A writes nothing.
        fun current() = gen == generation && watching == owner
        try {
            val t = async { get("api/today") }
            val mo = async { get("api/money") }
            val s = async { get("api/stats?days=14") }
            val p = async { get("api/progress") }
            val cl = async { get("api/clients") }
            val st = async { get("api/state") }
            // If any await throws, the whole batch is dropped, no field is updated and trouble is
            // set instead.
            val got = listOf(t.await(), mo.await(), s.await(), p.await(), cl.await(), st.await())
            if (!current()) return@coroutineScope
            today = got[0].today()
            money = got[1].money()
            stats = got[2].stats()
            progress = got[3].progress()
            clients = got[4].list("clients").map {
                PulseClient(
                    it.int_("id") ?: 0, it.str("name"), it.str("company"),
                    it.str("status"), it.str("business")
                )
            }
            // A project or task counts as archived when archived_at holds a number.
            state = got[5].list("projects").map { pj ->
                StateProject(
                    pj.int_("id") ?: 0, pj.str("name") ?: "",
                    pj.dbl("archived_at") != null, pj.str("momentum"),
                    pj.dbl("elapsed_ms"), pj.dbl("ms_recent"),
                    pj.dbl("last_shipped"),
                    pj.list("tasks").map { t ->
                        StateTask(
                            t.int_("id") ?: 0, t.str("title") ?: "", t.str("status"),
                            t.dbl("elapsed_ms"), t.int_("checked"), t.int_("total"),
                            t.dbl("archived_at") != null
                        )
                    })
            }
            // belongsTo is set only after every field is written, so scoped exposes the data only
            // once it is complete for owner.
            belongsTo = owner
            trouble = null
            loadedAt = System.currentTimeMillis()
        } catch (e: Exception) {
            if (!current()) return@coroutineScope
            // Fields keep their previous values and loadedAt is left unchanged.
            trouble = "Cannot reach Pulse: ${e.message ?: "no answer"}"
        }
        // Runs even when the main batch failed; a failure here silently leaves services as they
        // were.
        runCatching { get("api/systems") }.getOrNull()?.let { j ->
            if (!current()) return@coroutineScope
            val all = j.list("services").map {
                Service(
                    it.str("host") ?: "", it.str("label"), it.str("state"),
                    it.str("url"), it.dbl("ms"), it.bool("external")
                )
            }
            services = all
            val now = all.filter { it.failing }.map { it.host }.toSet()
            // quiet is null on the first scan, so hosts already down at startup raise no alert.
            // Example: previous {a}, now {a, b} notifies b only.
            if (quiet != null && AppSettings.notifyDown) {
                for (host in now - quiet!!)
                    Notify.say("Stopped answering", host)
            }
            // Updated even when notifications are off, so turning them on later does not alert for
            // old failures.
            quiet = now
        }
    }

    private suspend fun get(path: String): JsonObject? =
        Http.json(
            "GET",
            Http.join(Addresses.pulse, path),
            timeoutSec = 15
        ).obj

    /**
     * With the same id but no completed load, belongsTo is still null, so the reset and reload
     * happen again.
     */
    fun watch(b: Business?, scope: CoroutineScope) {
        val id = b?.id ?: "lobby"
        // Same place, already loaded, is a change of nothing.
        if (id == watching && belongsTo == id) return
        watching = id
        today = null; money = null; stats = null; progress = null; clients = null; services = null; state = null
        belongsTo = null
        scope.launch { load() }
    }

    fun start(scope: CoroutineScope): Job = scope.launch {
        while (isActive) {
            // The wait is at least 15 seconds: pulseRefresh 5 gives 15000 ms and 60 gives 60000
            // ms. The first refresh comes only after one full interval.
            delay(maxOf(15, AppSettings.pulseRefresh) * 1000L)
            load()
        }
    }
}
