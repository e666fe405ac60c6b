/*
 * Loads a business's money figures for a page and runs money actions. It asks the current
 * business's box through call, which adds the business to every query, and turns the JSON reply
 * into a Page with parse. load tries the merged payments route first and falls back to the
 * Stripe-only route when the box answers 404; only then cuts a merged Page down to one source's
 * rows. act and mail post actions and pay-link mails, turning status codes and error words into a
 * Done or Mailed, or into text to show. When a sample flag is set, load, payout, act and mail
 * answer from Sample and never reach the box.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Keeps no state of its own: sample is read from the environment on each access and the target
 * business on each call, so either can change between two calls.
 */
object StripePage {
    /**
     * load and loadStripe return this as nullable, so a caller sees three outcomes: Ok with a
     * page, Failed with words to show, or null when the box answered but there is nothing to show.
     */
    sealed class Got { class Ok(val page: Page) : Got(); class Failed(val message: String) : Got() }

    // sample data is shown when either sample flag is set
    val sample: Boolean
        get() = System.getenv("VANTAGE_PAYMENTS_SAMPLE") == "1" ||
            System.getenv("VANTAGE_MAIL_SAMPLE") != null

    /**
     * Worked out on each read, so it follows whichever business is the target at that moment.
     */
    private val noBox: String
        get() {
            val who = BoxConnectors.target
            // onBox picks the wording; the other message names the target business and uses a
            // fixed name when there is no target.
            return if (BoxConnectors.onBox) "This device is not connected to a box."
            else "This computer has no key for ${who?.name ?: "Example Co"}'s box."
        }

    /** The money the box reports, merged across its connected sources. */
    data class Page(
        val currency: String = "AUD",
        val account: Account? = null,
        val balance: Balance? = null,
        val fees: Fees? = null,
        val payments: List<Pay> = emptyList(),
        val payouts: List<Payout> = emptyList(),
        val disputes: List<Dispute> = emptyList(),
        val subscriptions: List<Sub> = emptyList(),
        val links: List<Link> = emptyList(),
        val waiting: List<String> = emptyList(),
        val signedIn: Boolean? = null,
        val invoices: List<Invoice> = emptyList(),
        val discounts: List<Code> = emptyList(),
        val clients: List<Client> = emptyList(),
        val quotes: List<QuoteRow> = emptyList(),
        val sources: List<Src> = emptyList(),
        val default: String? = null,
    )

    /** A quote still open. */
    class QuoteRow(val id: String, val who: String? = null, val email: String? = null, val lines: List<InvLine> = emptyList())

    /**
     * A money source the box knows, with what it can do and
     * [waiting], what couldn't be read from it this time.
     */
    class Src(
        val kind: String,
        val name: String,
        val ok: Boolean = true,
        val problem: String? = null,
        val mode: String? = null,
        val can: List<String>? = null,
        val waiting: List<String>? = null,
    )

    /**
     * Built from the reply's account object, or from the Stripe entry of its accounts list when
     * that object is absent; both fields may be missing.
     */
    class Account(val name: String?, val needs: Boolean?)
    /**
     * Both figures must be in the reply, or the whole parse fails.
     */
    class Balance(val ready: Double, val clearing: Double)
    /**
     * Read from the reply's fees object; month and taken are both required once the object is
     * there.
     */
    class Fees(val month: Double, val taken: Double)

    /**
     * A data class so that Sample can copy rows and set a source, fees or via on them.
     */
    data class Pay(
        val id: String,
        val amount: Double,
        val currency: String = "AUD",
        val status: String,
        val intent: String? = null,
        val refunded: Double? = null,
        val at: String? = null,
        val who: String? = null,
        val email: String? = null,
        val what: String? = null,
        val ref: String? = null,
        val card: String? = null,
        val wallet: String? = null,
        val fee: Double? = null,
        val net: Double? = null,
        val available: String? = null,
        val failure: String? = null,
        val receipt: String? = null,
        val dispute: String? = null,
        val receiptNumber: String? = null,
        val via: String? = null,
        val source: String? = null,
    ) {
        /** Which source the row belongs to; a row without one is Stripe's. */
        val src: String get() = source ?: "stripe"
    }

    /**
     * Has no src getter, so only() applies the same rule inline: a payout with no source counts as
     * Stripe's.
     */
    class Payout(
        val id: String,
        val amount: Double,
        val currency: String = "AUD",
        val at: String? = null,
        val status: String,
        val automatic: Boolean? = null,
        val bank: String? = null,
        val failure: String? = null,
        val source: String? = null,
    )

    /**
     * Filtered by source the same way as Payout; with no source it counts as Stripe's.
     */
    class Dispute(
        val id: String,
        val charge: String? = null,
        val amount: Double,
        val reason: String? = null,
        val status: String,
        val answer: Boolean? = null,
        val due: String? = null,
        val submitted: Boolean? = null,
        val source: String? = null,
    )

    /**
     * How often a subscription charges; parse needs both unit and count, so an every object that
     * lacks either fails the whole page.
     */
    class Every(val unit: String, val count: Int)

