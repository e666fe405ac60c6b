package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.getObj
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Card providers read through the box: Airwallex and Revolut Business. A box that reads
 * more than one provider answers "connectors/together/cards"; one that answers 404 there
 * is asked the older way.
 */
object AirwallexCards {

    val sample: Boolean get() = env("VANTAGE_CARDS_SAMPLE") == "1" || StripePage.sample
    fun env(k: String): String? = System.getenv(k)

    /** Which of the two the box can read. Airwallex first, Revolut after. */
    val kinds = listOf("airwallex", "revolutcards")

    /** The provider being shown; VANTAGE_CARDS_PROVIDER picks the first one. */
    private val kindState = mutableStateOf(env("VANTAGE_CARDS_PROVIDER") ?: "airwallex")
    var kind: String
        get() = kindState.value
        set(v) { kindState.value = v }

    /** Every provider the business has connected, as the box answered. */
    private val connectedState = mutableStateOf<List<String>>(emptyList())
    var connected: List<String>
        get() = connectedState.value
        set(v) { connectedState.value = v }

    fun use(k: String) { kind = k }

    /** The name of the provider being shown. */
    val name: String get() = nameOf(kind)

    /**
     * Anything but "revolutcards", null included, is named Airwallex.
     */
    fun nameOf(k: String?): String =
        if (k == "revolutcards") "Revolut Business" else "Airwallex"

    fun logoOf(k: String): String =
        if (k == "revolutcards") "revolut" else "airwallex"

    val revolut: Boolean get() = kind == "revolutcards"

    /** Where the user finds the provider's API key. */
    fun keyPlaceOf(k: String?): String =
        if (k == "revolutcards") "Revolut's API Console" else "Airwallex, under Developer, API keys"

    val keyPlace: String get() = keyPlaceOf(kind)

    /**
     * The page cut down to one provider. Balances and holders that carry no source are
     * Airwallex's. Without a provider the page is given back whole.
     */
    fun only(all: Page, k: String?): Page {
        if (k == null) return all
        val src = all.sources.firstOrNull { it.kind == k }
        return all.copy(
            cards = all.cards.filter { it.src == k },
            spend = all.spend.filter { it.src == k },
            balances = all.balances.filter { (it.source ?: "airwallex") == k },
            holders = all.holders.filter { (it.source ?: "airwallex") == k },
            waiting = src?.waiting ?: all.waiting,
            mode = src?.mode ?: all.mode,
        )
    }

    private suspend fun call(method: String, path: String, body: JsonElement? = null): Pair<Int, ByteArray>? {
        val b = BoxConnectors.target ?: return null
        // A target that is not a box needs AgentsApi ready; a null here becomes the noBox message.
        if (!b.isBox && !AgentsApi.ready) return null
        // The business id is always appended; with "?fresh=1" already present it joins with "&",
        // giving "connectors/together/cards?fresh=1&business=<id>".
        return Route.send(method, "$path${if ("?" in path) "&" else "?"}business=${b.id}", body)
    }

    private fun json(b: ByteArray): JsonObject? =
        try { Json.parseToJsonElement(String(b)).getObj() } catch (_: Throwable) { null }

    private val noBox
        get() = if (BoxConnectors.onBox) "This device is not connected to a box."
                else "There's no key for ${BoxConnectors.target?.name ?: "IxteRio"}'s server on this computer."

    /**
     * The cards page of every connected provider. With sample data on, the sample page is
     * given instead.
     */
    suspend fun load(fresh: Boolean): Load {
        if (sample) {
            if (env("VANTAGE_CARDS_LOADING") == "1") kotlinx.coroutines.delay(60_000)
            val p = Sample.page
            // Sample mode still fills connected, so the provider switch has entries.
            connectedState.value = p.sources.map { it.kind }
            return if (env("VANTAGE_CARDS_SCREEN") == "connect") Load.NotConnected else Load.Got(p)
        }
        return try {
            // The box that answers across the providers is asked first; an older one
            // answers 404 and is asked the older way.
            val together = call("GET", "connectors/together/cards${if (fresh) "?fresh=1" else ""}")
                ?: return Load.Failed(noBox)
            when (together.first) {
                200 -> {
                    // An unparsable body and a parse that throws both end in the same update
                    // message.
                    val p = try { json(together.second)?.let { parse(it) } }
                            catch (_: Throwable) { null }
                        ?: return Load.Failed("The server answered in a way this copy of the app doesn't read yet. Update the app, then try again.")
                    connectedState.value = p.sources.map { it.kind }
                    // Even a 200 with no sources counts as nothing connected.
                    if (connected.isEmpty()) return Load.NotConnected
                    // A provider picked by VANTAGE_CARDS_PROVIDER or earlier is kept only while it
                    // is still connected; otherwise the first connected one is shown.
                    if (kind !in connected) use(connected.first())
                    Load.Got(p)
                }
                // loadEach runs inside the try, so its exceptions also become the unreachable
                // message.
                404 -> loadEach(fresh)
                409 -> Load.NotConnected
                else -> Load.Failed(words(together.second))
            }
        } catch (_: Exception) {
            Load.Failed(unreachable("Check it's online, then try again."))
        }
    }
}
