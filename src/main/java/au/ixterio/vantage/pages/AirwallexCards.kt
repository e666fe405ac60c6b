package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.getObj
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.dbl
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID
import au.ixterio.vantage.net.strings
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull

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



    /** The outcome of a call: its value, or a message saying what went wrong. */
    sealed class Answer<out T> {
        class Ok<out T>(val value: T) : Answer<T>()
        class No(val message: String) : Answer<Nothing>()
    }

    /**
     * The money from every connected source at once. Walks the money connectors the box has
     * connected, parses each one's cards, balances, holders and spend, and merges the lists;
     * [fresh] asks the box for a fresh read. A source that fails is listed as unreadable and
     * never blanks the others.
     */
    private suspend fun loadEach(fresh: Boolean): Load {
        val answer = runCatching { BoxConnectors.overview() }.getOrNull()
        if (answer !is BoxConnectors.Answer.Got)
            return Load.Failed(unreachable("Check it's online, then try again."))
        // Only the money connectors this box has connected are asked.
        connected = kinds.filter { k -> answer.value.services.any { it.kind == k && it.connected } }
        if (connected.isEmpty()) return Load.NotConnected

        val cards = mutableListOf<Card>()
        val spend = mutableListOf<Spend>()
        val balances = mutableListOf<Bal>()
        val holders = mutableListOf<Holder>()
        val sources = mutableListOf<Src>()
        for (k in connected) {
            // A thrown call, a non-200 status, a null JSON body (the `!!` throws inside
            // `runCatching`) or a parse error all come out as null here, so each marks only this
            // source unreadable.
            val p = runCatching { call("GET", "connectors/$k/money" + if (fresh) "?fresh=1" else "") }.getOrNull()
                ?.takeIf { it.first == 200 }
                ?.let { runCatching { parse(json(it.second)!!) }.getOrNull() }
            if (p == null) {
                sources += Src(k, nameOf(k), false, "unreadable")
                continue
            }
            // Each item is stamped with the connector it came from, so later calls such as `spend`
            // can reach the right source.
            cards += p.cards.map { it.copy(source = k) }
            spend += p.spend.map { it.copy(source = k) }
            balances += p.balances.map { it.copy(source = k) }
            holders += p.holders.map { it.copy(source = k) }
            sources += Src(k, nameOf(k), true, null, p.mode, p.waiting, listOf("newcard"))
        }

        // Keep the shown source one that is actually connected.
        if (kind !in connected) use(connected.first())
        // Spend is sorted after merging, so the newest entries lead across all sources.
        return Load.Got(Page(cards, balances, spend.sortedByDescending { it.at }, holders, emptyList(), null, sources, connected.first()))
    }

    /**
     * One card's spend, asked of the source it belongs to. With sample data on, the sample
     * spend for that card is returned instead.
     */
    suspend fun spend(card: String, src: String): List<Spend> {
        if (sample) return Sample.spend.filter { it.card == card }
        val c = runCatching { call("GET", "connectors/$src/money/spend/$card") }.getOrNull() ?: return emptyList()
        if (c.first != 200) return emptyList()
        // A failed call, non-200 status or bad body all give an empty list, the same as a card
        // with no spend.
        return runCatching { list(json(c.second), "spend").map { parseSpend(it).copy(source = src) } }.getOrDefault(emptyList())
    }




    /** Branded cards matching [q]; null when the request fails. */
    suspend fun merchants(q: String, src: String): List<Brand>? {
        if (sample) { delay(200); return Sample.find(q) }
        // Percent-encode every byte that is not an ASCII letter or digit.
        val words = q.toByteArray(Charsets.UTF_8).joinToString("") { b ->
            val c = b.toInt() and 0xff
            // Letters and digits pass through, and any other byte, including each UTF-8 byte of a
            // non-ASCII character, becomes %XX. For example, "café 1" becomes "caf%C3%A9%201".
            if (c in 48..57 || c in 65..90 || c in 97..122) c.toChar().toString()
            else String.format(Locale.ROOT, "%%%02X", c)
        }
        val (code, body) = runCatching { call("GET", "connectors/$src/money/merchants?q=" + words) }.getOrNull() ?: return null
        if (code != 200) return null
        val root = json(body) ?: return null
        return root.list("merchants").mapNotNull { parseBrand(it) }
    }

    /** Control state for one card. Null on failure. */
    suspend fun controls(card: String, src: String): Controls? {
        if (sample) { delay(250); return Sample.controls(card) }
        val (code, body) = runCatching { call("GET", "connectors/$src/money/controls/$card") }.getOrNull() ?: return null
        if (code != 200) return null
        // runCatching also turns an unparsable body into null, since json then gives null and !!
        // throws.
        return runCatching { parseControls(json(body)!!) }.getOrNull()
    }

    /** Merchants matching [q] in the [src] book, or why they could not be had. */
    suspend fun searchMerchants(q: String, src: String): Answer<List<Brand>> =
        // A search cancelled by the next keystroke ends here, and is not said as a failure.
        merchants(q, src).also { currentCoroutineContext().ensureActive() }?.let { Answer.Ok(it) }
            ?: Answer.No("${nameOf(src)} didn't answer the merchant search. Try again in a moment.")

    /** A card's controls, or why they could not be had. */
    suspend fun readControls(card: String, src: String): Answer<Controls> =
        controls(card, src)?.let { Answer.Ok(it) }
            ?: Answer.No("${nameOf(src)} didn't give this card's controls. Try again in a moment.")

    /** Freezes one card. */
    suspend fun freeze(card: String, src: String): Answer<Done> = act("freeze", mapOf("card" to card), src)

    /**
     * Saves a card's edit in the steps the tools take: name, purpose, controls, then the cap.
     * Stops at the first step refused; a step's warning stands on the answer.
     */
    suspend fun save(card: String, src: String, name: String, purpose: String?, controls: JsonObject?, cap: Map<String, String>?): Answer<Done> {
        var last: Answer<Done> = act("rename", mapOf("card" to card, "name" to name), src)
        if (last is Answer.No) return last
        if (purpose != null) {
            last = act("purpose", mapOf("card" to card, "purpose" to purpose), src)
            if (last is Answer.No) return last
        }
        if (controls != null && controls.isNotEmpty()) {
            last = act("controls", mapOf("card" to card), src, mapOf("controls" to controls))
            if (last is Answer.No) return last
        }
        if (cap != null) last = act("limit", cap, src)
        return last
    }

    /** Rate for q=FROM:TO: 1 FROM in TO. Null on failure or when the rate is not positive. */
    suspend fun rate(from: String, to: String): Double? {
        // When both currencies are the same, this returns 1.0 without a request, even in sample
        // mode.
        if (from == to) return 1.0
        if (sample) { delay(150); return Sample.rate(from, to) }
        val (code, body) = runCatching { call("GET", "connectors/airwallex/money/rate?q=$from:$to") }.getOrNull() ?: return null
        if (code != 200) return null
        return json(body).dbl("rate")?.takeIf { it > 0.0 }
    }



    // ── Types ───────────────────────────────────────────────────────────────

    /** A spend's amount in the currency it was first made in. */
    class Orig(val amount: Double, val currency: String)


    // ── Actions ─────────────────────────────────────────────────────────────

    /**
    *  Runs the card action `name` on the connector `src` through the server.
    *  A fresh `key` is added to `ask` when it has none; `parts` go into the
    *  body as they are.
    **/
    suspend fun act(
        name: String,
        ask: Map < String,
        String >,
        src: String,
        parts: Map < String,
        JsonElement > = emptyMap()
    ): Answer<Done> {
        // A key the caller already passed is kept as is, so repeating a call with the same map
        // sends the same key; without one, every call gets a new random UUID.
        val all = if (ask["key"] != null) ask else ask + ("key" to UUID.randomUUID().toString())
        if (sample) {
            delay(550)
            // Sample mode sees the connector as a "source" entry, while the server path carries it
            // in the URL instead.
            return Answer.Ok(Sample.apply(name, all + ("source" to src), parts))
        }
        return try {
            val body = buildMap {
                all.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
                // Parts go in after the string fields, so a part named like a field in `ask`,
                // including "key", replaces it.
                putAll(parts)
            }
            val (code, data) = call("POST", "connectors/$src/act/$name", JsonObject(body))
                ?: return Answer.No(noBox)
            val o = json(data)
            // A 200 whose body isn't a JSON object still counts as a failure and is put into
            // words.
            if (code == 200 && o != null) Answer.Ok(
                Done(
                    o.str("done"),
                    o.str("id"),
                    o.str("note"),
                    o.dbl("amount"),
                    o.str("problem"),
                ),
            )
            else Answer.No(words(data, src))
        } catch (e: Exception) {
            // Any exception while calling or reading the reply ends here with the same sentence,
            // whatever failed.
            Answer.No(unreachable("Nothing was changed."))
        }
    }

    // ── Card details ────────────────────────────────────────────────────────

    /**
     * Fetch the card's full number, CVV, expiry, name and address from the
     * connector `src`. */
    suspend fun details(card: String, src: String): Answer<Details> {
        if (sample) {
            delay(300)
            val c = Sample.cards.firstOrNull { it.id == card }
            // An unknown card or holder still gives sample details: the first holder, and "0000"
            // for the last four digits.
            val holder = Sample.holders.firstOrNull { it.id == c?.holder } ?: Sample.holders.firstOrNull()
            val last = c?.last4 ?: "0000"
            return Answer.Ok(
                Details(
                    "400000123456$last",
                    "417",
                    12,
                    2029,
                    (holder?.name ?: "Cardholder").uppercase(),
                    "1 Example St, Melbourne VIC 3000, AU",
                ),
            )
        }
        return try {
            val (code, data) = call("GET", "connectors/$src/money/details/$card")
                ?: return Answer.No(noBox)
            val o = json(data)
            when {
                // Only the number is required; CVV, expiry, name and address may come back null.
                code == 200 && o.str("number") != null -> Answer.Ok(
                    Details(
                        o.str("number"), o.str("cvv"),
                        o.int_("expMonth"), o.int_("expYear"),
                        o.str("name"), o.str("address"),
                    ),
                )
                // The server answered but sent no card number.
                code == 200 -> Answer.No("${nameOf(src)} didn't send the number. Try again.")
                else -> Answer.No(words(data, src))
            }
        } catch (e: Exception) {
            Answer.No(unreachable("Try again in a moment."))
        }
    }

    // ── A card's details depend on its state ────────────────────────────────

    /**
     * Why a card's details cannot be shown, when they can't - null when the
     * tap should go ahead.
     */
    fun detailsBlocked(c: Card): String? {
        if (sample) return null

        // ── Revolut ────────────────────────────────────────────────────────
        if (c.src == "revolutcards") {
            // Pending and frozen get their own sentences before the general active check, so the
            // order of these checks decides which reason shows.
            when (c.status) {
                "pending" -> return "This card isn't active yet. Activate it in Revolut first, then its details show here."
                "frozen" -> return "This card is frozen. Unfreeze it first to see its details."
            }
            if (c.status != "active") return "Revolut only shows the details of an active card."
            // Status is checked first, so a frozen physical card is told to unfreeze rather than
            // told about physical cards.
            if (c.physical) return "Revolut doesn't share a physical card's details with other apps. See them in the Revolut app."
            return null
        }

        // ── Airwallex ──────────────────────────────────────────────────────
        when (c.status) {
            "pending" -> return "This card isn't active yet. Airwallex shows a card's details once it has been activated. Activate it in Airwallex first."
            "frozen" -> return "This card is frozen. Airwallex only shows the details of an active card, so unfreeze it first."
        }
        if (c.status != "active") return "Airwallex only shows the details of an active card."
        // A null `employee` is treated as not an employee card.
        if (c.employee == true) return "This is an employee card. Airwallex only shows an employee card's number in its own secure window, which needs switching on for your Airwallex account. Until then, see the number in Airwallex."
        return null
    }

    // ── In words ────────────────────────────────────────────────────────────

    /**
     * Says that this computer can't reach the box, or the target business's
     * server, and then adds `then`.
     */
    /** A detail from a tool as the end of a sentence: a capital first and a full stop last. */
    private fun wordsEnd(d: String): String {
        val t = d.trim().replaceFirstChar { it.uppercase() }
        return if (t.isEmpty() || t.last() in ".!?") t else "$t."
    }

    fun unreachable(then: String): String {
        // Off the box, a missing target falls back to naming Kestrel Works.
        val where = if (BoxConnectors.onBox) "your box" else "${BoxConnectors.target?.name ?: "Kestrel Works"}'s server"
        return "This computer can't reach $where right now. $then"
    }

    /** Turns a failed reply from the server into a sentence for the person. */
    fun words(data: ByteArray, src: String? = null): String {
        // With no `src` given, the current `kind` names the service.
        val k = src ?: kind
        val name = nameOf(k)
        val keyWhere = keyPlaceOf(k)
        val o = json(data)
        // The server's error code; each known one maps to one sentence here.
        val code = o.str("error") ?: ""
        // The server's own words about the problem, when it sent any.
        val detail = o.str("detail")?.trim()?.takeIf { it.isNotEmpty() }
        // Codes not listed here, and an empty code passed as null, go to BoxConnectors.words; any
        // "service-said-" code gets the service's own detail when sent.
        return when (code) {
            "say-which-business" -> "The app didn't say which business this is for. Nothing was changed."
            "not-found" -> "Your server doesn't do this yet. Nothing was changed."
            "not-for-this-business" -> "Cards are only set up for Kestrel Works so far."
            "not-connected" -> "$name isn't connected any more. Connect it again in Connected tools."
            "key-refused" -> { val w = detail?.let { wordsEnd(it) } ?: "Check the key's permissions in $keyWhere."; "$name didn't allow this. $w" }
            "service-unreachable" -> "The server couldn't reach $name just now. Nothing was changed. Try again in a moment."
            "missing" -> "Something was missing: ${detail ?: "part of the form"}. Nothing was changed."
            "unknown-action" -> "Your server doesn't do this yet. Nothing was changed."
            else -> if (code.startsWith("service-said-")) "$name said no" + (detail?.let { ": ${wordsEnd(it)}" } ?: ". Try again in a moment.")
            else BoxConnectors.words(code.ifEmpty { null }, k)
        }
    }

    /** Reads one spend from the server's JSON. */
    private fun parseSpend(it: JsonObject) = Spend(
        it.str("id") ?: error("missing id"),
        it.str("card"),
        it.str("cardName"),
        it.str("merchant") ?: "Unknown merchant",
        it.dbl("amount") ?: 0.0,
        it.str("currency"),
        it.str("status") ?: "other",
        it.bool("refund"),
        it.str("why"),
        it.str("at"),
        it.o("original")?.let { x -> Orig(x.dbl("amount") ?: 0.0, x.str("currency") ?: "") },
        it.str("source"),
    )




    /** A spend limit: its interval, its amount and, if reported, what remains of it. */
    class Period(
        val interval: String,
        val amount: Double,
        val remaining: Double? = null,
    )


    /** A balance, with what is pending and where it came from. */
    data class Bal(
        val currency: String,
        val available: Double,
        val pending: Double? = null,
        val source: String? = null,
    )

    /** One recent card spend. */
    data class Spend(
        val id: String,
        val card: String?,
        val cardName: String?,
        val merchant: String,
        val amount: Double,
        val currency: String?,
        val status: String,
        val refund: Boolean? = null,
        val why: String? = null,
        val at: String? = null,
        val original: Orig? = null,
        val source: String? = null,
    ) {
        // Falls back to "airwallex" when no source is set.
        val src get() = source ?: "airwallex"
    }


    /** One card source's connector state. */
    data class Src(
        val kind: String,
        val name: String,
        val ok: Boolean,
        val problem: String? = null,
        val mode: String? = null,
        val waiting: List<String> = emptyList(),
        val can: List<String> = emptyList(),
    )


    /** The limits under [k], or null when the key does not hold an array; entries without an interval are skipped. */
    private fun JsonObject.periods(k: String): List<Period>? =
        (this[k] as? JsonArray)?.mapNotNull {
            (it as? JsonObject)?.let { p ->
                val interval = p.str("interval")
                // Unlike the single card period, which defaults its interval, a limit here without
                // one is dropped, not guessed.
                if (interval == null) null
                else Period(interval, p.dbl("amount") ?: 0.0, p.dbl("remaining"))
            }
        }

    /** The strings under [k], or null when the key does not hold an array. */
    private fun JsonObject.texts(k: String): List<String>? =
        if (this[k] is JsonArray) strings(k) else null

    /**
     * Each flag stays null when unreported, so unknown differs from false.
     */
    private fun parseTypes(o: JsonObject?): Types? = o?.let {
        Types(it.bool("cash"), it.bool("international"), it.bool("online"), it.bool("contactless"))
    }

    /**
     * A merchant without an id is dropped, and one without a name shows its id.
     */
    private fun parseBrand(o: JsonObject): Brand? = o.str("id")?.let {
        Brand(it, o.str("name") ?: it, o.str("logo"))
    }

    /**
     * List fields are null when the key is not an array, so an absent list stays distinct from an
     * empty one.
     */
    fun parseControls(o: JsonObject): Controls = Controls(
        o.str("id"),
        o.str("currency"),
        o.periods("limits"),
        o.str("from"),
        o.str("to"),
        o.texts("categories"),
        parseTypes(o.o("types")),
        o.texts("more"),
        o.bool("singleUse"),
        if (o["merchants"] is JsonArray) o.list("merchants").mapNotNull(::parseBrand) else null,
        if (o["allCategories"] is JsonArray) {
            // Categories without a code are dropped; a nameless one is labelled from its code, so
            // code 5812 becomes "Category 5812".
            o.list("allCategories").mapNotNull { c ->
                c.str("code")?.let { Cat(it, c.str("name") ?: "Category $it") }
            }
        } else null,
        o.texts("parts"),
        o.texts("currencies"),
        o.dbl("maxPerCharge"),
        o.texts("contacts"),
        o.bool("dayDates"),
    )

    private fun parseSrc(o: JsonObject): Src {
        // A source without a kind throws here, and because parse maps every source, one such entry
        // fails the whole page.
        val k = o.onlyText("kind") ?: error("missing kind")
        // The name falls back to the kind, and a source that does not report "ok" counts as ok.
        return Src(
            k,
            o.onlyText("name") ?: k,
            o.onlyBool("ok") ?: true,
            o.onlyText("problem"),
            o.onlyText("mode"),
            o.onlyTexts("waiting"),
            o.onlyTexts("can"),
        )
    }

    /**
     * The anchor comes from the "default" key. A temporary limit is built only when it has an
     * amount.
     */
    fun parse(o: JsonObject): Page = Page(
        o.list("cards").map {
            // Only a missing id throws; other text fields fall back to defaults or null, and the
            // period interval defaults to "MONTHLY" where the limits list instead drops entries
            // without one.
            Card(
                it.str("id") ?: error("missing id"),
                it.str("name") ?: "Card",
                it.str("last4"),
                it.str("brand"),
                it.str("status") ?: "other",
                it.str("currency"),
                it.dbl("perCharge"),
                it.o("period")?.let { p ->
                    Period(p.str("interval") ?: "MONTHLY", p.dbl("amount") ?: 0.0, p.dbl("remaining"))
                },
                it.dbl("used"),
                it.bool("locked"),
                it.bool("cashBlocked"),
                it.bool("singleUse"),
                it.str("purpose"),
                it.bool("personal"),
                it.str("holder"),
                it.str("at"),
                it.str("formFactor"),
                it.bool("employee"),
                it.str("source"),
                it.periods("limits"),
                it.str("from"),
                it.str("to"),
                it.texts("merchantIds"),
                it.texts("categories"),
                parseTypes(it.o("types")),
                it.texts("more"),
                it.texts("contacts"),
                expiry = it.str("expiry"),
                temp = it.o("temp")?.let { t ->
                    t.dbl("amount")?.let { a ->
                        Temp(a, t.str("until"), t.dbl("normal"), t.bool("overdue"))
                    }
                },
            )
        },
        o.list("balances").map {
            // A balance without a currency is taken as AUD, and one without an available amount as
            // 0.0.
            Bal(it.str("currency") ?: "AUD", it.dbl("available") ?: 0.0, it.dbl("pending"), it.str("source"))
        },
        o.list("spend").map(::parseSpend),
        o.list("holders").map {
            // A holder without an id is kept with an empty one, unlike a card, which throws.
            Holder(it.str("id") ?: "", it.str("name") ?: "Cardholder", it.str("source"))
        },
        o.strings("waiting"),
        o.str("mode"),
        o.list("sources").map(::parseSrc),
        o.str("default"),
    )



    /** Card brand. */
    data class Brand(val id: String, val name: String, val logo: String? = null)

    /** Full card record. */
    data class Card(
        val id: String,
        val name: String,
        val last4: String? = null,
        val brand: String? = null,
        val status: String,
        val currency: String? = null,
        val perCharge: Double? = null,
        val period: Period? = null,
        val used: Double? = null,
        val locked: Boolean? = null,
        val cashBlocked: Boolean? = null,
        val singleUse: Boolean? = null,
        val purpose: String? = null,
        val personal: Boolean? = null,
        val holder: String? = null,
        val at: String? = null,
        val formFactor: String? = null,
        val employee: Boolean? = null,
        val source: String? = null,
        val limits: List<Period>? = null,
        val from: String? = null,
        val to: String? = null,
        val merchantIds: List<String>? = null,
        val categories: List<String>? = null,
        val types: Types? = null,
        val more: List<String>? = null,
        val contacts: List<String>? = null,
        val temp: Temp? = null,
        val expiry: String? = null,
        val filtered: Boolean? = null,
        val noCash: Boolean? = null,
) {
        /**
         * True only for the exact, case-sensitive string "physical". A null form factor, or any
         * other value, counts as not physical.
         */
        val physical get() = formFactor == "physical"

        // Falls back to "airwallex" when no source is set.
        val src get() = source ?: "airwallex"
    }




    data class Cat(val code: String, val name: String)

    // Spending controls of a card; every field is optional.
    class Controls(
        val id: String? = null,
        val currency: String? = null,
        val limits: List<Period>? = null,
        val from: String? = null,
        val to: String? = null,
        val categories: List<String>? = null,
        val types: Types? = null,
        val more: List<String>? = null,
        val singleUse: Boolean? = null,
        val merchants: List<Brand>? = null,
        val allCategories: List<Cat>? = null,
        val parts: List<String>? = null,
        val currencies: List<String>? = null,
        val maxPerCharge: Double? = null,
        val contacts: List<String>? = null,
        val dayDates: Boolean? = null
    )

    class Details(
        val number: String?,
        val cvv: String?,
        val expMonth: Int?,
        val expYear: Int?,
        val name: String?,
        val address: String? = null
    )

    /**
     * Only done must be passed, and it may still be null.
     */
    class Done(
        val done: String?,
        val id: String? = null,
        val note: String? = null,
        val amount: Double? = null,
        val problem: String? = null
    )

    data class Holder(val id: String, val name: String, val source: String? = null)

    /**
     * Sealed, so a when over Load must cover Failed, Got and NotConnected with no else branch.
     */
    sealed class Load {
        class Failed(val message: String) : Load()

        class Got(val page: Page) : Load()

        data object NotConnected : Load()
    }


    class Page(
        val cards: List<Card> = emptyList(),
        val balances: List<Bal> = emptyList(),
        val spend: List<Spend> = emptyList(),
        val holders: List<Holder> = emptyList(),
        val waiting: List<String> = emptyList(),
        val mode: String? = null,
        val sources: List<Src> = emptyList(),
        val default: String? = null
    ) {
        /**
         * Page is not a data class, so this copy is written by hand. Any field added to the
         * constructor must also be added here, or copies will silently reset it to its default.
         */
        fun copy(
            cards: List<Card> = this.cards,
            balances: List<Bal> = this.balances,
            spend: List<Spend> = this.spend,
            holders: List<Holder> = this.holders,
            waiting: List<String> = this.waiting,
            mode: String? = this.mode,
            sources: List<Src> = this.sources,
            default: String? = this.default
        ): Page = Page(cards, balances, spend, holders, waiting, mode, sources, default)
    }

    object Sample {

        val revolutCards = setOf("c5", "c9") // sample card ids on the Revolut Cards source
        // Revolut Cards spend categories, keyed by the lowercase name.
        val revolutCategories = listOf("Accommodation", "Advertising", "Airlines", "Cash", "Education",
            "Entertainment", "Financial", "Fuel", "Furniture", "General", "Government", "Groceries", "Hardware", "Health",
            "Restaurants", "Services", "Shopping", "Software", "Transport", "Utilities").map { Cat(it.lowercase(), it) }
        // Sample merchant brands.
        val brands = listOf("Northwind Hosting", "Tabletop Data", "Paperline Docs", "Streamly", "Crazy Domains", "Cloudline", "Domain Desk", "Fieldline Supplies", "Ringo Voice", "Crate and Co").mapIndexed { i, n -> Brand("brand-000$i-sample", n) }
        // Limit periods, by key.
        val normals: MutableMap<String, List<Period>> = linkedMapOf()
        // Sample cardholders.
        val holders = listOf(Holder("h1", "Alex Morgan"), Holder("h2", "Sam Lee"), Holder("h3", "Priya Nair"), Holder("h4", "Jordan Wells"))
        // Builds a sample card with a per-charge limit and a limit for the given interval.
        fun card(
            id: String, name: String, last: String, cur: String, cap: Double,
            every: String, used: Double, status: String = "active", personal: Boolean = false, locked: Boolean = true, purpose: String = "SUBSCRIPTIONS", holder: String = "h1", made: Double = 200.0,
            single: Boolean = false, physical: Boolean = false, employee: Boolean = false
        ): Card {
            // The per-transaction limit has no remaining amount; only the interval limit tracks
            // usage.
            val lpt = Period("PER_TRANSACTION", cap)
            // Remaining is cap minus used. For c1 that is 120.0 - 86.40 = 33.60.
            val monthly = Period(every, cap, cap - used)
            // The merchant lock uses the id without its first letter, modulo 4. For example, c5
            // gives 5 % 4 = 1, so it is locked to "Tabletop Data". A non-numeric id falls back to
            // brand 0.
            return Card(id, name, last, "VISA", status, cur, cap, monthly, used, locked, true, single, purpose, personal, holder, at(made), if (physical) "physical" else "virtual", employee = employee,
                limits = listOf(lpt, Period(every, cap, cap - used)),
                // locked cards are tied to one of the first four brands, picked by the card's number
                merchantIds = if (locked) listOf(brands[(id.drop(1).toIntOrNull() ?: 0) % 4].id) else emptyList(),
                categories = emptyList(),
                types = Types(false, true, true, true),
                more = emptyList())
        }
        // Sample cards.
        internal val cards: MutableList<Card> = seeded(listOf(
            card("c1", "Website hosting", "4417", "USD", 120.0, "MONTHLY", 86.40, made = 320.0),
            card("c2", "Database", "7731", "USD", 30.0, "MONTHLY", 28.50, made = 290.0),
            card("c3", "Email and docs", "2290", "AUD", 60.0, "MONTHLY", 41.80, made = 400.0),
            card("c4", "Domains", "6623", "AUD", 60.0, "YEARLY", 32.0, locked = false, purpose = "ONLINE_PURCHASING", made = 500.0),
            card("c5", "Phone line", "5108", "AUD", 40.0, "MONTHLY", 29.95, purpose = "BUSINESS_EXPENSES", holder = "h2", made = 150.0),
            card("c6", "Design tools", "3384", "USD", 30.0, "MONTHLY", 0.0, status = "frozen", made = 260.0),
            card("c7", "Personal: streaming", "9012", "AUD", 20.0, "MONTHLY", 16.99, personal = true, made = 600.0),
            card("c9", "Sam Lee", "7853", "AUD", 500.0, "MONTHLY", 212.40, locked = false, purpose = "BUSINESS_EXPENSES", holder = "h2", made = 90.0, physical = true, employee = true),
            card("c10", "Alex Morgan", "3920", "AUD", 300.0, "MONTHLY", 64.10, locked = false, purpose = "TRAVEL_EXPENSES", holder = "h1", made = 60.0, employee = true),
            card("c8", "Old phone line", "1111", "AUD", 20.0, "MONTHLY", 0.0, status = "closed", made = 700.0)
        ))

        /** Per-month scale factors for the sample spend. */
        private val growth = listOf(1.0, 0.92, 1.08, 0.84, 0.77, 0.81, 0.69, 0.63, 0.66, 0.58, 0.52, 0.55)

        /** Sample spend rows, newest first. */
        internal val spend: List<Spend> by lazy {
            (monthly("c1", "Website hosting", "Northwind Hosting", 86.40, "USD", 3, 12, true) +
            monthly("c2", "Database", "Tabletop Data", 28.50, "USD", 5, 9, true) +
            monthly("c3", "Email and docs", "Paperline Docs", 41.80, "AUD", 8, 12) +
            monthly("c5", "Phone line", "Ringo Voice", 29.95, "AUD", 1, 6) +
            monthly("c7", "Personal: streaming", "Streamly", 16.99, "AUD", 11, 12) +
            monthly("c9", "Sam Lee", "Fieldline Supplies", 212.40, "AUD", 6, 3, true) +
            listOf(
                Spend("d1", "c2", "Database", "Tabletop Data", 45.00, "USD", "declined", why = "EXCEEDS_LIMIT", at = at(0.3)),
                Spend("d2", "c4", "Domains", "Domain Desk", 32.00, "AUD", "paid", at = at(130.0)),
                Spend("d3", "c1", "Website hosting", "Northwind Hosting", 12.00, "USD", "pending", at = at(0.1)),
            )).sortedByDescending { it.at }
        }

        private val madeWith: MutableMap<String, String> = linkedMapOf()

        /** The sample cards with the details the builder leaves out: a second holder, an expiry, and a temporary limit on c3. */
        private fun seeded(list: List<Card>): MutableList<Card> {
            val all = list.toMutableList()
            fun put(id: String, f: (Card) -> Card) {
                val i = all.indexOfFirst { it.id == id }
                if (i >= 0) all[i] = f(all[i])
            }
            put("c5") { it.copy(expiry = "2027-12-31") }
            put("c9") { it.copy(expiry = "2027-06-30", merchantIds = brands.take(2).map { b -> b.id }) }
            put("c3") { c ->
                val late = env("VANTAGE_CARDS_TEMP") == "overdue"
                // c3 starts with a temporary raise, so its own limits are kept for lower().
                normals["c3"] = c.limits ?: emptyList()
                val used = c.used ?: 0.0
                val lims = listOf(Period("PER_TRANSACTION", 150.0), Period("MONTHLY", 150.0, maxOf(0.0, 150.0 - used)))
                c.copy(perCharge = 150.0, period = lims[1], limits = lims,
                    temp = Temp(150.0, until(if (late) -2.0 else 5.0), c.period?.amount, late))
            }
            return all
        }

        /** One paid charge a month going back [months], leaving out days still to come. */
        private fun monthly(
            card: String, name: String, merchant: String, amount: Double, cur: String, day: Int,
            months: Int, grows: Boolean = false,
        ): List<Spend> =
            (0 until months).mapNotNull { i ->
                val m = java.time.LocalDate.now().minusMonths(i.toLong())
                val d = m.withDayOfMonth(minOf(day, m.lengthOfMonth())).atTime(9, 0).atZone(java.time.ZoneId.systemDefault())
                val a = if (grows) Math.round(amount * growth[i % growth.size] * 100) / 100.0 else amount
                if (d.isAfter(java.time.ZonedDateTime.now())) null
                else Spend("$card-$i", card, name, merchant, a, cur, "paid", at = d.toOffsetDateTime().toString())
            }

        /** The source a sample card belongs to. */
        fun srcOf(card: String?): String =
            madeWith[card ?: ""] ?: if (revolutCards.contains(card ?: "")) "revolutcards" else "airwallex"

        /** Merchants whose name starts with [q], any case. */
        fun find(q: String): List<Brand> =
            brands.filter { it.name.lowercase(Locale.ROOT).startsWith(q.trim().lowercase(Locale.ROOT)) }

        /** Lifts the card's period limit to [amount] until [until], keeping its own limits for [lower]. */
        fun raise(i: Int, amount: Double, until: String, overdue: Boolean = false) {
            val c = cards[i]
            val was = c.limits ?: listOfNotNull(c.period)
            val main = was.firstOrNull { it.interval != "PER_TRANSACTION" } ?: return
            if (normals[c.id] == null) normals[c.id] = was
            val used = c.used ?: 0.0
            val now = was.map { l ->
                if (l.interval == main.interval) Period(l.interval, amount, maxOf(0.0, amount - used))
                else if (l.interval == "PER_TRANSACTION" && l.amount < amount) Period(l.interval, amount)
                else l
            }
            cards[i] = c.copy(
                perCharge = now.firstOrNull { it.interval == "PER_TRANSACTION" }?.amount,
                period = now.firstOrNull { it.interval != "PER_TRANSACTION" },
                limits = now,
                temp = Temp(amount, until, normals[c.id]?.firstOrNull { it.interval != "PER_TRANSACTION" }?.amount, overdue),
            )
        }

        /** Puts back the limits [raise] kept and drops the temporary one. */
        fun lower(i: Int) {
            val c = cards[i]
            val back = normals[c.id] ?: return
            val used = c.used ?: 0.0
            val now = back.map {
                Period(it.interval, it.amount, if (it.interval == "PER_TRANSACTION") null else maxOf(0.0, it.amount - used))
            }
            cards[i] = c.copy(
                perCharge = now.firstOrNull { it.interval == "PER_TRANSACTION" }?.amount,
                period = now.firstOrNull { it.interval != "PER_TRANSACTION" },
                limits = now,
                temp = null,
            )
            normals.remove(c.id)
        }

        /** The whole sample page, or one provider's when VANTAGE_CARDS_PROVIDER names one. */
        val page: Page
            get() {
                val one = env("VANTAGE_CARDS_PROVIDER")
                val p = Page(
                    cards.map { c ->
                        val k = srcOf(c.id)
                        if (k == "revolutcards") c.copy(source = k, limits = null, holder = null) else c.copy(source = k)
                    },
                    listOf(Bal("AUD", 1412.6, 0.0, "airwallex"), Bal("USD", 238.2, 0.0, "airwallex"), Bal("AUD", 860.15, 0.0, "revolutcards")),
                    spend.filter { CW.date(it.at)?.isAfter(java.time.ZonedDateTime.now().minusDays(60L)) ?: false }
                        .map { it.copy(source = srcOf(it.card)) },
                    holders.map { it.copy(source = if (it.id == "h2") "revolutcards" else "airwallex") },
                    emptyList(),
                    "live",
                    listOf(
                        Src("airwallex", "Airwallex", true, mode = "live",
                            can = listOf("newcard", "purpose", "controls", "limit", "templimit", "tempoff")),
                        Src("revolutcards", "Revolut Business", true, mode = "live",
                            can = listOf("newcard", "purpose", "controls", "limit")),
                    ),
                    "airwallex",
                )
                return if (one == null) p
                else only(p, one).copy(sources = p.sources.filter { it.kind == one }, default = one)
            }

        /** A new sample card, as the newcard action describes it. */
        private fun card(
            id: String, name: String, number: String, currency: String, limit: Double, interval: String,
            spent: Double, status: String, blocked: Boolean, purpose: String, holder: String, used: Double,
            single: Boolean, physical: Boolean, employee: Boolean,
        ): Card = card(id, name, number, currency, limit, interval, used + spent, status = status,
            locked = blocked, purpose = purpose, holder = holder, made = 0.0, single = single,
            physical = physical, employee = employee)

        /** A JSON value that came as text in [ask], or null. */
        private fun read(ask: Map<String, String>, k: String): JsonElement? =
            ask[k]?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }

        /** An ISO timestamp this many days ago. */
        fun at(days: Double): String =
            java.time.ZonedDateTime.now().minusSeconds((days * 86_400).toLong()).toOffsetDateTime().toString()

        fun controls(card: String): Controls? {
            // An unknown card id returns null before either environment switch is read.
            val c = cards.firstOrNull { it.id == card } ?: return null
            // When this is set to "fail", known cards also return null, the same as an unknown id.
            if (env("VANTAGE_CARDS_CONTROLS") == "fail") return null                    // simulated load failure
            val old = env("VANTAGE_CARDS_PARTS") == "old"                               // simulate a reply without parts
            // Revolut Cards controls carry no limits, types or merchants, and expose only the
            // "dates" and "categories" parts. Their category list is the Revolut one.
            if (srcOf(card) == "revolutcards")
                return Controls(c.id, c.currency, null, c.from, c.to, c.categories ?: emptyList(), null, c.more, false, emptyList(), revolutCategories, listOf("dates", "categories"), dayDates = true)
            // The "contacts" part is offered only when employee is not true, so a null employee
            // flag still gets it.
            val parts = listOf("limits", "manyLimits", "perCharge", "currency", "dates", "merchants", "categories", "types", "temp") + if (c.employee == true) emptyList() else listOf("contacts")
            // Merchant ids with no matching brand are dropped. The "old" reply leaves parts,
            // currencies and the maximum null. The maximum is 50,000 for USD cards and 75,000 for
            // all others.
            return Controls(c.id, c.currency, c.limits, c.from, c.to, c.categories, c.types, c.more, c.singleUse, (c.merchantIds ?: emptyList()).mapNotNull { id -> brands.firstOrNull { it.id == id } }, CW.categories.map { Cat(it.first, it.second) }, if (old) null else parts, if (old) null else listOf("AUD", "USD", "EUR", "GBP", "NZD", "SGD", "HKD"), if (old) null else if (c.currency == "USD") 500.0 * 100 else 750.0 * 100, c.contacts ?: emptyList())
        }

        /** Mock exchange rate between two currencies via their AUD values; null when either currency
         *  is unknown or VANTAGE_CARDS_RATE is "fail". */
        fun rate(from: String, to: String): Double? {
            // The values are AUD per unit of each currency. HKD has no entry, so any rate
            // involving it returns null.
            val aud = mapOf("AUD" to 1.0, "USD" to 1.54, "EUR" to 1.62, "GBP" to 1.95, "NZD" to 0.91, "SGD" to 1.14)
            if (env("VANTAGE_CARDS_RATE") == "fail") return null
            // Either currency missing from the table gives null rather than a rate.
            val f = aud[from] ?: return null; val t = aud[to] ?: return null
            // For example, AUD to USD is 1.0 / 1.54 = 0.6493506..., which gives 0.649351. USD to
            // AUD gives 1.54.
            return Math.round((f / t) * 1_000_000) / 1_000_000.0 // round to six decimal places
        }

        /** An ISO instant at the end (23:59:59 local time) of the day this many days from now. */
        fun until(days: Double): String =
            java.time.ZonedDateTime.now().plusSeconds((days * 86_400).toLong())
                .toLocalDate().atTime(23, 59, 59).atZone(java.time.ZoneId.systemDefault())
                .toInstant().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()



        /** Applies the named card action to the sample cards. [ask] carries the captured values. */
        fun apply(name: String, ask: Map<String, String>, parts: Map<String, JsonElement>): Done {
            // A missing card id yields an empty string. No card matches that, so idx is -1 and
            // every edit action becomes a no-op that still returns Done.
            val id = ask["card"].orEmpty()
            val idx = cards.indexOfFirst { it.id == id }
            when (name) {
                "tempoff" -> if (idx >= 0) lower(idx)
                "freeze" -> if (idx >= 0) cards[idx] = cards[idx].copy(status = "frozen")
                "rename" -> if (idx >= 0) cards[idx] = cards[idx].copy(name = ask["name"] ?: cards[idx].name)
                "controls" -> {
                    // An edit rewrites ONLY what was supplied — absent fields untouched, [] widens.
                    val n = parts["controls"] as? JsonObject
                    if (n != null && idx >= 0) {
                        var c = cards[idx]
                        (n["limits"] as? JsonArray)?.let { arr ->
                            // Preserve each replaced period's used-so-far (remaining = amount − used).
                            val prior = c.limits ?: emptyList()
                            val limits = arr.mapNotNull { el ->
                                val o = el as? JsonObject ?: return@mapNotNull null
                                val iv = str(o, "interval") ?: return@mapNotNull null
                                val amt = dbl(o, "amount") ?: return@mapNotNull null
                                val old = prior.firstOrNull { it.interval == iv }
                                // Used-so-far is the old amount minus the old remaining. For
                                // example, 500 with 200 left means 300 used, so a new 400 leaves
                                // 100 and a new 250 leaves 0 rather than −50.
                                val used = old?.remaining?.let { old.amount - it } ?: 0.0
                                // Per-transaction caps carry no running balance, so their
                                // remaining stays null.
                                Period(iv, amt, if (iv == "PER_TRANSACTION") null else maxOf(0.0, amt - used))
                            }
                            // Only the first per-transaction entry and the first other entry drive
                            // perCharge and period. Any later entries survive only in limits.
                            val per = limits.firstOrNull { it.interval == "PER_TRANSACTION" }
                            val period = limits.firstOrNull { it.interval != "PER_TRANSACTION" }
                            c = c.copy(perCharge = per?.amount, period = period, limits = limits)
                            str(n, "currency")?.let { c = c.copy(currency = it) }
                        }
                        // Only an actual array replaces the list. A missing key leaves it
                        // untouched, while [] clears it.
                        if (n["contacts"] is JsonArray) c = c.copy(contacts = strings(n, "contacts"))
                        // An empty string clears the date to null.
                        str(n, "from")?.let { c = c.copy(from = it.ifEmpty { null }) }
                        str(n, "to")?.let { c = c.copy(to = it.ifEmpty { null }) }
                        if (n["merchants"] is JsonArray) strings(n, "merchants").let {
                            // Categories may already be set from an earlier edit, so the filter
                            // stays on if either list is non-empty.
                            c = c.copy(merchantIds = it, filtered = it.isNotEmpty() || !c.categories.isNullOrEmpty())
                        }
                        if (n["categories"] is JsonArray) strings(n, "categories").let {
                            c = c.copy(categories = it, filtered = it.isNotEmpty() || !c.merchantIds.isNullOrEmpty())
                        }
                        o(n, "types")?.let { t ->
                            var ty = c.types ?: Types()
                            // noCash is always the inverse of an explicitly supplied cash flag,
                            // and is left alone when cash is absent.
                            bool(t, "cash")?.let { ty = ty.copy(cash = it); c = c.copy(noCash = !it) }
                            bool(t, "international")?.let { ty = ty.copy(international = it) }
                            bool(t, "online")?.let { ty = ty.copy(online = it) }
                            bool(t, "contactless")?.let { ty = ty.copy(contactless = it) }
                            c = c.copy(types = ty)
                        }
                        cards[idx] = c
                    }
                }
                "unfreeze" -> if (idx >= 0) cards[idx] = cards[idx].copy(status = "active")
                "purpose" -> if (idx >= 0) cards[idx] = cards[idx].copy(purpose = ask["purpose"] ?: cards[idx].purpose)
                "close" -> if (idx >= 0) cards[idx] = cards[idx].copy(status = "closed")
                "limit" -> if (idx >= 0) {
                    val c = cards[idx]
                    val amount = ask["amount"]?.toDoubleOrNull() ?: (c.period?.amount ?: 0.0)
                    val interval = ask["interval"] ?: c.period?.interval ?: "MONTHLY"
                    // An explicit per-charge is capped at the period amount. With amount 300, a
                    // requested 500 becomes 300, and a stored per-charge above a lowered amount is
                    // clipped the same way.
                    val perCharge = ask["perCharge"]?.toDoubleOrNull()?.let { minOf(it, amount) }
                        ?: c.perCharge?.let { if (it > amount) amount else it }
                    // Remaining is rebuilt from the card's used total, not from the old period.
                    // Amount 1000 with 250 used leaves 750, and it never goes below 0.
                    cards[idx] = c.copy(perCharge = perCharge, period = Period(interval, amount, maxOf(0.0, amount - (c.used ?: 0.0))))
                }
                "newcard" -> {
                    // Cards are only ever added, never removed, so size+1 yields a fresh id each
                    // time.
                    val newId = "c${cards.size + 1}"
                    val baseLimit = ask["amount"]?.toDoubleOrNull() ?: 0.0
                    val physical = ask["physical"] == "true"
                    var c = card(
                        id = newId,
                        name = ask["name"] ?: "New card",
                        number = "%04d".format(Locale.ROOT, 2000 + cards.size * 731 % 8000),
                        currency = ask["currency"] ?: "AUD",
                        limit = baseLimit,
                        interval = ask["interval"] ?: "MONTHLY",
                        spent = 0.0,
                        status = if (physical) "pending" else "active",
                        blocked = false,
                        purpose = ask["purpose"] ?: "BUSINESS_EXPENSES",
                        holder = ask["holder"] ?: "h1",
                        used = 0.0,
                        single = ask["single"] == "true",
                        physical = physical,
                        employee = physical || ask["employee"] == "true"
                    )
                    // Optional JSON extras captured alongside the new card.
                    (read(ask, "limits") as? JsonArray)?.let { arr ->
                        val limits = arr.mapNotNull { el ->
                            val o = el as? JsonObject ?: return@mapNotNull null
                            val iv = str(o, "interval") ?: return@mapNotNull null
                            val amt = dbl(o, "amount") ?: return@mapNotNull null
                            // A new card starts with every period's allowance unspent.
                            Period(iv, amt, if (iv == "PER_TRANSACTION") null else amt)
                        }
                        val per = limits.firstOrNull { it.interval == "PER_TRANSACTION" }
                        val period = limits.firstOrNull { it.interval != "PER_TRANSACTION" }
                        c = c.copy(perCharge = per?.amount, period = period, limits = limits)
                    }
                    (read(ask, "contacts") as? JsonArray)?.let { arr ->
                        c = c.copy(contacts = arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull })
                    }
                    (read(ask, "controls") as? JsonObject)?.let { k ->
                        c = c.copy(from = str(k, "from"), to = str(k, "to"))
                        if (k["merchants"] is JsonArray) c = c.copy(merchantIds = strings(k, "merchants"))
                        if (k["categories"] is JsonArray) c = c.copy(categories = strings(k, "categories"))
                        // The filter flag is computed once, after both lists are in place.
                        c = c.copy(filtered = !c.merchantIds.isNullOrEmpty() || !c.categories.isNullOrEmpty())
                        o(k, "types")?.let { t ->
                            var ty = c.types ?: Types()
                            bool(t, "cash")?.let { ty = ty.copy(cash = it); c = c.copy(noCash = !it) }
                            bool(t, "international")?.let { ty = ty.copy(international = it) }
                            bool(t, "online")?.let { ty = ty.copy(online = it) }
                            bool(t, "contactless")?.let { ty = ty.copy(contactless = it) }
                            c = c.copy(types = ty)
                        }
                    }
                    // Index 0 keeps the list newest first.
                    cards.add(0, c)
                    ask["source"]?.let { madeWith[newId] = it }
                    // Returns early so the result carries the new id rather than the empty lookup
                    // id.
                    return Done(name, newId, amount = baseLimit)
                }
                "templimit" -> if (idx >= 0) {
                    raise(idx, ask["amount"]?.toDoubleOrNull() ?: 0.0, ask["until"] ?: until(7.0))
                }
            }
            return Done(name, id)
        }
}


    data class StripeRaw(val id: String, val label: String, val currency: String? = null, val ledger: String? = null,
                         val last: Double? = null, val committed: Double? = null,
                         val per_day: Double? = null, val provision: Double? = null)

    /**
     * Line is never null; it is an empty string when not given.
     */
    data class StripeBal(val id: String, val kind: String, val label: String, val line: String = "")

    /**
     * A transaction with no currency is treated as USD; created may be null.
     */
    data class StripeTx(val hash: String, val created: Long? = null, val title: String? = null,
                        val amount: Double? = null, val currency: String = "USD", val via: String? = null)

    data class Types(val cash: Boolean? = null, val international: Boolean? = null, val online: Boolean? = null, val contactless: Boolean? = null)

    /** A temporary limit: its amount, the day it ends, the limit it goes back to, and whether it is past its end. */
    class Temp(val amount: Double, val until: String?, val normal: Double? = null, val overdue: Boolean? = null)




    /**
     * Timestamps come from at() and until(), which are relative to the current time, so the sample
     * dates shift with every run.
     */




}


/**
 * The Airwallex card connector: each call uses [Sample] data when [sample] is set, otherwise the
 * live connector endpoints, and yields null when the request or its parsing fails.
 */


/**
 * Helpers for the company card page: reads the page's JSON into plain
 * Kotlin values.
 */

/**
 * Period is a plain class, not a data class. Two Card values with equal-looking period or limits
 * entries are therefore unequal unless they share the same Period instances.
 */