    /** One line of an invoice or a quote, in cents. */
    class InvLine(val what: String?, val cents: Int)

    /**
     * Money is in whole cents. In the sample, a 18000 line with 1800 GST gives a totalCents of
     * 19800, and owingCents starts equal to it until paid.
     */
    class Invoice(
        val id: String, val number: String? = null, val who: String? = null,
        val email: String? = null, val what: String? = null,
        val lines: List<InvLine> = emptyList(), val totalCents: Int, val gstCents: Int = 0,
        val owingCents: Int = 0,
        val currency: String = "AUD", val status: String,
        val dueAt: String? = null, val sentAt: String? = null, val paidAt: String? = null,
        val url: String? = null, val pdf: String? = null, val quote: String? = null,
    )

    /**
     * amount is a Double in major units, unlike the cent fields of Invoice.
     */
    class Sub(
        val id: String,
        val status: String,
        val who: String? = null,
        val email: String? = null,
        val plan: String? = null,
        val amount: Double,
        val currency: String = "AUD",
        val every: Every? = null,
        val next: String? = null,
        val resumes: String? = null,
        val since: String? = null,
        val endedAt: String? = null,
        val source: String? = null,
    )

    /**
     * A data class, like Pay, so Sample.page can copy Stripe's links and tag them with a source.
     */
    data class Link(
        val id: String,
        val url: String? = null,
        val active: Boolean? = null,
        val amount: Double? = null,
        val what: String? = null,
        val who: String? = null,
        val reusable: Boolean? = null,
        // no source means Stripe
        val source: String? = null,
    ) { val src: String get() = source ?: "stripe" }

    /** Something an action returned. */
    class Done(
        val done: String,
        val id: String? = null,
        val url: String? = null,
        val amount: Double? = null,
        val arrives: String? = null,
        val ends: String? = null,
        val invoice: Invoice? = null,
        val code: Code? = null,
        val email: String? = null,
        val name: String? = null,
        val owingCents: Int? = null,
        val currency: String? = null,
    )

    /** A discount code. */
    class Code(
        val id: String,
        val code: String,
        val percent: Double? = null,
        val cents: Int? = null,
        val currency: String? = null,
        val what: String? = null,
        val used: Int = 0,
        val maxUses: Int? = null,
        val newCustomersOnly: Boolean = false,
        val endsAt: String? = null,
        val status: String,
    )

    /** The lines one payout is made of, and the charges it covers. */
    class Part(val id: String, val lines: List<Pair<String, Double>>, val charges: List<String>)

    /**
     * Sends a request to the current business's box, with the business added to the query.
     * Null when there is no box to reach.
     */
    private suspend fun call(method: String, path: String, body: JsonElement? = null): Pair<Int, ByteArray>? {
        /**
         * No target business means no box to ask, and the caller reports noBox.
         */
        val who = BoxConnectors.target ?: return null
        /**
         * A target that isn't itself a box is reached only once AgentsApi is ready.
         */
        if (!who.isBox && !AgentsApi.ready) return null
        /**
         * The business goes after any query already in the path:
         * "connectors/together/payments?fresh=1" becomes "...?fresh=1&business=<id>", and a path
         * with no query gets "?business=<id>".
         */
        return Route.send(method, "$path${if ("?" in path) "&" else "?"}business=${who.id}", body)
    }

    /**
     * Bad UTF-8, bad JSON or a reply that isn't an object all become null through runCatching, so
     * callers test for null instead of catching.
     */
    private fun json(b: ByteArray): JsonObject? =
        runCatching { Json.parseToJsonElement(String(b, Charsets.UTF_8)).obj }.getOrNull()

    /** A source kind's display name. */
    fun nameOf(k: String?): String = when (k) {
        "stripe" -> "Stripe"
        "revolut" -> "Revolut"
        "square" -> "Square"
        "paypal" -> "PayPal"
        "afterpay" -> "Afterpay"
        "gocardless" -> "GoCardless"
        "xendit" -> "Xendit"
        else -> (k ?: "Stripe").replaceFirstChar { it.uppercase() }
    }

    /** One source's share of a merged page. Null keeps the whole page. */
    fun only(all: Page, k: String?): Page {
        // A null kind means the merged view, so the page comes back as it is.
        if (k == null) return all
        // Every field not named here, such as clients, quotes, account, sources and default, is
        // kept as it is for any kind.
        val mine = all.copy(
            payments = all.payments.filter { it.src == k },
            payouts = all.payouts.filter { (it.source ?: "stripe") == k },
            disputes = all.disputes.filter { (it.source ?: "stripe") == k },
            subscriptions = all.subscriptions.filter { (it.source ?: "stripe") == k },
            links = all.links.filter { it.src == k },
        )
        // balance, fees, invoices and discounts are Stripe's; another source takes its own waiting list
        return if (k == "stripe") mine
        else mine.copy(
            balance = null,
            fees = null,
            waiting = all.sources.firstOrNull { it.kind == k }?.waiting ?: emptyList(),
            invoices = emptyList(),
            discounts = emptyList(),
        )
    }

