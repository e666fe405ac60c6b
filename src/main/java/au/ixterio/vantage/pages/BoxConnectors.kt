/*
 * Talks to the business's box about its connected tools and holds the text and grouping the
 * connection screens show. Calls go through call, which needs target to be set and, for a target
 * that is not a box, AgentsApi to be ready; the path is scoped to the target and sent with
 * Route.send. overview(), payments() and view() turn the box's JSON into the classes declared
 * here, and overview() also refreshes the shared can map and oneClick set. connect(), begin(),
 * finish() and disconnect() change what is linked; begin() hands back a ticket that finish() is
 * then polled with. Box error codes become readable messages through words, and the guides, groups
 * and rank data decide how each kind is labelled, asked for and ordered.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

/**
 * A singleton, so target, can and oneClick are shared by every caller; changing target moves all
 * later calls to another business's box.
 */
object BoxConnectors {
    /**
     * Built only by parseOverview, which fills in the defaults: a missing store reads as not
     * connected, sweepMinutes falls back to 15.0 and country to "AU".
     */
    class Overview(val storeConnected: Boolean, val storeName: String?, val storeAddress: String?, val services: List<Service>, val sweepMinutes: Double, val country: String = "AU")

    /**
     * One connector as the box reports it; every field but kind, name and connected may be absent.
     * The list fields stay null, not empty, when the box leaves them out, and group(Service,
     * country) relies on that difference for markets.
     */
    class Service(
        val kind: String,
        val name: String,
        val connected: Boolean,
        val family: String? = null,
        val mode: String? = null,
        val account: String? = null,
        val health: String? = null,
        val lastChecked: Double? = null,
        val lastChange: String? = null,
        val trouble: String? = null,
        val markets: List<String>? = null,
        val oneClick: Boolean = false,
        val signedIn: Boolean = false,
        val can: List<Can>? = null,
        val category: String? = null,
        val about: List<String>? = null,
    ) {
        /**
         * Picks the wording by signedIn alone: true gives "Needs signing in again", false gives
         * "Needs a new key".
         */
        val renewWord: String get() = if (signedIn) "Needs signing in again" else "Needs a new key"
    }

    /**
     * One action a connector may take. parseService drops any entry missing key, label or state,
     * so those three are always present here, while why, via, viaName, needs and src may be null.
     */
    class Can(val key: String, val label: String, val state: String, val why: String? = null, val via: String? = null, val viaName: String? = null, val needs: String? = null, val src: String? = null) {
        // Only when it can, and not through something else.
        val here: Boolean get() = state == "yes" && via == null
    }

    /**
     * amount, currency, status and id come back as 0.0 or "" when the box leaves them out; at, who
     * and note stay null.
     */
    class Payment(val id: String, val amount: Double, val currency: String, val status: String, val at: String?, val who: String?, val note: String?)

    /**
     * today and week map each key to its total, as built by totals; waiting and failed are 0 when
     * the box omits them.
     */
    class Payments(val today: Map<String, Double>, val week: Map<String, Double>, val waiting: Int, val failed: Int, val payments: List<Payment>)

    /**
     * Keyed by connector kind. Being a snapshot state map, Compose readers recompose when
     * overview() stores a new list. A kind whose Service has no can list keeps whatever entry it
     * held before, because overview() only writes non-null lists.
     */
    val can = mutableStateMapOf<String, List<Can>>()

    /**
     * Returns null when the kind has no stored list or none of its entries carries this key; the
     * first matching entry wins if a key repeats.
     */
    fun line(kind: String, key: String): Can? = can[kind]?.firstOrNull { it.key == key }

    /**
     * True only when the entry exists and its here is true. For example, an entry with state "yes"
     * but via "square" gives false, and so does a kind overview() has not loaded yet.
     */
    fun does(kind: String, key: String): Boolean = line(kind, key)?.here ?: false

    // The business whose box is being talked to.
    @set:JvmName("putTarget")
    var target: Business? = null

    /**
     * The property's setter is renamed on the JVM to putTarget so its signature does not clash
     * with this function, which would otherwise share the name setTarget.
     */
    fun setTarget(b: Business?) { target = b }

    /**
     * Reads the target's isBox, and counts as true while no target is set; noBox and unreachable
     * use it to pick their wording.
     */
    val onBox: Boolean get() = target?.isBox ?: true

    /**
     * Adds the business to the query, using & when the path already has a query. For target id 42,
     * "connectors" becomes "connectors?business=42" and "a?x=1" becomes "a?x=1&business=42"; with
     * no target the literal "ixterio" is used.
     */
    private fun scoped(path: String): String {
        val q = if (path.contains("?")) "&" else "?"
        return "$path${q}business=${target?.id ?: "ixterio"}"
    }

    /**
     * Every box request goes through here. A null return means nothing was sent, and callers turn
     * it into the noBox message; otherwise it is the status code and raw body from Route.send.
     */
    private suspend fun call(method: String, path: String, body: JsonElement? = null): Pair<Int, ByteArray>? {
        // Without a target there is no box to ask, so the call stops before building a path.
        val t = target ?: return null
        // A target that is not a box is reached only once AgentsApi.ready is true; a box target
        // skips that check.
        if (!t.isBox && !AgentsApi.ready) return null
        // The path is scoped at send time, so it always carries the target that is current when
        // the call is made.
        return Route.send(method, scoped(path), body)
    }

    /**
     * Decodes the bytes as UTF-8, parses them and takes the object via obj. Any failure, including
     * a non-JSON error page, gives null, and the str and o readers then see nothing.
     */
    private fun json(bytes: ByteArray): JsonObject? = try { Json.parseToJsonElement(bytes.decodeToString()).obj } catch (e: Throwable) { null }

    // Kinds that connect with one click: seeded from VANTAGE_ONE_CLICK, then kept up to date from the box.
    val oneClick: MutableSet<String> = (System.getenv("VANTAGE_ONE_CLICK") ?: "").split(",").filter { it.isNotBlank() }.toMutableSet()

    /**
     * The result is Got only for status 200 with a services array. Any other status, or a body
     * without that array, becomes Failed with the box's error code put into words. A thrown
     * exception, including one from a services entry that is not an object, becomes the
     * unreachable message.
     */
    suspend fun overview(): Answer<Overview> = try {
        // A null from call means no request went out, so the answer is the noBox wording rather
        // than an error from the box.
        val (code, data) = call("GET", "connectors") ?: return Answer.Failed(noBox)
        // Parsed before the status check so the error code can be read from a failed response as
        // well.
        val o = json(data)
        // Checking for the array here lets parseOverview read services with list without first
        // checking the type.
        if (code == 200 && o?.get("services") is JsonArray) {
            // Updates shared state while passing the parsed Overview through. Kinds marked
            // oneClick are added first, each service's can list is stored, and then kinds whose
            // raw entry reads false are removed, so a false entry wins over a seeded or earlier
            // true one.
            parseOverview(o).also { p ->
                oneClick.addAll(p.services.filter { it.oneClick }.map { it.kind })
                // The removal step below reads the raw JSON rather than Service.oneClick. It acts
                // only when bool reads false, whereas parseService turns a null reading into
                // false.
                p.services.forEach { it.can?.let { c -> can[it.kind] = c } }
                (o["services"] as JsonArray).mapNotNull { it as? JsonObject }
                    .filter { bool(it, "oneClick") == false }
                    .forEach { oneClick.remove(str(it, "kind")) }
            }.let { Answer.Got(it) }
        } else Answer.Failed(words(str(o, "error")))
    } catch (e: Exception) { Answer.Failed(unreachable) }