    /**
     * fresh adds "fresh=1" to the query; what the box does with it isn't decided here.
     */
    suspend fun load(fresh: Boolean): Got? {
        // The sample check comes before any network call, so no box is needed in sample mode.
        if (sample) {
            // holds the sample back so the loading state can be watched
            if (System.getenv("VANTAGE_PAYMENTS_LOADING") == "1") delay(60_000)
            // Sample.page always lists sources, so the empty-sources null below never applies
            // here.
            return Got.Ok(Sample.page)
        }
        // Only failures not caught on the way reach the catch below, chiefly from sending the
        // request; a bad reply body is handled by runCatching first.
        try {
            // No target or no ready route gives null from call, turned here into the noBox words
            // rather than a network error.
            val p = call("GET", "connectors/together/payments${if (fresh) "?fresh=1" else ""}")
                ?: return Got.Failed(noBox)
            val (code, bytes) = p
            if (code == 200) {
                // A body that isn't a JSON object trips the !! and a missing required field throws
                // inside parse; both end in the same update message.
                val page = runCatching { parse(json(bytes)!!) }.getOrNull()
                    ?: return Got.Failed("Your box answered in a way this copy of the app doesn't read yet. Update the app, then try again.")
                // A merged page with no sources is returned as null, not as an empty page.
                return if (page.sources.isEmpty()) null else Got.Ok(page)
            }
            // Any status other than 200 or 404 shows the box's error word through
            // BoxConnectors.words.
            if (code != 404) return Got.Failed(BoxConnectors.words(json(bytes).str("error")))
            // a box without the merged route answers 404: read Stripe alone instead
            return loadStripe(fresh)
        } catch (_: Exception) {
            // Any exception thrown while asking is reported as the box being out of reach.
            return Got.Failed("This computer can't reach your box right now. Check it's online, then try again.")
        }
    }

    private suspend fun loadStripe(fresh: Boolean): Got? {
        // Built the same way as in load, and call still adds the business after it.
        val q = if (fresh) "?fresh=1" else ""
        try {
            // As in load, no box to reach gives the noBox words.
            val p = call("GET", "connectors/stripe/money$q") ?: return Got.Failed(noBox)
            val (code, bytes) = p
            return when (code) {
                200 -> {
                    // The same parse as the merged route, so a Stripe-only reply must have the
                    // same shape.
                    val page = runCatching { parse(json(bytes)!!) }.getOrNull()
                        ?: return Got.Failed("Your box answered in a way this copy of the app doesn't read yet. Update the app, then try again.")
                    // Stripe is the only source such a box has
                    Got.Ok(page.copy(sources = listOf(Src("stripe", "Stripe", true,
                        can = listOf("paylink", "refund", "linkoff", "payout")))))
                }
                // Both statuses give null, the same outcome as a merged page with no sources.
                404, 409 -> null
                else -> Got.Failed(BoxConnectors.words(json(bytes).str("error")))
            }
        } catch (_: Exception) {
            // Same words as load's catch, for any exception thrown while asking.
            return Got.Failed("This computer can't reach your box right now. Check it's online, then try again.")
        }
    }

    /** One payout opened: its lines and the charges it covers. */
    suspend fun payout(id: String): Part? {
        // Sample payouts are opened from the Sample texts, keyed by id.
        if (sample) return Sample.part(id)
        // A thrown call becomes null here, as does no box to reach on the next line.
        val r = runCatching { call("GET", "connectors/stripe/money/payout/$id") }.getOrNull()
        val p = r ?: return null
        // Any status other than 200 gives null, with no error words, unlike load.
        if (p.first != 200) return null
        // A reply without an id or a lines array makes part throw, which also gives null.
        return runCatching { part(json(p.second)!!) }.getOrNull()
    }

    /**
     * Runs an action on a source through the box. Returns what was done,
     * or the words to show instead.
     */
    suspend fun act(
        name: String, ask: Map<String, Any?>, src: String = "stripe"
    ): Pair<Done?, String?> {
        // every call carries a new random key
        val all = ask + ("key" to UUID.randomUUID().toString())
        // The sample answers come before the box is checked, so the key added above is never sent
        // in sample mode.
        if (sample) {
            // Holds the sample answer back long enough for a busy state to show.
            delay(600)
            when (name) {
                "fixcard" -> return Done(
                    name, url = "https://invoice.stripe.com/i/test_vantage",
                    email = "priya@example.com", name = "Priya Shah", owingCents = 4900, currency = "AUD",
                ) to null
                else -> return Done(
                    name,
                    id = if (name == "paylink") "plink_testvantage" else null,
                    url = if (name == "paylink") {
                        // In sample mode only paylink gets an id and url, and the url follows the
                        // source asked for. amount is kept only when the caller passed a Double:
                        // 240.0 comes back, an Int 240 comes back as null.
                        if (src == "revolut") "https://checkout.revolut.com/payment-link/test_vantage"
                        else "https://buy.stripe.com/test_vantage"
                    } else null,
                    amount = all["amount"] as? Double,
                ) to null
            }
        }
        // Any exception below is read as not reaching the box, and the words say nothing was
        // changed.
        try {
            // all is always a Map, so toJson gives a JsonObject; entries with a null value are
            // left out of the body.
            val body = toJson(all) as JsonObject
            // The source picks the route, so a Revolut action posts to
            // connectors/revolut/act/<name>.
            val got = call("POST", "connectors/$src/act/$name", body) ?: return null to noBox
            val (code, bytes) = got
            // Null when the body isn't a JSON object; the checks below still run on it.
            val data = json(bytes)
            // Success needs all three: status 200, a readable object, and a done word in it.
            if (code == 200 && data != null && data.str("done") != null) {
                // An invoice that fails to parse becomes null and doesn't fail the action.
                val invoice = data.o("invoice")?.let { runCatching { parseInvoice(it) }.getOrNull() }
                // Inside this block code names the parsed discount; after the block it is the HTTP
                // status again. A code that fails to parse becomes null, like the invoice.
                val code = data.o("code")?.let { runCatching { parseCode(it) }.getOrNull() }
                // The first ten values are passed by position in Done's order, so adding a field
                // to Done before owingCents would shift them.
                return Done(
                    data.str("done")!!, data.str("id"), data.str("url"), data.dbl("amount"),
                    data.str("arrives"), data.str("ends"), invoice, code, data.str("email"), data.str("name"),
                    owingCents = data.int_("owingCents"), currency = data.str("currency"),
                ) to null
            }
            // The owner check comes before any error word, so a 403 shows this whatever the box
            // said.
            if (code == 403) return null to "Only the owner can do this, from the desktop app."
            // The box's error word, if any; each check below compares against it.
            val detail = data.str("error")
            // A refused key names the source: Stripe gets advice about its installed app
            // permissions, any other source is named through nameOf.
            if (detail == "key-refused")
                return null to if (src == "stripe")
                    "Stripe said no. If you haven't yet, approve the app's new permissions in Stripe, under Installed apps."
                else "${nameOf(src)} said no. Check the key's permissions, then try again."
            // Checked before the size check, so the error word wins when both apply.
            if (detail == "nothing-owing") return null to "Nothing is owing on this subscription now, so there's no link to send."
            // Only reached when no known error word matched, so a 413 that says "key-refused"
            // shows the key words instead.
            if (code == 413) return null to "Those files are too big together. Stripe takes up to 4.5 MB in all."
            // Any other error word, or none, is turned into words by BoxConnectors.words.
            return null to BoxConnectors.words(detail)
        } catch (_: Exception) {
            return null to "This computer can't reach your box right now. Nothing was changed."
        }
    }

    /** Sends a pay link by email through the box. */
    suspend fun mail(ask: Map<String, Any?>): Pair<Mailed?, String?> {
        // The sample reports the mail as sent, to whatever to the caller passed, with no reminder
        // time.
        if (sample) { delay(500); return Mailed(true, to = ask["to"] as? String) to null }
        try {
            // Always posts to the Stripe pay-link route; toJson drops entries of ask whose value
            // is null.
            val got = call("POST", "connectors/stripe/paylink/send", toJson(ask)) ?: return null to noBox
            val (code, bytes) = got
            val data = json(bytes)
            // sent must be present in a 200 reply; otherwise the reply falls through to the error
            // checks.
            if (code == 200 && data != null && data.bool("sent") != null)
                return Mailed(data.bool("sent") ?: false, data.str("to"), data.str("remindAt")) to null
            val detail = data.str("error")
            // Unlike act, the error word is checked before the owner check, so this message wins
            // over a 403.
            if (detail == "mail-not-connected")
                return null to "Your email isn't connected yet, so it wasn't sent. Connect it in Connected tools."
            if (code == 403) return null to "Only the owner can send this, from the desktop app."
            // Any other error word, or none, is shown through BoxConnectors.words.
            return null to BoxConnectors.words(detail)
        } catch (_: Exception) {
            // Any exception while sending is read as not reaching the box, and the words say
            // nothing was sent.
            return null to "This computer can't reach your box right now. Nothing was sent."
        }
    }

    /** What the box did with the mail: whether it was sent, to whom, and when it reminds. */
    class Mailed(val sent: Boolean, val to: String? = null, val remindAt: String? = null)