    /**
     * Public so a caller that already holds the JSON can build an Overview without a request.
     * Every field has a fallback, so a body with only a services array still parses.
     */
    fun parseOverview(o: JsonObject): Overview {
        // A missing store object leaves st null; bool and str are then given null and the
        // fallbacks below apply.
        val st = o(o, "store")
        // Each services entry is cast to JsonObject, so a non-object entry throws here instead of
        // being skipped.
        return Overview(
            storeConnected = bool(st, "connected") ?: false,
            storeName = str(st, "name"),
            storeAddress = str(st, "address"),
            services = list(o, "services").map { parseService(it as JsonObject) },
            sweepMinutes = dbl(o, "sweepMinutes") ?: 15.0,
            country = str(o, "country") ?: "AU",
        )
    }

    /**
     * Used for overview entries and for the body finish() returns. name falls back to kind and
     * then to "": {"kind":"xero"} gives name "xero".
     */
    private fun parseService(j: JsonObject) = Service(
        kind = str(j, "kind") ?: "",
        name = str(j, "name") ?: (str(j, "kind") ?: ""),
        connected = bool(j, "connected") ?: false,
        family = str(j, "family"),
        mode = str(j, "mode"),
        account = str(j, "account"),
        health = str(j, "health"),
        lastChecked = dbl(j, "lastChecked"),
        lastChange = str(j, "lastChange"),
        trouble = str(j, "trouble"),
        markets = (j["markets"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
        oneClick = bool(j, "oneClick") ?: false,
        signedIn = bool(j, "signedIn") ?: false,
        can = (j["can"] as? JsonArray)?.mapNotNull { it as? JsonObject }?.mapNotNull { c ->
            Can(str(c, "key") ?: return@mapNotNull null, str(c, "label") ?: return@mapNotNull null,
                str(c, "state") ?: return@mapNotNull null, str(c, "why"), str(c, "via"), str(c, "viaName"), str(c, "needs"), str(c, "src"))
        },
        category = str(j, "category"),
        about = (j["about"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
    )

    /**
     * Keeps only entries whose value is a primitive that reads as a number. {"AUD": 12.5, "x": {}}
     * gives {AUD=12.5}, and a null object gives an empty map.
     */
    private fun totals(j: JsonObject?): Map<String, Double> = j?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.doubleOrNull?.let { k to it } }
        ?.toMap() ?: emptyMap()

    /**
     * Returns null instead of failing: no box, a thrown call, a body that is not JSON, a non-200
     * status, or a body missing the payments array or the today object all give null.
     */
    suspend fun payments(kind: String): Payments? {
        // runCatching turns an exception from call into null, and the elvis returns null both for
        // that and for call's own null.
        val (code, data) = runCatching { call("GET", "connectors/$kind/latest") }.getOrNull() ?: return null
        // A body that is not a JSON object ends here with null.
        val o = json(data) ?: return null
        // payments and today are required, while week, waiting and failed fall back to an empty
        // map or 0.
        return if (code == 200 && o["payments"] is JsonArray && o(o, "today") != null)
            // Each total map comes from totals, so a non-numeric amount in today or week is left
            // out.
            Payments(
                today = totals(o(o, "today")), week = totals(o(o, "week")),
                waiting = int_(o, "waiting") ?: 0, failed = int_(o, "failed") ?: 0,
                payments = list(o, "payments").map {
                    // Each payment entry is cast directly, so a non-object entry throws here.
                    val p = it as JsonObject
                    // Arguments are positional in Payment's order: id, amount, currency, status,
                    // at, who, note.
                    Payment(str(p, "id") ?: "", dbl(p, "amount") ?: 0.0, str(p, "currency") ?: "",
                        str(p, "status") ?: "", str(p, "at"), str(p, "who"), str(p, "note"))
                })
        else null
    }

    // A connector's latest view: a headline, facts and rows.
    class ServiceView(
        val value: String,
        val label: String,
        val facts: List<Pair<String, String>>,
        val rows: List<ViewRow>,
        val noun: String,
        val empty: String,
        val atLabel: String?,
    )

    /**
     * One row in a connector's view. id and title are "" when absent; the other fields stay null
     * so a missing value can be told apart from an empty one.
     */
    class ViewRow(
        val id: String,
        val title: String,
        val detail: String?,
        val at: String?,
        val badge: String?,
        val tone: String?,
        val link: String?,
        val amount: String?,
    )

    /**
     * Reads the same latest endpoint as payments() but uses only its view object. It returns null
     * when there is no box, when the call throws, when there is no view object, when the status is
     * not 200, or when the view has no headline.
     */
    suspend fun view(kind: String): ServiceView? {
        /**
         * A failed or skipped call gives null before any parsing.
         */
        val (code, data) = runCatching { call("GET", "connectors/$kind/latest") }.getOrNull() ?: return null
        /**
         * o takes the view object from the parsed body; a body that does not parse, or that lacks
         * view, ends here.
         */
        val v = o(json(data), "view") ?: return null
        /**
         * The status is checked after the view is read, so a non-200 reply gives null even if it
         * carries a view.
         */
        if (code != 200) return null
        /**
         * parseView may also return null, which this function passes on unchanged.
         */
        return parseView(v)
    }

    /**
     * The headline object is the only required part; facts and rows read through list, and noun
     * defaults to "item" and empty to "".
     */
    private fun parseView(v: JsonObject): ServiceView? {
        // Without a headline there is nothing to show at the top, so the whole view is dropped.
        val headline = o(v, "headline") ?: return null
        // Each fact becomes a label-to-value pair, with "" for a missing side, so {"label":"Open"}
        // gives ("Open", "").
        return ServiceView(
            value = str(headline, "value") ?: "",
            label = str(headline, "label") ?: "",
            facts = list(v, "facts").map { val f = it as JsonObject; (str(f, "label") ?: "") to (str(f, "value") ?: "") },
            rows = list(v, "rows").map {
                // Rows are cast directly, so a non-object entry throws here.
                val r = it as JsonObject
                // Positional order matches ViewRow: id, title, detail, at, badge, tone, link,
                // amount.
                ViewRow(str(r, "id") ?: "", str(r, "title") ?: "", str(r, "detail"), str(r, "at"),
                    str(r, "badge"), str(r, "tone"), str(r, "link"), str(r, "amount"))
            },
            noun = str(v, "noun") ?: "item",
            empty = str(v, "empty") ?: "",
            atLabel = str(v, "atLabel"),
        )
    }

    // Null when it worked, words otherwise.
    suspend fun connect(kind: String, fields: Map<String, String>): String? = try {
        // Each form value is sent as a JSON string under its field id, for example {"key":
        // "rk_live_…"} for a guide whose asks is the default single key field.
        val (code, data) = call(
            "POST", "connectors/$kind/connect",
            buildJsonObject { for ((k, v) in fields) put(k, v) },
        ) ?: return noBox
        // Only 200 counts as connected; any other status falls through to an error message.
        if (code == 200) {
            // Null is the success signal for callers, as the comment above connect describes.
            null
        } else {
            // The error body is parsed only on failure, since success needs nothing from it.
            val o = json(data)
            // Adds the service's own detail on a second line, named from the guide or with the
            // kind's first letter capitalised. Kind "deputy", error "shop-looks-wrong" and detail
            // "bad host" give the Deputy address message, then "Deputy said: bad host"; an unknown
            // kind "foo" would give "Foo said: …".
            words(str(o, "error"), kind) + (str(o, "detail")?.let { "\n${guides[kind]?.name ?: kind.replaceFirstChar { c -> c.uppercase() }} said: $it" } ?: "")
        }
    } catch (e: Exception) { unreachable }

    /**
     * Shown by begin when fetching the account token fails with a message that does not mention
     * "can't reach".
     */
    const val LOG_IN_FIRST = "Log in to your Kestrel account first, then press Connect."

    // Start a one-click tool: confirm who you are, then get the page to send you to.
    suspend fun begin(kind: String): Answer<Pair<String, String>> {
        // The token is fetched before any box call. When fetching throws, the request never
        // reaches the box.
        val account = try { DigiAccount.accessToken() } catch (e: Exception) {
            // A message containing "can't reach" is passed on as it is; any other failure, or one
            // with no message, asks the person to log in first.
            return Answer.Failed(e.message?.takeIf { it.contains("can't reach") } ?: LOG_IN_FIRST)
        }
        // From here on, an exception becomes the unreachable message rather than a login prompt.
        return try {
            // The account token goes to the box as the body's "account" string.
            val (code, data) = call("POST", "connectors/$kind/begin", buildJsonObject { put("account", account) })
                ?: return Answer.Failed(noBox)
            // A body that does not parse leaves o null, and url, ticket and the error code all
            // read as null.
            val o = json(data)
            // Both values are needed: url is where the person is sent, and ticket is what finish()
            // is called with afterwards.
            val url = str(o, "url"); val ticket = str(o, "ticket")
            // Success needs status 200 and both strings; the pair is url first, then ticket. A 200
            // missing either one becomes Failed with the generic wording unless an error code is
            // present.
            if (code == 200 && url != null && ticket != null) Answer.Got(url to ticket)
            else Answer.Failed(words(str(o, "error"), kind))
        } catch (e: Exception) { Answer.Failed(unreachable) }
    }

    // Finish a one-click connect with its ticket. Null while it is still waiting.
    suspend fun finish(kind: String, ticket: String): Answer<Service>? = try {
        // The ticket from begin() goes back to the box as the body's "ticket" string, and the
        // box's reply decides which of the three outcomes this returns.
        val (code, data) = call("POST", "connectors/$kind/finish", buildJsonObject { put("ticket", ticket) })
            ?: return Answer.Failed(noBox)
        // Parsed once and reused by every branch of the when below.
        val o = json(data)
        // Order matters: the waiting check comes first because a waiting body is also a 200 object
        // and would otherwise be parsed as a Service.
        when {
            // Still waiting, not failing.
            code == 200 && o != null && bool(o, "waiting") == true -> null
            // On a 200 the body itself is the connected service, in the same shape as an overview
            // entry.
            code == 200 && o != null -> Answer.Got(parseService(o))
            else -> Answer.Failed(words(str(o, "error"), kind) + (str(o, "detail")?.let { "\n${guides[kind]?.name ?: kind.replaceFirstChar { c -> c.uppercase() }} said: $it" } ?: ""))
        }
    } catch (e: Exception) { null }

    // Every failure is false.
    suspend fun disconnect(kind: String): Boolean = try {
        // True only for status 200. No box makes call return null, so first is null and the
        // comparison gives false; an empty JSON object is sent as the body.
        call("POST", "connectors/$kind/disconnect", buildJsonObject { })?.first == 200
    } catch (e: Throwable) { false }

    /**
     * A getter, so it reflects target and onBox at the moment the message is built. For a target
     * named Cafe that is not a box it reads "… no key for Cafe's box."
     */
    private val noBox get() = if (onBox) "This device is not connected to a box." else "Vantage has no key for ${target?.name ?: "Kestrel"}'s box."
    /**
     * Also computed on each read. With onBox true it names "your box"; otherwise the target's name
     * is used.
     */
    private val unreachable get() = "This device cannot reach ${if (onBox) "your box" else (target?.name ?: "Kestrel") + "'s box"}. Check Tailscale is on, then try again."

    // The error codes the box sends, turned into words a person can do
    // something with.
    fun words(code: String?, kind: String? = null): String = when {
        // A prefix match, so any code beginning with no-square-shop gets this message.
        code?.startsWith("no-square-shop") == true ->
            "This Square account has more than one shop, and none is named after this business. In Square, give its shop the business's name, and payments show here."
        code == "key-looks-wrong" ->
            "That does not look like the right kind of key. Check the steps above and copy all of it."
        code == "square-app-id" ->
            "That is your Application ID, not the key. On the same Credentials page, look further down for Access token, press Show, and copy that one. It starts with EAAA."
        code == "needs-ixterio-app" ->
            "MYOB only lets in apps it has registered. Kestrel is registering Vantage with MYOB now; this opens as soon as that is done."
        // The two kind-specific shop-looks-wrong cases must stay above the general one, which
        // matches any other kind, or a null kind.
        code == "shop-looks-wrong" && kind == "deputy" ->
            "That did not look like your Deputy address. Use the one you sign in at, like yourbusiness.au.deputy.com."
        code == "shop-looks-wrong" && kind == "lightspeed" ->
            "That store address did not look right. Use the start of the address you sign in at, like yourstore.retail.lightspeed.app."
        code == "shop-looks-wrong" ->
            "That store address did not look right. Use the one ending in .myshopify.com (Shopify shows it under Settings, then Domains)."
        code == "wix-site-looks-wrong" ->
            "That did not have your site's ID in it. Open your site's dashboard in Wix and copy the whole web address from the top of your browser."
        code == "site-looks-wrong" ->
            "That store address did not look right. Use your shop's public web address starting with https, like https://yourshop.com.au."
        // Returned for a key the service turned down, as opposed to key-looks-wrong, which covers
        // a key whose form is wrong.
        code == "key-refused" -> "The service did not accept that key. Make a fresh one and paste it again."
        code == "account-unknown" ->
            "Vantage could not confirm your Kestrel login. Log in again, then press Connect."
        // Both codes give the same message. kind.orEmpty() makes a null kind look up "", which has
        // no guide, so the text starts with "This tool".
        code in listOf("one-click-not-ready", "no-one-click") -> "${guides[kind.orEmpty()]?.name ?: "This tool"} can't connect with one click yet. Kestrel is setting it up."
        code == "connect-unreachable" -> "Vantage can't reach Kestrel just now. Try again in a moment."
        code == "sign-in-declined" ->
            "You chose not to allow it, so nothing was connected. Press Connect to try again."
        code == "sign-in-expired" ->
            "That sign-in took too long or was already used. Press Connect to start again."
        code == "sign-in-no-organisation" ->
            "No business was picked while signing in. Press Connect and choose your business."
        // Uses the guide's name when the kind has one, so kind "xero" gives "Xero did not finish
        // the sign-in…".
        code == "sign-in-refused" ->
            "${guides[kind.orEmpty()]?.name ?: "The tool"} did not finish the sign-in. Press Connect to try again."
        code == "service-unreachable" -> "Your box could not reach the service just now. Try again in a moment."
        code == "licence-lapsed" -> "Your Kestrel licence has ended. Your box and your data are safe. Call Kestrel to renew it."
        // A null code, or any code not matched above, falls to the generic try-again message
        // below.
        code == "not-found" -> "Your box does not keep tool keys yet. Call Kestrel and they will set that up on your box."
        else -> "That did not work just now. Try again in a moment."
    }

    /**
     * Failed extends Answer<Nothing>, and out T lets it stand for any Answer<T>, so one Failed
     * value fits Answer<Overview>, Answer<Service> or Answer<Pair<…>> alike.
     */
    sealed class Answer<out T> { class Got<T>(val value: T) : Answer<T>(); class Failed(val message: String) : Answer<Nothing>() }

    // ---- Connection guides ---------------------------------------------------

    class Field(val id: String, val label: String, val placeholder: String, val icon: String, val secure: Boolean = false, val optional: Boolean = false)

    /**
     * Arguments are often passed by position: name, gives, symbol, tint, steps, hint, then noun.
     * noun defaults to "payment" when a guide leaves it out.
     */
    class Guide(
        val name: String,
        val gives: String,
        val symbol: String,
        val tint: Color,
        val steps: List<String>,
        val hint: String,
        val noun: String = "payment",
        val promise: String? = null,
        val fields: List<Field>? = null,
        val note: String? = null,
    ) {
        /**
         * Without fields the form asks for a single secure field with id "key", labelled "Key",
         * whose placeholder is the guide's hint. Stripe, for example, asks only for a key with
         * placeholder "rk_live_… or rk_test_…", and connect() then sends {"key": …}.
         */
        val asks: List<Field> get() = fields ?: listOf(Field("key", "Key", hint, "key.fill", true))
    }

    /**
     * Takes channels from 0.0 to 1.0 and passes them to Compose's float Color, whose alpha
     * defaults to fully opaque.
     */
    private fun rgb(r: Double, g: Double, b: Double) = Color(r.toFloat(), g.toFloat(), b.toFloat())

    /**
     * Keyed by connector kind, with the same kinds as guides; a kind missing from it simply has no
     * entry to show.
     */
    val about: Map<String, String> = mapOf(
        "stripe" to "Card payments online. Vantage shows each payment and today's takings.",
        "airwallex" to "Company cards. See each card's spending and cap, and freeze, change caps, rename, close or make cards from Money, then Cards.",
        "gocardless" to "Direct debits from your customers' bank accounts. Vantage shows each payment and which ones failed.",
        "revolut" to "Card and Revolut Pay payments. Vantage shows each payment and today's takings.",
        "square" to "Payments at the counter and online. Vantage shows each sale and today's takings.",
        "shopify" to "Your online store. Vantage shows new orders beside the rest of your sales.",
        "klaviyo" to "Email campaigns. Vantage shows your latest campaigns and how many people are on each list.",
        "xero" to "Your accounts. Vantage shows who owes you, what is overdue, bills to pay and what is in the bank.",
        "meta" to "Facebook and Instagram ads. Vantage shows what you spent, the sales they brought in and which campaigns are running.",
        "woocommerce" to "Your WordPress store. Vantage shows new orders beside the rest of your sales.",
        "lightspeed" to "Sales at the counter. Vantage shows each sale and today's takings.",
        "wix" to "Your Wix store. Vantage shows new orders beside the rest of your sales.",
        "squarespace" to "Your Squarespace store. Vantage shows new orders beside the rest of your sales.",
        "paypal" to "PayPal payments. Vantage shows each payment and today's takings.",
        "afterpay" to "Buy now, pay later. Vantage shows each Afterpay order beside your other payments.",
        "mailchimp" to "Email campaigns. Vantage shows your latest campaigns and how many people are on each list.",
        "clicksend" to "Text messages. Vantage shows the texts sent, replies, failures and the credit you have left.",
        "analytics" to "Your website's visitors. Vantage shows visitors today and over the last 7 days.",
        "quickbooks" to "Your accounts. Vantage shows who owes you, what is overdue, bills to pay and what is in the bank.",
        "myob" to "Your accounts. Vantage shows who owes you, what is overdue, bills to pay and what is in the bank.",
        "googlecalendar" to "Your Google calendar. Vantage puts what is on in the next two weeks in your Calendar.",
        "calendly" to "Online bookings. Vantage shows the bookings coming up.",
        "squareappointments" to "Bookings taken through Square. Vantage shows the appointments coming up.",
        "cliniko" to "Clinic appointments. Vantage shows the appointments coming up and open invoices.",
        "servicem8" to "Jobs and quotes. Vantage shows jobs booked in and the quotes still out.",
        "deputy" to "Rosters and hours. Vantage shows who is working today and this week.",
        "xendit" to "QRIS and e-wallet payments in Indonesia. Vantage shows each payment and today's takings.",
        "whatsapp" to "Your WhatsApp Business number. Vantage shows the number's standing and the message templates WhatsApp has approved.",
        "googledrive" to "One shared Google Drive folder. Vantage shows what is in it and what changed this week.",
        "openclaw" to "Your own OpenClaw agents. Vantage lists them in Agents.",
        "hostaway" to "Guest stays. Vantage shows who is arriving today and over the next two weeks.",
        "resend" to "Emails your business sends. Vantage shows what went out, what bounced and what was marked as spam.",
        "vercel" to "Your websites. Vantage shows each site update and any that failed.",
        "supabase" to "Your databases. Vantage shows each project and whether it is healthy.",
        "wise" to "A business account in many currencies. Money shows each balance, every transaction and your bank details, and pays your saved payees after you confirm.",
        "up" to "Your own Up accounts. Money shows each balance and every transaction from the last 30 days. Nothing can be sent from here.",
        "basiq" to "Your accounts at CommBank, NAB, ANZ, Westpac and 170 more, through open banking. Money shows each balance and transaction. Read only.",
    )

    /**
     * One guide per connector kind. connect() and words() look up a guide's name for their
     * messages and fall back to the kind when it is missing. The kinds here are exactly those
     * listed in groups, so each has a place in the ordering.
     */
    val guides: Map<String, Guide> = mapOf(
        "airwallex" to Guide(
            "Airwallex", "Company cards", "creditcard.and.123", rgb(0.98, 0.36, 0.24),
            listOf("In Airwallex, open Developer, then API keys.", "Make a restricted key. Let it see and change cards and cardholders, and see balances and card transactions. Leave anything that moves money off.",
                "If the key only works from certain internet addresses, add your server's address to its list.", "Copy the Client ID and the API key."),
            "Client ID", "card",
            fields = listOf(
                Field("clientId", "Client ID", "Client ID", "person.badge.key.fill"),
                Field("key", "API key", "API key", "key.fill", secure = true))),
        "stripe" to Guide(
            "Stripe", "Cards and payouts", "creditcard.fill", rgb(0.39, 0.36, 1.0),
            listOf("In Stripe, open Developers, then API keys.", "Press Create restricted key and call it Vantage.",
                "Set Payment Intents, Charges, Refunds, Payment Links and Customers to Write. Leave the rest as None, and create it.", "Copy the key (it starts with rk_). A test-mode key works for trying it out."),
            "rk_live_… or rk_test_…"),
        "gocardless" to Guide(
            "GoCardless", "Direct debits", "arrow.triangle.2.circlepath", rgb(0.95, 0.62, 0.20),
            listOf("In GoCardless, open Developers, then API settings. Press Create, then Access token.", "Call it Vantage and choose Read-write access.", "Copy the token (it starts with sandbox_ or live_)."),
            "sandbox_… or live_…"),
        "revolut" to Guide(
            "Revolut", "Card and Revolut Pay", "r.circle.fill", rgb(0.0, 0.46, 0.95),
            listOf("In Revolut Business, open Settings, then APIs, then Merchant API.", "Copy the secret key (it starts with sk_). A sandbox key works for trying it out."),
            "sk_…"),
        "square" to Guide(
            "Square", "Counter and online", "square.fill", rgb(0.10, 0.10, 0.10),
            listOf("Go to developer.squareup.com and sign in with the same login you use for Square.", "Press Create an application and call it Vantage.",
                "Square asks a few questions, like \"What will you build first?\". Press Skip on each.", "Open the app. At the top, switch from Sandbox to Production.",
                "Open Credentials. Skip the Application ID at the top (it starts with sq0idp). Further down, next to Access token, press Show and copy that (it starts with EAAA)."),
            "EAAA…", promise = "It can refund or send a payment link, only after you say yes."),
        "shopify" to Guide(
            "Shopify", "Store orders", "bag.fill", rgb(0.37, 0.56, 0.24),
            listOf("In Shopify, open Settings, then Apps, then Develop apps, and choose Build apps in Dev Dashboard.",
                "Create an app called Vantage. Give it the access scopes write_orders and write_merchant_managed_fulfillment_orders, and release that version.",
                "Install the app on your store.", "From the app's Settings, copy the Client ID and the Secret. Your store address ends in .myshopify.com."),
            "Client ID", "order",
            fields = listOf(
                Field("shop", "Store address", "yourstore.myshopify.com", "storefront.fill"),
                Field("clientId", "Client ID", "Client ID", "person.badge.key.fill"),
                Field("secret", "Secret", "Secret", "key.fill", secure = true, optional = true)),
            note = "Made your app before 2026? Paste its Admin API token (shpat_) as the Client ID and leave the secret empty."),
        "klaviyo" to Guide(
            "Klaviyo", "Email campaigns", "envelope.fill", rgb(0.14, 0.14, 0.14),
            listOf("In Klaviyo, open Settings (your account name, bottom left), then API keys.", "Press Create Private API Key and call it Vantage.",
                "Choose Custom key. Give Campaigns Full Access and everything else Read Access, then create it.", "Copy the key (it starts with pk_)."),
            "pk_…"),
        "xero" to Guide(
            "Xero", "Invoices and bills", "x.circle.fill", rgb(0.07, 0.71, 0.92),
            listOf("In Xero, subscribe to a Custom Connection under Connected apps. Xero charges A\$10 a month for it.",
                "Go to developer.xero.com, open My Apps, press New app, call it Vantage, and choose Custom connection.",
                "Tick invoices, payments, bank transactions, contacts and settings, and the bank summary, aged and profit and loss reports. Choose yourself to authorise it.",
                "Open the email from Xero, press Connect, and pick your organisation.",
                "Back in My Apps, copy the Client ID, then generate the Client secret and copy it."),
            "Client ID", "change",
            fields = listOf(
                Field("clientId", "Client ID", "Client ID", "person.badge.key.fill"),
                Field("secret", "Client secret", "Client secret", "key.fill", secure = true))),
        "meta" to Guide(
            "Meta Ads", "Facebook & Instagram", "megaphone.fill", rgb(0.0, 0.40, 0.95),
            listOf("Go to developers.facebook.com, press Create app, choose \"Create & manage ads with Marketing API\", and link it to your business.",
                "In Meta Business Settings, open Users, then System users, press Add, and call it Vantage.",
                "Press Assign assets. Add your ad account with full control, and add the app.",
                "Press Generate new token. Pick the app, set it to never expire, tick ads_read and ads_management, then copy the token.",
                "Your ad account ID is in Ads Manager under Settings. It is a long number."),
            "Token", "campaign change",
            fields = listOf(
                Field("key", "Token", "EAA…", "key.fill", secure = true),
                Field("account", "Ad account ID", "1234567890", "number"))),
        "woocommerce" to Guide(
            "WooCommerce", "Store orders", "cart.fill", rgb(0.50, 0.33, 0.70),
            listOf("In WordPress, open WooCommerce, then Settings, then Advanced, then REST API.",
                "Press Add key. Call it Vantage, choose an admin user, and set Permissions to Read/Write.",
                "Press Generate API key, then copy the Consumer key (ck_) and the Consumer secret (cs_). They show only once."),
            "ck_…", "order",
            fields = listOf(
                Field("site", "Store address", "https://yourshop.com.au", "globe"),
                Field("key", "Consumer key", "ck_…", "person.badge.key.fill", secure = true),
                Field("secret", "Consumer secret", "cs_…", "key.fill", secure = true))),
        "lightspeed" to Guide(
            "Lightspeed", "Sales at the counter", "flame.fill", rgb(0.93, 0.20, 0.20),
            listOf("Sign in to Lightspeed Retail. Your store address is the start of the web address: yourstore.retail.lightspeed.app.",
                "Open Setup, then Personal tokens (newer stores call it Apps).",
                "Older stores: press Add personal token, call it Vantage, and copy it.",
                "Newer stores: press Start setup to make a private app, give it sales, retailer and outlet access, approve it, then copy its token."),
            "Token", "sale",
            fields = listOf(
                Field("shop", "Store address", "yourstore.retail.lightspeed.app", "storefront.fill"),
                Field("key", "Token", "Token", "key.fill", secure = true)),
            note = "Tokens need Lightspeed's Plus plan."),
        "wix" to Guide(
            "Wix", "Store orders", "w.square.fill", rgb(0.10, 0.10, 0.10),
            listOf("In Wix, open your site's dashboard and copy the web address at the top of your browser. Your site's ID is in it.", "Go to manage.wix.com/account/api-keys and press Generate API Key.",
                "Call it Vantage. Under permissions, choose Wix Stores and eCommerce (read and manage orders) and Site properties. Generate it.", "Copy the key."),
            "Key", "order",
            fields = listOf(
                Field("site", "Dashboard address or site ID", "https://manage.wix.com/dashboard/…", "globe"),
                Field("key", "API key", "API key", "key.fill", secure = true))),
        "squarespace" to Guide(
            "Squarespace", "Store orders", "square.stack.3d.up.fill", rgb(0.10, 0.10, 0.10),
            listOf("In Squarespace, open Settings, then Advanced, then Developer API Keys.",
                "Press Generate key and call it Vantage. Give Orders \"Read and write\", and Transactions \"Read only\".", "Copy the key. Squarespace shows it only once."),
            "Key", "order", note = "Keys come with Squarespace's Commerce Advanced plan."),
        "paypal" to Guide(
            "PayPal", "PayPal payments", "p.circle.fill", rgb(0.0, 0.19, 0.53),
            listOf("Go to developer.paypal.com and log in with your PayPal business account.",
                "Open Apps & Credentials, choose Live at the top, and press Create App. Call it Vantage.", "Open the app's settings, tick Transaction search, and press Save.", "Copy the Client ID and the Secret."),
            "Client ID",
            fields = listOf(
                Field("clientId", "Client ID", "Client ID", "person.badge.key.fill"),
                Field("secret", "Secret", "Secret", "key.fill", secure = true)),
            note = "PayPal can take a few hours to switch on Transaction search. If it says no at first, try again later."),
        "afterpay" to Guide(
            "Afterpay", "Buy now, pay later", "arrow.2.squarepath", rgb(0.70, 0.99, 0.89),
            listOf("Log in to the Afterpay Business Hub as an admin.", "Open Settings. Your Merchant ID and Secret Key are there.",
                "Copy both. Can't find the Secret Key? Afterpay emailed it when your account was made, or Merchant Support can send it again."),
            "Merchant ID",
            fields = listOf(
                Field("merchantId", "Merchant ID", "Merchant ID", "number"),
                Field("secret", "Secret Key", "Secret Key", "key.fill", secure = true))),
        "mailchimp" to Guide(
            "Mailchimp", "Email campaigns", "envelope.open.fill", rgb(1.0, 0.88, 0.0),
            listOf("In Mailchimp, press your profile picture, then Profile, then Extras, then API keys.", "Press Create A Key, call it Vantage, and generate it.", "Copy the key. It ends in something like -us21."),
            "…-us21", "campaign"),
        "clicksend" to Guide(
            "ClickSend", "Text messages", "message.fill", rgb(0.0, 0.55, 0.95),
            listOf("Log in to the ClickSend dashboard.", "Open Developers, then API Credentials.", "Copy your Username and your API key."),
            "API key", "text",
            fields = listOf(
                Field("username", "Username", "Username", "person.fill"),
                Field("key", "API key", "API key", "key.fill", secure = true))),
        "analytics" to Guide(
            "Google Analytics", "Website visitors", "chart.line.uptrend.xyaxis", rgb(0.98, 0.60, 0.0),
            listOf("Go to console.cloud.google.com, make a project called Vantage, and turn on the Google Analytics Data API.",
                "Open IAM & Admin, then Service accounts. Make one called vantage, then under Keys add a JSON key. A file downloads.",
                "In Google Analytics, open Admin, then Property access management. Add the service account's email address as a Viewer.", "Open Admin, then Property details, and copy the Property ID (a number).",
                "Open the downloaded file in Notepad, copy everything in it, and paste it below."),
            "Key file", "visit",
            promise = "The key can only read your Analytics.",
            fields = listOf(
                Field("property", "Property ID", "123456789", "number"),
                Field("key", "Key file (paste everything in it)", "{ \"type\": \"service_account\", … }", "doc.text.fill", secure = true))),
        "quickbooks" to Guide(
            "QuickBooks", "Invoices and bills", "q.circle.fill", rgb(0.17, 0.63, 0.11),
            listOf("Go to developer.intuit.com and sign in with your QuickBooks login. Open My Hub, then App dashboard, and press Create an app. Choose QuickBooks Online and call it Vantage.",
                "Tick the Accounting permission. Open Keys and credentials under Production, and copy the Client ID and Client secret.",
                "Open the OAuth Playground (developer.intuit.com/app/developer/playground). Pick your Vantage app, tick Accounting, and press Get authorization code, then Connect, then Get tokens.",
                "Copy the Refresh token and the Realm ID shown on that page. The Realm ID is your company's number."),
            "Client ID", "change",
            fields = listOf(
                Field("clientId", "Client ID", "Client ID", "person.badge.key.fill"),
                Field("secret", "Client secret", "Client secret", "key.fill", secure = true),
                Field("refreshToken", "Refresh token", "Refresh token", "arrow.triangle.2.circlepath", secure = true),
                Field("realm", "Realm ID (company number)", "Realm ID", "number"))),
        "myob" to Guide(
            "MYOB", "Invoices and bills", "m.circle.fill", rgb(0.42, 0.16, 0.85),
            listOf("MYOB only lets in apps it has registered. Kestrel is registering Vantage with MYOB.",
                "Once that is approved, you sign in to MYOB and choose your company file.",
                "MYOB then shows a sign-in code and your business ID. Copy both here."),
            "Code", "change",
            fields = listOf(
                Field("code", "Sign-in code", "Code", "key.fill", secure = true),
                Field("businessId", "Business ID", "Business ID", "number"))),
        "googlecalendar" to Guide(
            "Google Calendar", "Your calendar", "calendar", rgb(0.26, 0.52, 0.96),
            listOf("Go to console.cloud.google.com, make a project called Vantage (or use the one from Analytics), and turn on the Google Calendar API.",
                "Open IAM & Admin, then Service accounts. Make one called vantage, then under Keys add a JSON key. A file downloads.",
                "In Google Calendar, open your calendar's Settings and sharing. Under Share with specific people, add the service account's email and choose Make changes to events.",
                "Copy the Calendar ID from Integrate calendar on the same page. For your main calendar, it is your email address.",
                "Open the downloaded file in Notepad, copy everything in it, and paste it below."),
            "Key file", "event",
            fields = listOf(
                Field("calendar", "Calendar ID", "you@yourbusiness.com.au", "calendar"),
                Field("key", "Key file (paste everything in it)", "{ \"type\": \"service_account\", … }", "doc.text.fill", secure = true))),
        "calendly" to Guide(
            "Calendly", "Bookings", "calendar.badge.clock", rgb(0.0, 0.42, 1.0),
            listOf("In Calendly, open Integrations & apps, then API and webhooks.", "Press Generate new token and call it Vantage.", "Copy the token. Calendly shows it only once."),
            "Token", "booking"),
        "squareappointments" to Guide(
            "Square Appointments", "Bookings", "calendar.circle.fill", rgb(0.10, 0.10, 0.10),
            listOf("This uses the same Access token as Square payments. If Square is connected already, copy the same token again.",
                "Otherwise: go to developer.squareup.com, open your app (or make one called Vantage), then Credentials.",
                "Under Production, find Access token, press Show, and copy it. It starts with EAAA."),
            "EAAA…", "appointment"),
        "cliniko" to Guide(
            "Cliniko", "Appointments", "cross.case.fill", rgb(0.0, 0.60, 0.53),
            listOf("In Cliniko, open My info (your name, top right), then Manage API keys.", "Press Add an API key and call it Vantage.", "Copy the key. It ends in your region, like -au2."),
            "Key", "appointment",
            note = "The key can see what your Cliniko login can see. Patient details stay on your box."),
        "servicem8" to Guide(
            "ServiceM8", "Jobs and quotes", "wrench.and.screwdriver.fill", rgb(0.0, 0.47, 0.84),
            listOf("In ServiceM8, open Settings, then API Keys.", "Press Generate API Key and call it Vantage.", "Copy the key."),
            "Key", "job"),
        "deputy" to Guide(
            "Deputy", "Rosters and hours", "person.2.fill", rgb(0.20, 0.29, 0.86),
            listOf("Copy the address you sign in to Deputy at, like yourbusiness.au.deputy.com.",
                "Go to once.deputy.com/my/oauth_clients and press Get an access token. Call it Vantage.", "Copy the token. Deputy shows it only once."),
            "Token", "shift",
            fields = listOf(
                Field("install", "Deputy address", "yourbusiness.au.deputy.com", "globe"),
                Field("key", "Access token", "Token", "key.fill", secure = true)),
            note = "Needs a Deputy admin login."),
        "xendit" to Guide(
            "Xendit", "QRIS and e-wallets", "x.square.fill", rgb(0.04, 0.30, 1.0),
            listOf("In the Xendit dashboard, open Settings, then API Keys (under Developers).", "Press Generate secret key and call it Vantage.",
                "Give Money-in Write, and Balance and Transactions Read. Leave Money-out as None, so the key can never send money out.",
                "Copy the key (it starts with xnd_production_). A test-mode key (xnd_development_) works for trying it out."),
            "xnd_production_…"),
        "whatsapp" to Guide(
            "WhatsApp Business", "Your business number", "bubble.left.and.bubble.right.fill", rgb(0.15, 0.83, 0.40),
            listOf("You need your number on the WhatsApp Business Platform (Meta's Cloud API), not only the WhatsApp Business app.",
                "In Meta Business Settings (business.facebook.com), open Users, then System users. Add one called Vantage, as an Admin.",
                "Press Assign assets. Choose your WhatsApp account and give it full control.", "Press Generate new token. Pick your WhatsApp app, set it to never expire, and tick whatsapp_business_messaging and whatsapp_business_management. Copy the token.",
                "In developers.facebook.com, open your app, then WhatsApp, then API Setup. Copy the Phone number ID and the WhatsApp Business Account ID shown there."),
            "Token", "template",
            promise = "It sends from your number only once you say yes.",
            fields = listOf(
                Field("phone", "Phone number ID", "1029384756…", "phone.fill"),
                Field("waba", "WhatsApp Business Account ID", "5647382910…", "number"),
                Field("key", "Token", "EAA…", "key.fill", secure = true)),
            note = "Customer messages arrive here once Kestrel turns on forwarding for your box."),
        "googledrive" to Guide(
            "Google Drive", "One shared folder", "folder.fill", rgb(0.26, 0.52, 0.96),
            listOf("Go to console.cloud.google.com, make a project called Vantage, and turn on the Google Drive API.",
                "Open IAM & Admin, then Service accounts. Make one called vantage, then under Keys add a JSON key. A file downloads.",
                "In Google Drive, share the folder your box should see with the service account's email address, as an Editor. On Google Workspace, your admin may need to allow sharing outside your organisation.",
                "Copy the folder's link from your browser.", "Open the downloaded file in Notepad, copy everything in it, and paste it below."),
            "Key file", "file",
            promise = "Your box sees that folder only.",
            fields = listOf(
                Field("folder", "Folder link", "https://drive.google.com/drive/folders/…", "folder.fill"),
                Field("key", "Key file (paste everything in it)", "{ \"type\": \"service_account\", … }", "doc.text.fill", secure = true))),
        "openclaw" to Guide(
            "OpenClaw", "Your own agents", "person.2.wave.2.fill", rgb(0.86, 0.24, 0.20),
            listOf("On the machine that runs your OpenClaw, open the file .openclaw/openclaw.json in its home folder. Under gateway, then auth, copy the token.",
                "Copy the address your OpenClaw is reached at from this box, like https://your-machine.your-tailnet.ts.net.",
                "Paste both below and press Connect.",
                "Straight away, on the OpenClaw machine, run openclaw devices list. Find Vantage box under Pending and run openclaw devices approve with its request number. The request lasts a few minutes; if it has gone, press Connect again. This is needed once only."),
            "Token", "agent",
            promise = "Your box asks to read and talk to your agents, nothing more. Removing it in OpenClaw cuts it off.",
            fields = listOf(
                Field("address", "OpenClaw address", "https://your-machine.your-tailnet.ts.net", "globe"),
                Field("key", "Gateway token", "Token", "key.fill", secure = true)),
            note = "Until you approve it there, this shows Waiting for approval."),
        "hostaway" to Guide(
            "Hostaway", "Guest stays", "house.fill", rgb(0.98, 0.36, 0.21),
            listOf("In Hostaway, open Settings, then Hostaway API.", "Press Create and call it Vantage.", "Copy your Account ID and the API key. Hostaway shows the key only once."),
            "Key", "stay",
            fields = listOf(
                Field("account", "Account ID", "12345", "number"),
                Field("key", "API key", "API key", "key.fill", secure = true))),
        "resend" to Guide(
            "Resend", "Emails you send", "paperplane.fill", rgb(0.10, 0.10, 0.10),
            listOf("In Resend, open API Keys.", "Press Create API Key and call it Vantage.", "Set Permission to Full access.", "Copy the key (it starts with re_)."),
            "re_…"),
        "vercel" to Guide(
            "Vercel", "Websites", "triangle.fill", rgb(0.05, 0.05, 0.05),
            listOf("In Vercel, press your picture (top right), then Account Settings, then Tokens.",
                "Call the token Vantage. For Scope, choose the team your sites are in (or Full Account). For Expiration, choose No expiration.",
                "Press Create, then copy the token. Vercel shows it only once."),
            "Token"),
        "supabase" to Guide(
            "Supabase", "Databases", "cylinder.split.1x2.fill", rgb(0.24, 0.81, 0.56),
            listOf("In Supabase, press your picture (top right), then Account preferences, then Access Tokens.",
                "Press Generate new token and call it Vantage.", "Copy the token (it starts with sbp_). Not a project's anon or service_role key."),
            "sbp_…"),
        "wise" to Guide(
            "Wise", "Business account", "building.columns", rgb(0.62, 0.91, 0.44),
            listOf("Sign in to Wise Business on the web.", "Open Settings, then Developer tools (under Accounting integrations on some accounts), then API tokens.",
                "Make a new token and call it Vantage. Choose Full access to pay your payees from Vantage, or Read only to see balances and transactions only.",
                "Copy the token and paste it below."),
            "Wise API token", "transaction",
            promise = "Nothing is paid without you confirming it first.",
            fields = listOf(
                Field("key", "API token", "Wise API token", "key.fill", secure = true)),
            note = "Only a Wise Business account works, not a personal one."),
        "up" to Guide(
            "Up", "Your own Up accounts", "building.columns", rgb(1.0, 0.44, 0.35),
            listOf("Open the Up app on your phone.", "Swipe right to open the side menu, then press Data sharing.",
                "Press Personal Access Token and follow Up's steps to make one.", "Copy the token (it starts with up:) and paste it below."),
            "up:…", "transaction",
            promise = "It only reads your accounts. Nothing can be sent from here.",
            fields = listOf(
                Field("key", "Personal access token", "up:…", "key.fill", secure = true)),
            note = "For your own Up accounts. Up's terms keep its API to personal use."),
        "basiq" to Guide(
            "Your banks", "CommBank, NAB, ANZ, Westpac and more", "building.columns", rgb(0.16, 0.42, 0.86),
            listOf("Paste the Basiq API key Kestrel gave you.",
                "Type the business's email. Your banks are kept under it, so you link them once.",
                "Press Connect. Then open Money, press Link your bank, and allow it on your bank's own page.",
                "Reconnecting? Add the Basiq user id from before, and the banks already linked stay linked."),
            "Basiq API key", "transaction",
            promise = "Through open banking. Read only: nothing can be sent from here.",
            fields = listOf(
                Field("key", "Basiq API key", "Basiq API key", "key.fill", secure = true),
                Field("email", "Business email", "you@yourbusiness.com.au", "envelope.fill"),
                // Only needed when reconnecting.
                Field("userId", "Basiq user id (only if reconnecting)", "Basiq user id", "person.badge.key.fill", optional = true))),
    )

    // ---- Groups and wording --------------------------------------------------

    val groups: List<Pair<String, List<String>>> = listOf(
        "Payments" to listOf("stripe", "square", "paypal", "afterpay", "gocardless", "revolut", "xendit"),
        "Company cards" to listOf("airwallex"),
        "Bank accounts" to listOf("wise", "up", "basiq"),
        "Stores and tills" to listOf("shopify", "woocommerce", "wix", "squarespace", "lightspeed"),
        "Accounting" to listOf("xero", "myob", "quickbooks"),
        "Bookings and calendar" to listOf("googlecalendar", "calendly", "squareappointments", "cliniko", "servicem8", "hostaway"),
        "Staff" to listOf("deputy"),
        "Messages" to listOf("whatsapp"),
        "Files" to listOf("googledrive"),
        "Agents" to listOf("openclaw"),
        "Marketing and email" to listOf("meta", "mailchimp", "klaviyo", "clicksend", "resend", "analytics"),
        "Websites" to listOf("vercel", "supabase"),
        "Other" to emptyList(),
    )

    /**
     * Returns the first group whose list holds the kind. "Other" has an empty list, so it is
     * reached only through the fallback, for a kind not listed anywhere.
     */
    fun group(kind: String): String = groups.firstOrNull { it.second.contains(kind) }?.first ?: "Other"

    // Names used in a market's own heading.
    val countryNames = mapOf("AU" to "Australia", "ID" to "Indonesia", "SA" to "Saudi Arabia", "PH" to "the Philippines")

    // Tools filed under a market's own heading.
    val featured = mapOf(
        "ID" to listOf("xendit", "whatsapp", "googledrive"),
        "SA" to listOf("whatsapp", "googledrive"),
    )

    /**
     * A code missing from countryNames is used as it stands: "ID" gives "Popular in Indonesia",
     * while "NZ" gives "Popular in NZ".
     */
    fun localGroup(country: String) = "Popular in ${countryNames[country] ?: country}"

    /**
     * "AU" gives "Outside Australia"; every other country gives "Australia only".
     */
    fun elsewhereGroup(country: String) = if (country == "AU") "Outside Australia" else "Australia only"

    // Outside Australia the market's own heading comes first; the heading for
    // tools from elsewhere always comes last.
    fun groups(country: String): List<Pair<String, List<String>>> {
        // Australia gets no heading of its own, so for "AU" this adds nothing.
        val seam = if (country == "AU") emptyList() else listOf(localGroup(country) to emptyList<String>())
        // The local and elsewhere headings have empty lists; group(Service, country) is what puts
        // services under them. For "ID" the order is "Popular in Indonesia", the thirteen fixed
        // groups, then "Australia only".
        return seam + groups + listOf(elsewhereGroup(country) to emptyList())
    }

    // Featured tools go under the market's own heading; otherwise the markets
    // a service lists decide, and without them its kind does.
    fun group(s: Service, country: String): String {
        // Featured kinds win for non-Australian markets. Country "ID" and kind "xendit" give
        // "Popular in Indonesia" whatever markets says. A country with no featured list, such as
        // "PH", reads null and skips this.
        if (country != "AU" && featured[country]?.contains(s.kind) == true) return localGroup(country)
        // With no markets list the kind decides, in any country, for example "Payments" for
        // stripe.
        val markets = s.markets ?: return group(s.kind)
        // For "ID" with markets ["AU"], this gives "Australia only"; for "AU" with markets ["ID"],
        // it gives "Outside Australia".
        if (country !in markets) return elsewhereGroup(country)
        // A listed market keeps the normal group in Australia; elsewhere it goes under the
        // market's own heading. Country "ID", markets ["ID"] and kind "deputy" give "Popular in
        // Indonesia".
        return if (country == "AU") group(s.kind) else localGroup(country)
    }

    /**
     * The position in the flattened group lists, so stripe is 0 and airwallex is 7. A kind not
     * listed gets the total count, 37, which places it after every listed kind; the list is
     * rebuilt on each call.
     */
    fun rank(kind: String): Int =
        groups.flatMap { it.second }.indexOf(kind).let { if (it < 0) groups.sumOf { g -> g.second.size } else it }
}