    // plain values, maps and lists to JSON; map entries with null values are left out
    private fun toJson(v: Any?): JsonElement = when (v) {
        /**
         * Null map entries are dropped before this is reached, but a null inside a list stays as
         * JSON null.
         */
        null -> JsonNull
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(
            v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) },
        )
        is List<*> -> JsonArray(v.map { toJson(it) })
        else -> JsonPrimitive(v.toString())
    }

    /**
     * Used for required text fields; the throw makes the whole parse fail, which load turns into
     * its update message.
     */
    private fun need(o: JsonObject, k: String) = o.str(k) ?: throw IllegalStateException("missing $k")
    /**
     * Like need, for required numbers, read through dbl.
     */
    private fun num(o: JsonObject, k: String) = o.dbl(k) ?: throw IllegalStateException("missing $k")

    /**
     * Only id, status and totalCents are required; a line without cents counts as 0, and currency
     * falls back to AUD.
     */
    fun parseInvoice(it: JsonObject): Invoice = Invoice(
        id = need(it, "id"), number = it.str("number"), who = it.str("who"), email = it.str("email"), what = it.str("what"),
        lines = it.list("lines").map { l -> InvLine(what = l.str("what"), cents = l.int_("cents") ?: 0) },
        totalCents = it.int_("totalCents") ?: error("missing totalCents"), gstCents = it.int_("gstCents") ?: 0,
        owingCents = it.int_("owingCents") ?: 0, currency = it.str("currency") ?: "AUD", status = need(it, "status"),
        dueAt = it.str("dueAt"), sentAt = it.str("sentAt"), paidAt = it.str("paidAt"), url = it.str("url"), pdf = it.str("pdf"), quote = it.str("quote"))

    /**
     * id, code and status are required; used falls back to 0 and newCustomersOnly to false.
     */
    fun parseCode(it: JsonObject): Code = Code(
        id = need(it, "id"), code = need(it, "code"), percent = it.dbl("percent"), cents = it.int_("cents"), currency = it.str("currency"),
        what = it.str("what"), used = it.int_("used") ?: 0, maxUses = it.int_("maxUses"), newCustomersOnly = it.bool("newCustomersOnly") ?: false,
        endsAt = it.str("endsAt"), status = need(it, "status"))

    /**
     * A single row missing a required field fails the whole page, not just that row.
     */
    fun parse(o: JsonObject): Page {
        // Sources are read with the strict readers below, so a kind sent as a number counts as
        // missing and fails the parse.
        val sources = o.list("sources").map {
            val k = it.onlyText("kind") ?: throw IllegalStateException("missing kind")
            // name falls back to the kind, and ok to true when absent or not a JSON true or false.
            Src(k, it.onlyText("name") ?: k, it.onlyBool("ok") ?: true, it.onlyText("problem"), it.onlyText("mode"),
                it.onlyTexts("can"), it.onlyTexts("waiting"))
        }
        // a merged page keeps per-source balances and accounts; Stripe's stand in for the single ones
        val bal = o.list("balances").firstOrNull { it.str("source") == "stripe" }
        // Like the balance above, the Stripe entry of accounts is used only when there is no
        // top-level account.
        val acct = o.list("accounts").firstOrNull { it.str("source") == "stripe" }
        // A top-level waiting list wins; when it is empty the Stripe source's list is used. With
        // no top-level list and Stripe waiting on ["payouts"], the page waits on ["payouts"].
        val waiting = o.strings("waiting").ifEmpty { sources.firstOrNull { it.kind == "stripe" }?.waiting ?: emptyList() }
        // The page's currency and each row's currency default to AUD separately.
        val currency = o.str("currency") ?: "AUD"
        // A top-level balance or account object comes first; the Stripe entries found above stand
        // in only when it is absent.
        return Page(
            currency = currency, account = (o.o("account") ?: acct)?.let { Account(it.str("name"), it.bool("needs")) },
            balance = ((o["balance"] as? JsonObject) ?: bal)?.let { Balance(num(it, "ready"), num(it, "clearing")) },
            fees = o.o("fees")?.let { Fees(num(it, "month"), num(it, "taken")) },
            payments = o.list("payments").map { p -> Pay(
                need(p, "id"), num(p, "amount"), p.str("currency") ?: "AUD", need(p, "status"), p.str("intent"), p.dbl("refunded"),
                p.str("at"), p.str("who"), p.str("email"), p.str("what"), p.str("ref"), p.str("card"), p.str("wallet"), p.dbl("fee"),
                p.dbl("net"), p.str("available"), p.str("failure"), p.str("receipt"), p.str("dispute"), p.str("receiptNumber"),
                p.str("via"), p.str("source")) },
            payouts = o.list("payouts").map { p -> Payout(
                need(p, "id"), num(p, "amount"), p.str("currency") ?: "AUD", p.str("at"),
                need(p, "status"), p.bool("automatic"), p.str("bank"), p.str("failure"), p.str("source")) },
            disputes = o.list("disputes").map { d -> Dispute(
                need(d, "id"), d.str("charge"), num(d, "amount"), d.str("reason"), need(d, "status"),
                d.bool("answer"), d.str("due"), d.bool("submitted"), d.str("source")) },
            subscriptions = o.list("subscriptions").map { s -> Sub(
                need(s, "id"), need(s, "status"), s.str("who"), s.str("email"), s.str("plan"),
                num(s, "amount"), s.str("currency") ?: "AUD",
                s.o("every")?.let { e -> Every(need(e, "unit"), e.int_("count") ?: throw IllegalStateException("missing count")) },
                s.str("next"), s.str("resumes"), s.str("since"), s.str("endedAt"), s.str("source")) },
            links = o.list("links").map { p -> Link(
                need(p, "id"), p.str("url"), p.bool("active"), p.dbl("amount"), p.str("what"), p.str("who"),
                p.bool("reusable"), p.str("source")) },
            waiting = waiting, signedIn = o.bool("signedIn"),
            invoices = o.list("invoices").map { parseInvoice(it) },
            discounts = o.list("discounts").map { parseCode(it) },
            clients = o.list("clients").map { c ->
                Client(need(c, "id"), c.str("name"), c.str("email"), c.str("phone"))
            },
            quotes = o.list("quotes").map { q -> QuoteRow(
                need(q, "id"), q.str("who"), q.str("email"),
                q.list("lines").map { l -> InvLine(l.str("what"), l.int_("cents") ?: 0) })
            },
            sources = sources, default = o.str("default"),
        )
    }

    /**
     * Only id is required when parsing; name, email and phone may each be missing.
     */
    class Client(val id: String, val name: String? = null, val email: String? = null, val phone: String? = null)

    /**
     * Reads one payout's breakdown: a required id, a required lines array of label and amount
     * pairs, and the charge ids it covers.
     */
    fun part(o: JsonObject): Part {
        /**
         * Missing id throws, which payout and Sample.part turn into null.
         */
        val id = need(o, "id")
        // each line is a [label, amount] pair
        val lines = (o["lines"] as? JsonArray ?: throw IllegalStateException("missing lines")).map { row ->
            val cells = row as? JsonArray
            // The label is the first cell if it is a JSON string, else empty.
            val what = (cells?.firstOrNull() as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
            // The amount is the last cell if it is a number, else 0.0. ["1 refund", -149] gives
            // -149.0; a one-cell row ["x"] has the same first and last cell, so it reads as ("x",
            // 0.0).
            val amount = (cells?.lastOrNull() as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull ?: 0.0
            what to amount
        }
        /**
         * Charge ids from the charges array, which the caller can match against payment ids.
         */
        return Part(id, lines, o.strings("charges"))
    }

    /** Sample money shown when the sample flags are set. */
    object Sample {
        /**
         * How each sample charge came in; any other id gets no via.
         */
        private val via = mapOf(
            "ch_d1sample" to "Subscription",
            "ch_d2sample" to "Pay link",
            "ch_d3sample" to "Invoice pay link",
            "ch_d4sample" to "Subscription",
            "ch_d5sample" to "Invoice pay link",
            "ch_d6sample" to "Subscription",
            "ch_d7sample" to "Subscription",
        )

        /**
         * Sample emails by charge id; ids not listed get one built from the payer's name in pay.
         */
        private val mail = mapOf(
            "ch_d1sample" to "accounts@harbourdental.example",
            "ch_d2sample" to "hello@kirracafe.example",
            "ch_d3sample" to "admin@northsidephysio.example",
            "ch_d4sample" to "office@banksialegal.example",
            "ch_d5sample" to "sam@tidyco.example",
            "ch_d6sample" to "reception@coastlinevets.example",
            "ch_d7sample" to "jo@juniperhair.example",
        )

        // a local time the given number of days ago
        fun at(days: Int, h: Int, m: Int): String =
            LocalDate.now().minusDays(days.toLong()).atTime(h, m)
                .atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()

        // 1.7% plus 30 cents, rounded to the cent
        fun fee(a: Double): Double = Math.round((a * 0.017 + 0.30) * 100) / 100.0

        fun pay(
            id: String, who: String, ref: String, what: String, a: Double, st: String, days: Int, h: Int, m: Int,
            card: String, wallet: String? = null, refunded: Double? = null, failure: String? = null,
            avail: Int = 3,
        ) = Pay(
            id, a, status = st, intent = "pi_$id", refunded = refunded, at = at(days, h, m), who = who,
            email = mail[id] ?: "${who.split(" ").first().lowercase()}@example.com", what = what, ref = ref, card = card, wallet = wallet,
            fee = if (st == "failed") null else fee(a),
            net = if (st == "failed") null else a - fee(a),
            available = if (st == "failed") null else at(days - avail, 0, 0), failure = failure,
            receiptNumber = if (id == "ch_d2sample") "3926-8262" else null,
            via = via[id],
        )

        /**
         * next counts days ahead and since days back, since at takes days ago: next 30 is thirty
         * days from now, and next -1 is yesterday.
         */
        private fun sub(id: String, who: String, email: String, st: String, next: Int, since: Int) =
            Sub(id, st, who, email, "Monthly plan", 149.0, every = Every("month", 1), next = at(-next, 0, 0), since = at(since, 0, 0))

        // the Stripe sample with Revolut money beside it, unless only Stripe is asked for
        val page: Page get() {
            // Built again on each read, so every timestamp is relative to the moment of reading.
            val s = stripePage
            // The same Stripe source and actions that loadStripe writes in.
            val here = Src("stripe", "Stripe", true, can = listOf("paylink", "refund", "linkoff", "payout"))
            if (System.getenv("VANTAGE_PAYMENTS_STRIPE_ONLY") == "1")
                // Stripe alone, with default set so a view knows which source to open.
                return s.copy(sources = listOf(here), default = "stripe")
            // Revolut sample rows go through the same pay builder, then have fees and net cleared,
            // since fees are only modelled for Stripe here.
            val rv = listOf(
                pay("ord_r1sample", "Saltwater Surf School", "Deposit", "Website refresh, deposit", 320.0, "paid", 0, 11, 40, "Visa \u2022\u20221881"),
                pay("ord_r2sample", "Kirra Cafe", "INV-0063", "Extra phone line", 198.0, "paid", 2, 16, 5, "Mastercard \u2022\u20222047", wallet = "Revolut Pay"),
                pay("ord_r3sample", "Moreton Bay Movers", "Callout", "Call handling, first week", 89.0, "pending", 4, 10, 12, "Visa \u2022\u20225521"))
                .map { it.copy(fee = null, net = null, via = "Pay link", source = "revolut") }
            // Sorted on the at text, which pay builds in the same offset style for every row.
            val payments = (s.payments.map { it.copy(source = "stripe") } + rv)
                // newest first
                .sortedByDescending { it.at }
            // Stripe's links are tagged explicitly, and one Revolut link is added after them.
            val links = s.links.map { it.copy(source = "stripe") } + Link(
                "ord_r4sample", "https://checkout.revolut.com/payment-link/test_r4", true, 240.0,
                "Logo design, half up front", "Saltwater Surf School", false, "revolut")
            // The Revolut source allows only paylink, unlike Stripe's four actions.
            return s.copy(payments = payments, links = links, sources = listOf(here, Src(
                "revolut", "Revolut", true, can = listOf("paylink"))), default = "stripe")
        }

        /**
         * The Stripe sample on its own; it has no sources and no default, which page fills in.
         */
        private val stripePage: Page get() {
            val account = Account("Example Co", false)
            val balance = Balance(637.67, 637.37)
            val fees = Fees(26.09, 1447.00)
            // Seven payments covering paid, failed and refunded states, each built through pay.
            val payments = listOf(
                pay("ch_d1sample", "Harbour Dental", "INV-0061", "Monthly plan, November", 149.0, "paid", 0, 9, 2, "Visa \u2022\u20224242"),
                pay("ch_d2sample", "Kirra Cafe", "Deposit", "Setup, first half", 500.0, "paid", 0, 8, 15, "Mastercard \u2022\u20225100", wallet = "Apple Pay", avail = -5),
                pay("ch_d3sample", "Northside Physio", "INV-0058", "Voice agent setup", 660.0, "failed", 1, 15, 20, "Visa \u2022\u20220077", failure = "Card declined by Northside's bank"),
                pay("ch_d4sample", "Banksia Legal", "INV-0060", "Monthly plan, November", 149.0, "paid", 1, 9, 1, "Amex \u2022\u20221009"),
                pay("ch_d5sample", "Tidy Co Cleaning", "INV-0057", "Setup, second half", 500.0, "paid", 2, 14, 44, "Visa \u2022\u20223318"),
                pay("ch_d6sample", "Coastline Vets", "INV-0055", "Monthly plan, November", 149.0, "paid", 3, 9, 0, "Visa \u2022\u20228834"),
                pay("ch_d7sample", "Juniper Hair", "INV-0052", "Monthly plan, charged twice", 149.0, "refunded", 6, 9, 0, "Visa \u2022\u20226620", refunded = 149.0),
            )
            // po_d0sample is dated tomorrow, which is why its status is coming rather than landed.
            val payouts = listOf(
                Payout("po_d0sample", 637.67, at = at(-1, 0, 0), status = "coming", automatic = true, bank = "NAB \u2022\u20221128"),
                Payout("po_d1sample", 637.67, at = at(1, 0, 0), status = "landed", automatic = true, bank = "NAB \u2022\u20221128"),
                Payout("po_d2sample", 146.17, at = at(3, 0, 0), status = "landed", automatic = true, bank = "NAB \u2022\u20221128"),
                Payout("po_d3sample", 290.34, at = at(6, 0, 0), status = "landed", automatic = true, bank = "NAB \u2022\u20221128"),
            )
            // The sample shows no disputes.
            val disputes = emptyList<Dispute>()
            // The paused subscription is built directly, since the sub helper has no resumes
            // field.
            val subscriptions = listOf(
                sub("sub_s1sample", "Harbour Dental", "accounts@harbourdental.example", "active", 30, 100),
                sub("sub_s2sample", "Banksia Legal", "office@banksialegal.example", "active", 29, 70),
                sub("sub_s3sample", "Coastline Vets", "reception@coastlinevets.example", "active", 27, 130),
                Sub("sub_s4sample", "paused", "Juniper Hair", "jo@juniperhair.example", "Monthly plan", 149.0,
                    every = Every("month", 1), next = at(-58, 0, 0), resumes = at(-58, 0, 0), since = at(160, 0, 0)),
                sub("sub_s5sample", "Pelican Print", "studio@pelicanprint.example", "late", -1, 60),
            )
            // The second link is reusable and has no payer.
            val links = listOf(
                Link("plink_dk1sample", "https://buy.stripe.com/test_dk1", true, 500.0, "Setup, first half (Q-031)", "Pelican Print", false),
                Link("plink_dk3sample", "https://buy.stripe.com/test_dk3", true, 120.0, "Book a one-hour setup call", null, true),
            )
            // Each total is its line plus GST: 66000 + 6600 = 72600 cents; the paid invoice has no
            // GST and its owingCents defaults to 0.
            val invoices = listOf(
                Invoice("in_v1sample", number = "INV-0056", who = "Coastline Vets", email = "reception@coastlinevets.example", what = "Extra phone line", lines = listOf(InvLine("Extra phone line", 18000)), totalCents = 19800, gstCents = 1800, owingCents = 19800, status = "late", dueAt = at(5, 0, 0), sentAt = at(19, 9, 10), url = "https://invoice.stripe.com/i/test_v1", quote = "Q-029"),
                Invoice("in_v2sample", number = "INV-0062", who = "Harbour Dental", email = "accounts@harbourdental.example", what = "Voice agent setup", lines = listOf(InvLine("Voice agent setup", 66000)), totalCents = 72600, gstCents = 6600, owingCents = 72600, status = "due", dueAt = at(-9, 0, 0), sentAt = at(5, 10, 0), url = "https://invoice.stripe.com/i/test_v2", quote = "Q-031"),
                Invoice("in_v3sample", number = "INV-0057", who = "Tidy Co Cleaning", email = "sam@tidyco.example", what = "Setup, second half", lines = listOf(InvLine("Setup, second half", 50000)), totalCents = 50000, status = "paid", dueAt = at(-9, 0, 0), sentAt = at(5, 11, 0), paidAt = at(2, 14, 44), url = "https://invoice.stripe.com/i/test_v3", quote = "Q-027"),
            )
            // One code takes a percent off and the other a fixed amount in cents with its
            // currency.
            val codes = listOf(
                Code("promo_d1sample", "WELCOME10", percent = 10.0, what = "First month of a plan", used = 4, newCustomersOnly = false, endsAt = at(-26, 23, 59), status = "on"),
                Code("promo_d2sample", "EXPO25", cents = 2500, currency = "AUD", what = "Anything, from the expo stand", used = 11, endsAt = at(4, 23, 59), status = "ended"),
            )
            val clients = listOf(
                Client("cus_hdsample", "Harbour Dental", "accounts@harbourdental.example", "0491 570 156"),
                Client("cus_ppsample", "Pelican Print", "studio@pelicanprint.example"),
                Client("cus_kcsample", "Kirra Cafe", "hello@kirracafe.example"),
            )
            // Quote lines are in cents, so 100000 stands for 1000.00.
            val quotes = listOf(
                QuoteRow("Q-033", "Pelican Print", "studio@pelicanprint.example", listOf(InvLine("Setup", 100000), InvLine("Voice agent setup", 66000))),
                QuoteRow("Q-034", "Kirra Cafe", "hello@kirracafe.example", listOf(InvLine("On-site training, 2 hours", 33000))),
                QuoteRow("Q-035", "Tidy Co Cleaning", "sam@tidyco.example", listOf(InvLine("Extra phone line", 18000), InvLine("Setup", 25000))),
            )
            // Passed by position up to links, so it depends on Page's field order.
            return Page("AUD", account, balance, fees, payments, payouts, disputes, subscriptions, links, waiting = emptyList(), invoices = invoices, discounts = codes, clients = clients, quotes = quotes)
        }

        // the lines of a sample payout
        fun part(id: String): Part? {
            // po_d3sample has its own breakdown; any other id gets the same two-line breakdown
            // with that id written in.
            val json = when (id) {
                "po_d3sample" ->
                    "{\"id\":\"po_d3sample\",\"lines\":[[\"3 payments\",447],[\"1 refund\",-149],[\"Stripe's fees\",-7.66]],\"charges\":[\"ch_d7sample\"]}"
                else ->
                    "{\"id\":\"$id\",\"lines\":[[\"2 payments\",649],[\"Stripe's fees\",-11.33]],\"charges\":[\"ch_d1sample\",\"ch_d2sample\"]}"
            }
            // Qualified so it reaches the JSON parser of the outer object, not this sample
            // function of the same name, and goes through the same parse as a box reply.
            return runCatching { StripePage.part(Json.parseToJsonElement(json).jsonObject) }.getOrNull()
        }
    }
}

/** The value under [k] only when it is a JSON string; a number, a flag or null there reads as null. */
internal fun JsonObject.onlyText(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

/** The value under [k] only when it is a JSON true or false; "true" as a string reads as null. */
internal fun JsonObject.onlyBool(k: String): Boolean? =
    (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.let { if (it.content == "true") true else if (it.content == "false") false else null }

/** The strings of the array under [k], leaving out anything that isn't a string; no array gives none. */
internal fun JsonObject.onlyTexts(k: String): List<String> =
    (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content } ?: emptyList()
