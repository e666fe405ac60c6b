package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.awt.Desktop
import java.net.URI
import java.text.DecimalFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The accounts a business holds money in, and the money that has moved through
 * them, across every connected tool that holds it.
 *
 * With the VANTAGE_MONEY_SAMPLE environment variable set, the figures come
 * from [Sample] instead of the box.
 */
object MoneyAccounts {

    /** The money tools this page reads, in the order their tools are listed. */
    val kinds = listOf<String>(
        "airwallex", "revolutcards", "stripe", "wise", "up", "basiq",
    )

    /** Names for tools whose service name wouldn't read well on this page. */
    val titles: Map<String, String> = mapOf("wise" to "Wise", "up" to "Up", "basiq" to "Your banks")

    /** The note for money read through open banking. */
    const val openBanking = "Through open banking. Read only: nothing can be sent from here."

    /** Tools that reach the money through a bank link rather than an account key. */
    val links = setOf<String>("basiq")

    /** The tools as last loaded, by kind. */
    val live: SnapshotStateMap<String, Tool> = mutableStateMapOf()

    /** Bumped to have open views load again. */
    var reloads by mutableStateOf(0)

    /** Loaded tools kept between views. */
    val kept: MutableMap<String, MutableList<Tool>> = mutableMapOf()

    /** Rates to AUD kept from earlier lookups. */
    val keptRates: MutableMap<String, Double> = mutableMapOf()

    private val two = DecimalFormat("#,##0.00")
    /**
     * Used by whole for amounts from 1000 up, after Math.round. For example, 18420.55 shows as
     * "A$18,421".
     */
    private val none = DecimalFormat("#,##0")
    private val symbols = mapOf(
        "AUD" to "A$", "USD" to "US$", "NZD" to "NZ$", "CAD" to "C$",
        "SGD" to "S$", "HKD" to "HK$", "EUR" to "€", "GBP" to "£", "JPY" to "¥",
    )
    /** Words for each kind of movement. */
    val kindWords = mapOf(
        "payment" to "Payment", "refund" to "Refund", "payout" to "Payout",
        "card" to "Card", "transfer" to "Transfer", "deposit" to "Money in",
        "exchange" to "Exchange", "move" to "Between your accounts", "fee" to "Fee",
        "other" to "Other",
    )

    /** The country each currency is at home in, for ranking the ways to be paid. */
    private val home: Map<String, String> = mapOf(
        "AUD" to "AU", "USD" to "US", "GBP" to "GB", "NZD" to "NZ",
        "CAD" to "CA", "SGD" to "SG", "HKD" to "HK", "JPY" to "JP",
        "DKK" to "DK",
    )

    class Accounts(
        val currencies: List<Holding>,
        val details: List<Account>,
        val waiting: List<String>,
        /** True when a bank read has nothing linked yet. */
        val needsLink: Boolean = false,
    )

    class Holding(val currency: String, val available: Double, val pending: Double)

    class Account(
        val id: String,
        val name: String,
        /** Every currency this account holds. */
        val currencies: List<String>,
        val ways: List<Way>,
        val country: String? = null,
        val bank: String? = null,
        /** The account's balance, when the tool gives one. */
        val balance: Double? = null,
        /** The last four digits of the account, when the bank gives them. */
        val last4: String? = null,
    )

    class Way(val label: String, val note: String?, val fields: List<Field>)

    class Field(val label: String, val value: String)

    class Transactions(val items: List<Item>, val waiting: List<String>)

    class Item(
        val id: String,
        val at: String?,
        val amount: Double,
        val currency: String,
        val kind: String,
        val title: String,
        val status: String?,
        val fee: Double?,
        val other: Other?,
        /** The service's own name for the movement's type. */
        val type: String? = null,
        /** The reference given with it, such as an invoice number. */
        val note: String? = null,
        val card: String? = null,
        val place: String? = null,
        /** Which of the business's accounts carried the amount. */
        val account: String? = null,
        /** For a movement between the business's own accounts, the account it arrived at. */
        val to: String? = null,
        /** The balance the movement left behind. */
        val after: Double? = null,
        /** The remittance sent with a payment: to whom, its state and its files. */
        val remit: Remit? = null,
        /** Why the movement didn't go through, when it didn't. */
        val reason: String? = null,
        /** The source the service names for it. */
        val source: String? = null,
    )

    class Remit(val to: String?, val state: String?, val at: String?, val files: List<RemitFile>)

    class RemitFile(val name: String, val id: String)

    class Other(val amount: Double, val currency: String)

    /**
     * Missing text and amounts fall back to "" or 0.0, and an unnamed account reads "Account", so
     * no field of the result is null unless it is declared nullable.
     */
    internal fun parseAccounts(o: JsonObject): Accounts {
        val currencies = list(o, "currencies").map { c ->
            Holding(str(c, "currency") ?: "", dbl(c, "available") ?: 0.0, dbl(c, "pending") ?: 0.0)
        }
        // An account's balance is either a plain number or an object, whose "available" figure is
        // then used.
        val details = list(o, "details").map { a ->
            Account(
                id = str(a, "id") ?: "",
                name = str(a, "name") ?: "Account",
                currencies = strings(a, "currencies"),
                ways = list(a, "ways").map { x ->
                    Way(
                        label = str(x, "label") ?: "",
                        note = str(x, "note"),
                        fields = list(x, "fields").map { f ->
                            Field(str(f, "label") ?: "", str(f, "value") ?: "")
                        },
                    )
                },
                country = str(a, "country"),
                bank = str(a, "bank"),
                balance = dbl(a, "balance") ?: dbl(o(a, "balance"), "available"),
                last4 = str(a, "last4"),
            )
        }
        // needsLink is set only when the box sends a literal true. A missing or null value counts
        // as false.
        return Accounts(currencies, details, strings(o, "waiting"), bool(o, "needsLink") == true)
    }

    /**
     * A movement without a kind becomes "other", which has its own entry in kindWords. A blank
     * reason or source becomes null, so a present one is never empty.
     */
    internal fun parseTransactions(o: JsonObject) = Transactions(
        list(o, "items").map { t ->
            Item(
                id = str(t, "id") ?: "",
                at = str(t, "at"),
                amount = dbl(t, "amount") ?: 0.0,
                currency = str(t, "currency") ?: "",
                kind = str(t, "kind") ?: "other",
                title = str(t, "title") ?: "Transaction",
                status = str(t, "status"),
                fee = dbl(t, "fee"),
                other = o(t, "other")?.let { Other(dbl(it, "amount") ?: 0.0, str(it, "currency") ?: "") },
                type = str(t, "type"),
                note = str(t, "note"),
                card = str(t, "card"),
                place = str(t, "place"),
                account = str(t, "account"),
                to = str(t, "to"),
                after = dbl(t, "after"),
                remit = o(t, "remit")?.let { r ->
                    Remit(
                        str(r, "to"), str(r, "state"), str(r, "at"),
                        list(r, "files").map { f ->
                            RemitFile(str(f, "name") ?: "attachment", str(f, "id") ?: "")
                        },
                    )
                },
                reason = str(t, "reason")?.ifBlank { null },
                source = str(t, "source")?.ifBlank { null },
            )
        },
        strings(o, "waiting"),
    )

    /** Reads one part of a tool's money from the box. */
    internal suspend fun read(kind: String, part: String): Got<JsonObject> {
        // A missing box target and a missing Route answer give the same message.
        val t = BoxConnectors.target ?: return Got.Failed("This device is not connected to a box.")
        // A target that isn't a box also needs an AgentsApi key before anything is sent.
        if (!t.isBox && !AgentsApi.ready)
            return Got.Failed("There's no key for ${t.name}'s server on this computer.")
        try {
            val (code, data) = Route.send("GET", "connectors/$kind/money/$part/all?business=${t.id}", null)
                ?: return Got.Failed("This device is not connected to a box.")
            // A body that isn't a JSON object becomes null, so even a 200 is then a failure. The
            // service's "error" text is used only when the body parsed.
            val o = runCatching { Json.parseToJsonElement(String(data, Charsets.UTF_8)).obj }.getOrNull()
            // BoxConnectors.words turns the service's error, or a missing one, into words for this
            // kind.
            return if (code == 200 && o != null) Got.Ok(o) else Got.Failed(BoxConnectors.words(str(o, "error"), kind))
        } catch (e: Exception) {
            // Any exception from sending or reading becomes the kind's generic message rather than
            // reaching load.
            return Got.Failed(BoxConnectors.words(null, kind))
        }
    }

    /** Loads every connected money tool, reading each tool's parts in parallel. */
    suspend fun load(): BoxConnectors.Answer<List<Tool>> {
        val services = when {
            Sample.on -> Sample.services.also {
                // In sample mode no overview runs to fill BoxConnectors.can, so each sample
                // service's capabilities are stored there by kind.
                for (s in it) s.can?.let { c -> BoxConnectors.can[s.kind] = c }
            }
            else -> when (val a = BoxConnectors.overview()) {
                is BoxConnectors.Answer.Got -> a.value.services
                is BoxConnectors.Answer.Failed -> return BoxConnectors.Answer.Failed(a.message)
            }
        }
        // Only connected services are kept, in the order of kinds, and only the first service of
        // each kind. Kinds not listed in kinds are never loaded.
        val held = kinds.mapNotNull { k -> services.firstOrNull { it.kind == k && it.connected } }
        // read turns network and parse failures into Got.Failed instead of throwing. A tool that
        // can't be reached therefore shows as failed without cancelling the other tools in this
        // scope.
        return coroutineScope {
            val tools = held.map { s ->
                async {
                    if (Sample.on) {
                        Tool(s.kind, s.name, Sample.accounts(s.kind), Sample.transactions(s.kind))
                    } else {
                        // Both parts are started before either is awaited, so they run at the same
                        // time. Each keeps its own result, so accounts can load while transactions
                        // fail.
                        val accounts = async { read(s.kind, "accounts") }
                        val moves = async { read(s.kind, "transactions") }
                        val a = accounts.await()
                        val m = moves.await()
                        Tool(
                            s.kind, s.name,
                            when (a) {
                                is Got.Ok -> Got.Ok(parseAccounts(a.value))
                                is Got.Failed -> a
                            },
                            when (m) {
                                is Got.Ok -> Got.Ok(parseTransactions(m.value))
                                is Got.Failed -> m
                            },
                        )
                    }
                }
            }.awaitAll()
            BoxConnectors.Answer.Got(tools)
        }
    }

    /** The rate from [cur] to AUD, or null when it isn't known. */
    suspend fun rate(cur: String): Double? {
        // AUD needs no lookup. For other currencies the rate is AUD per unit; with the sample's
        // 1.53 for USD, 100 USD counts as 153 AUD.
        if (cur == "AUD") return 1.0
        // Outside sample mode every rate comes from AirwallexCards, whatever tool holds the money.
        if (!Sample.on) return AirwallexCards.rate(cur, "AUD")
        // In sample mode a currency missing from Sample.rates has no rate, and the result is null.
        return Sample.rates[cur]
    }

    /** An amount to the cent with its currency's symbol; with [sign], a gain shows a plus. */
    fun money(n: Double, cur: String, sign: Boolean = false): String {
        // Negatives use U+2212, the true minus sign, not a hyphen. Zero never gets a mark, even
        // with sign.
        val mark = when {
            n < 0 -> "\u2212"
            sign && n > 0 -> "+"
            else -> ""
        }
        // An unknown currency is shown by its code and a space. For example, money(-1234.5, "DKK")
        // gives "−DKK 1,234.50", and the USD equivalent gives "−US$1,234.50".
        return mark + (symbols[cur] ?: "$cur ") + two.format(kotlin.math.abs(n))
    }

    /** An AUD amount, shown whole from a thousand up. */
    fun whole(n: Double): String =
        if (kotlin.math.abs(n) < 1000) money(n, "AUD")
        else (if (n < 0) "\u2212" else "") + "A$" + none.format(Math.round(kotlin.math.abs(n)))

    /** A currency's name with its last word in lower case, or the code itself when it isn't known. */
    fun currencyName(cur: String): String =
        runCatching {
            // The name is taken in Australian English, and only its last word is lowered, so
            // "Danish Krone" would read "Danish krone". A one-word name stays as it is. A code
            // Currency rejects throws, and the code itself is returned.
            Currency.getInstance(cur).getDisplayName(Locale("en", "AU"))
                .split(" ").let { w -> if (w.size > 1) w.dropLast(1) + w.last().lowercase() else w }
                .joinToString(" ")
        }.getOrElse { cur }

    /** "AUD, USD and GBP", with a comma only between more than two. */
    fun list(names: List<String>): String =
        if (names.size > 1) "${names.dropLast(1).joinToString(", ")} and ${names.last()}" else names.firstOrNull().orEmpty()

    /**
     * Null or text that Instant.parse rejects gives null, which dayName shows as "Undated". The
     * day is taken in this computer's zone, so it can differ from the UTC date.
     */
    fun day(at: String?): LocalDate? =
        at?.let { runCatching { Instant.parse(it).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull() }

    fun dayName(d: LocalDate?): String {
        if (d == null) return "Undated"
        val today = LocalDate.now()
        // Only today and yesterday get words. Every other date, future ones too, is written like
        // "Monday 3 March".
        return when (d) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> d.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale("en", "AU")))
        }
    }

    /** The first letter of each of the first two words, in capitals. */
    fun initials(s: String): String =
        s.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }
            .take(2).joinToString("") { it.take(1).uppercase() }

    /** Why a capability is off: the service's reason when it says no, else what it still needs. */
    fun offWords(kind: String, key: String): String {
        val l = BoxConnectors.line(kind, key)
        // The service's reason is shown only when the capability's state is "no". For any other
        // state, what it still needs is shown instead, or the bare sentence when nothing is
        // listed.
        l?.why?.let { if (l.state == "no") return it }
        return l?.needs?.let { "Not switched on yet. $it" } ?: "Not switched on yet."
    }

    /** One way to pay into one of the business's accounts, and the currency it takes. */
    class Spot(val account: Account, val way: Way, val currency: String) {
        /** False for SWIFT and other routes from overseas. */
        val local: Boolean
            get() = way.label.contains("swift", true).not() && way.label.contains("overseas", true).not()
        /** Tells one account's way apart from every other. */
        val key: String get() = account.id + way.label
        /** The rail said to a person, who does not know what a swift code is. */
        val plain: String get() {
            val name = currencyName(currency)
            // Whether a route counts as local is read from the way's label alone, so a label
            // without "swift" or "overseas" counts as local.
            if (!local) return "Only for money sent from a bank overseas, in ${name}s. Takes 1 to 5 business days, and banks on the way may take a fee."
            // A note that only says "local transfer" repeats the label and is dropped. Any other
            // note, such as "NPP", is added as " (NPP)".
            val note = way.note?.takeIf { it.lowercase() != "local transfer" }?.let { " ($it)" } ?: ""
            // For other currencies, getDisplayCountry returns the code itself when it has no name.
            // Such a result, or no country at all, falls back to "its own country".
            return when (currency) {
                "AUD" -> "For payments from any Australian bank. Usually arrives in seconds$note."
                "EUR" -> "For payments in euro from a bank in Europe$note."
                "GBP" -> "For payments in pounds from a bank in the UK$note."
                "USD" -> "For payments in US dollars from a bank in the United States$note. Takes 1 to 2 business days."
                else -> "For payments in $name from a bank in ${account.country?.let { Locale("", it).getDisplayCountry(Locale("en", "AU")).takeIf { c -> c.isNotEmpty() && c != it } } ?: "its own country"}$note."
            }
        }
    }

    /** Every way each account can be paid into. */
    fun spots(details: List<Account>): List<Spot> =
        details.flatMap { a -> a.ways.map { w ->
            // A label that opens with a currency code names the currency; otherwise the account's first one does.
            val head = w.label.take(3)
            // The first three characters must all be capitals and must be a currency the account
            // holds or one Currency.getInstance accepts. "USD local transfer" gives USD. A label
            // like "Bank code" falls back to the account's first currency, or to "" when it lists
            // none.
            val named = head.length == 3 && head.all(Char::isUpperCase) && (head in a.currencies || runCatching { Currency.getInstance(head) }.isSuccess)
            // With no named currency and no currencies on the account, the spot's currency is "",
            // so best never returns it for a real code.
            Spot(a, w, if (named) head else a.currencies.firstOrNull().orEmpty())
        } }

    /**
     * The ways to be paid in [cur], best first: a local rail before one from
     * overseas, an account in the currency's home country before others, and
     * an account holding only that currency before a shared one.
     */
    fun best(spots: List<Spot>, cur: String): List<Spot> {
        // When the currency has no entry in home, every account gets the country penalty. Ranking
        // then rests only on local versus overseas and on shared versus single-currency accounts.
        val at = home[cur]
        // sortedWith is stable, so ties keep the order from spots.
        return spots.filter { it.currency == cur }.sortedWith(BestSpotComparator(at))
    }

    class Tool(
        val kind: String,
        val name: String,
        val accounts: Got<Accounts>?,
        val moves: Got<Transactions>?,
    ) {
        /** The name shown for the tool. */
        val title: String get() = titles[kind] ?: name
        /** The tool named mid-sentence: a bank link is "your banks". */
        val said: String get() = if (kind in links) "your banks" else name
        /** Who holds the figures: a bank link says "Your bank". */
        val whose: String get() = if (kind in links) "Your bank" else name
        /** True when a bank read has nothing linked yet. */
        val needsLink: Boolean get() = (accounts as? Got.Ok)?.value?.let { it.needsLink || kind == "basiq" && it.details.isEmpty() } ?: false
        /**
         * A failed or missing part reads as empty, so the page can list the tools that did load.
         */
        val holdings: List<Holding> get() = (accounts as? Got.Ok)?.value?.currencies ?: emptyList()
        val details: List<Account> get() = (accounts as? Got.Ok)?.value?.details ?: emptyList()
        val items: List<Item> get() = (moves as? Got.Ok)?.value?.items ?: emptyList()
        /**
         * Waiting names from both parts are joined, accounts first.
         */
        val waiting: List<String> get() =
            ((accounts as? Got.Ok)?.value?.waiting ?: emptyList()) + ((moves as? Got.Ok)?.value?.waiting ?: emptyList())
    }

    /** The answer to one read: the value, or a message for the person. */
    sealed class Got<out T> {
        class Ok<T>(val value: T) : Got<T>()
        /**
         * Failed is a Got<Nothing>, so one failed read can be passed on unchanged as a Got of any
         * type. That is how load hands a failed part straight into a Tool without rebuilding it.
         */
        class Failed(val message: String) : Got<Nothing>()
    }

    /** Fixed figures used in place of the box while VANTAGE_MONEY_SAMPLE is set. */
    internal object Sample {
        /**
         * The variable being set at all turns the sample on, even when it is empty.
         */
        val on: Boolean get() = System.getenv("VANTAGE_MONEY_SAMPLE") != null
        /**
         * Its value picks the sample case: "none", "off", "down", "nodetails" or "stripefail". Any
         * other value gives the full sample.
         */
        private val variant: String get() = System.getenv("VANTAGE_MONEY_SAMPLE") ?: "1"

        val services: List<BoxConnectors.Service> get() {
            // With "none", load finds no services and returns an empty list of tools.
            if (variant == "none") return emptyList()
            return listOf(
                "airwallex" to "Airwallex", "revolutcards" to "Revolut Business", "stripe" to "Stripe",
                "wise" to "Wise Business", "up" to "Up", "basiq" to "Basiq",
            ).map { (k, n) ->
                BoxConnectors.Service(kind = k, name = n, connected = true, can = servicesCan(k))
            }
        }

        private fun servicesCan(kind: String): List<BoxConnectors.Can> {
            val keys = listOf("balance", "currencies", "transactions", "bank_details", "send")
            return keys.map { k ->
                when {
                    // The first branch that matches wins, so Up and Basiq are refused sending
                    // before the general send rule below can allow it.
                    kind in setOf("up", "basiq") && k == "send" ->
                        BoxConnectors.Can(k, "Send", "no", when (kind) { "basiq" -> "Basiq only reads your bank. It cannot move money."; else -> "Up only lets other apps read your accounts." })
                    kind == "up" && k == "bank_details" ->
                        BoxConnectors.Can(k, "Bank details", "no", "Up doesn't share account numbers with other apps.")
                    k == "send" ->
                        if (kind == "stripe") BoxConnectors.Can(k, "Send", "no", "Stripe pays out only to your own bank.") else BoxConnectors.Can(k, "Send", "yes")
                    kind == "stripe" && k == "bank_details" ->
                        BoxConnectors.Can(k, "Bank details", "no", "Stripe gives an Australian business no bank details of its own. Money gets here from card and online payments.")
                    // "off" leaves transactions waiting on every tool but keeps every other
                    // capability on.
                    variant == "off" && k == "transactions" ->
                        BoxConnectors.Can(k, "Transactions", "later", needs = "Being checked against a real account first.")
                    else -> BoxConnectors.Can(k, k, "yes")
                }
            }
        }

        /**
         * AUD per unit of each currency, used by rate in sample mode.
         */
        val rates = mapOf("USD" to 1.53, "EUR" to 1.66, "GBP" to 1.94, "NZD" to 0.91)

        /** The instant the given number of hours ago, as ISO text. */
        private fun iso(hoursAgo: Double): String =
            Instant.now().minusSeconds((hoursAgo * 3600).toLong()).toString()

        private val local = Way("AUD local transfer", "NPP", listOf(
            Field("Account name", "Northwind Trading"),
            Field("BSB", "802-985"),
            Field("Account number", "1234 5678"),
            Field("Bank", "Citibank Australia"),
        ))
        private val swift = Way("AUD from overseas (SWIFT)", "1 to 3 business days", listOf(
            Field("Account name", "Northwind Trading"),
            Field("Account number", "1234 5678"),
            Field("SWIFT code", "CITIAU2X"),
            Field("Bank", "Citibank Australia"),
        ))

        private val usd = Way("USD local transfer", "ACH", listOf(
            Field("Account name", "Northwind Trading"),
            Field("ACH routing number", "026 073 150"),
            Field("Account number", "1111 2222 3333"),
            Field("Bank", "Community Federal Savings Bank"),
            Field("Bank address", "89-16 Jamaica Ave, Woodhaven, NY, 11421"),
        ))

        /**
         * Overseas ways carry no note. Local ones carry SEPA for EUR and Intradagclearing for any
         * other currency.
         */
        private fun dk(cur: String, local: Boolean): Way {
            val label = if (local) "$cur local transfer" else "$cur from overseas (SWIFT)"
            val net = when {
                !local -> null
                cur == "EUR" -> "SEPA"
                else -> "Intradagclearing"
            }
            return Way(label, net, listOf(
                Field("Account name", "Northwind Trading"),
                Field(if (local) "Bank code" else "SWIFT code", if (local) "8999" else "SXPYDKKK"),
                Field("Account number", "0000 1111 22"),
                Field("IBAN", "DK00 8999 0000 1111 22"),
                Field("Bank", "Banking Circle S.A."),
                Field("Bank address", "Amerika Plads 38, Copenhagen, 2100"),
            ))
        }

        fun accounts(kind: String): Got<Accounts> {
            // "down" fails both parts for Revolut, so neither accounts nor movements show for it.
            if (variant == "down" && kind == "revolutcards")
                return Got.Failed("Revolut Business isn't answering right now. Try again in a minute.")
            return when (kind) {
                "airwallex" -> {
                    // "nodetails" plays a business whose bank details aren't available yet.
                    val noDetails = variant == "nodetails"
                    // "nodetails" leaves Airwallex with balances but no accounts, and lists "bank
                    // details" as waiting.
                    Got.Ok(
                        Accounts(
                            currencies = listOf(
                                Holding("AUD", 18420.55, 1250.00),
                                Holding("USD", 3210.40, 0.0),
                                Holding("EUR", 640.00, 0.0),
                            ),
                            details = if (noDetails) emptyList() else listOf(
                                Account("ga2", "USD account", listOf("USD"), listOf(usd), country = "US"),
                                Account(
                                    "ga3", "Global account",
                                    listOf("DKK", "EUR", "AUD", "GBP", "USD", "SGD"),
                                    listOf(dk("DKK", true), dk("EUR", true), dk("AUD", false),
                                           dk("GBP", false), dk("USD", false), dk("SGD", false)),
                                    country = "DK",
                                ),
                                Account("ga1", "AUD account", listOf("AUD"), listOf(local, swift), country = "AU"),
                            ),
                            waiting = if (noDetails) listOf("bank details") else emptyList(),
                        )
                    )
                }
                "wise" -> Got.Ok(
                    Accounts(
                        currencies = listOf(Holding("AUD", 3120.40, 0.0), Holding("USD", 812.00, 0.0)),
                        details = listOf(
                            Account("wz1", "AUD account", listOf("AUD"), listOf(
                                Way("AUD local transfer", null, listOf(
                                    Field("Account name", "Northwind Trading"),
                                    Field("BSB", "774-001"),
                                    Field("Account ending", "9876"),
                                )),
                            ), country = "AU", bank = "Wise Australia", balance = 3120.40),
                        ),
                        waiting = emptyList(),
                    )
                )
                "revolutcards" -> Got.Ok(
                    Accounts(
                        currencies = listOf(Holding("AUD", 6905.12, 0.0), Holding("GBP", 412.30, 0.0)),
                        details = listOf(
                            Account("rv1", "Main", listOf("AUD"), listOf(Way(
                                "AUD local transfer", "NPP \u00b7 Usually within minutes", listOf(
                                    Field("Account name", "Northwind Trading"),
                                    Field("BSB", "774-001"),
                                    Field("Account number", "8765 4321"),
                                    Field("Bank country", "AU"),
                                ),
                            ))),
                        ),
                        waiting = emptyList(),
                    )
                )
                "basiq" -> Got.Ok(
                    Accounts(
                        currencies = emptyList(),
                        details = emptyList(),
                        waiting = emptyList(),
                        needsLink = true,
                    )
                )
                "up" -> Got.Ok(
                    Accounts(
                        currencies = listOf(Holding("AUD", 1204.55, 0.0)),
                        details = listOf(Account(
                            "up1", "Spending", listOf("AUD"), emptyList(),
                            country = "AU", bank = "Up", balance = 1204.55,
                        )),
                        waiting = emptyList(),
                    )
                )
                else -> Got.Ok(
                    Accounts(
                        currencies = listOf(Holding("AUD", 2315.80, 486.20)),
                        details = emptyList(),
                        waiting = emptyList(),
                    )
                )
            }
        }

        fun transactions(kind: String): Got<Transactions> {
            if (variant == "down" && kind == "revolutcards")
                return Got.Failed("Revolut Business isn't answering right now. Try again in a minute.")
            // "stripefail" fails only Stripe's movements, while its balances still load.
            if (variant == "stripefail" && kind == "stripe")
                return Got.Failed("Stripe refused this key. It may have been revoked: connect a new one in Settings, Connected tools.")
            return Got.Ok(
                when (kind) {
                    "airwallex" -> Transactions(
                        items = listOf(
                            Item("a1", iso(2.0), -89.00, "AUD", "card", "Canva", "done", null, null, "Issuing capture", "CANVA* 04412-AU"),
                            Item("a2", iso(5.0), 4400.00, "AUD", "deposit", "Riverbend Health", "done", null, null),
                            Item("a3", iso(27.0), -1000.00, "AUD", "exchange", "AUD to USD", "done", null, Other(653.60, "USD")),
                            Item("a4", iso(30.0), -312.40, "USD", "card", "Anthropic", "done", null, null),
                            Item("a5", iso(52.0), -2150.00, "AUD", "transfer", "Rent, Collins St", "pending", null, null),
                            Item("a6", iso(3.0), -540.00, "AUD", "transfer", "Canva Pty Ltd", "done", null, null,
                                note = "INV-2041",
                                remit = Remit("ap@vendor.example", "sent", iso(3.0), listOf(RemitFile("INV-2041.pdf", "x_0")))),
                        ),
                        waiting = emptyList(),
                    )
                    "wise" -> Transactions(
                        items = listOf(
                            Item("w1", iso(7.0), 1650.00, "AUD", "deposit", "Lakeside Clinic", "done", null, null, "Money added"),
                            Item("w2", iso(31.0), -96.50, "USD", "card", "Figma", "done", null, null, "Card payment"),
                        ),
                        waiting = emptyList(),
                    )
                    "basiq" -> Transactions(items = emptyList(), waiting = emptyList())
                    "revolutcards" -> Transactions(
                        items = listOf(
                            Item("r5", iso(1.0), -250.00, "AUD", "transfer", "To Corner Bakery", "declined", null, null,
                                "Transfer", note = "INV-311", account = "Main",
                                remit = Remit("accounts@shop.example", "not sent", iso(1.0), listOf(RemitFile("INV-311.pdf", "r5_0"))),
                                reason = "Not enough money in the account"),
                            Item("r1", iso(4.0), -64.90, "AUD", "card", "Officeworks", "done", null, null,
                                "Card payment", card = "4821", place = "Richmond, AU", account = "Main", after = 6905.12),
                            Item("r4", iso(5.0), -0.30, "AUD", "move", "Merchant payout to an account in another business", "done", null, null,
                                "Transfer", note = "Payout 2026-11-27", account = "Merchant", to = "Main"),
                            Item("r2", iso(29.0), 1800.00, "AUD", "deposit", "Lakeside Clinic", "done", null, null),
                            Item("r3", iso(76.0), -24.00, "GBP", "card", "Notion Labs", "done", null, null),
                        ),
                        waiting = emptyList(),
                    )
                    "up" -> Transactions(
                        items = listOf(
                            Item("u1", iso(2.0), -18.40, "AUD", "card", "Corner Bakery", "pending", null, null, account = "Spending"),
                            Item("u2", iso(26.0), -42.00, "AUD", "card", "Bunnings", "done", null, null, account = "Spending"),
                        ),
                        waiting = emptyList(),
                    )
                    else -> Transactions(
                        items = listOf(
                            Item("s1", iso(6.0), 990.00, "AUD", "payment", "Website care, monthly", "done", 17.62, null),
                            Item("s2", iso(50.0), -3120.00, "AUD", "payout", "Payout to your bank", "done", null, null),
                        ),
                        waiting = emptyList(),
                    )
                }
            )
        }
    }

    /** Links a bank through the box and opens the bank's page in this computer's browser. */
    object BankLink {
        /**
         * One action runs at a time for every kind, link and refresh alike. While busy holds a
         * value, a second call returns without a word.
         */
        var busy by mutableStateOf<String?>(null)      // "link" or "refresh"
        var said by mutableStateOf<String?>(null)
        var problem by mutableStateOf<String?>(null)
        var opened: Boolean = false

        suspend fun link(kind: String, another: Boolean) {
            if (busy != null) return
            // Messages from the last action are cleared, so only this action's outcome shows.
            busy = "link"; problem = null; said = null
            try {
                if (Sample.on) {
                    delay(400)
                    said = "Your bank's page opens in your browser. Come back here once it's linked."
                    return
                }
                // Asking for another bank sends action "connect". Otherwise the body is empty.
                val body = if (another) mapOf("action" to "connect") else emptyMap()
                when (val a = act(kind, "link", body)) {
                    is Got.Failed -> problem = a.message
                    is Got.Ok -> {
                        val url = str(a.value, "url")?.ifBlank { null }
                        // Only an https address is handed to the browser. Any other answer is
                        // reported as a problem.
                        if (url != null && url.startsWith("https://")) {
                            // opened is set before the browser is asked and cleared again if that
                            // fails.
                            opened = true
                            // Desktop.getDesktop or browse can throw where this computer has no
                            // usable browser. runCatching turns that into a problem message.
                            runCatching { Desktop.getDesktop().browse(URI(url)) }
                                .onSuccess { said = "Your bank's page is open in your browser. Come back here once it's linked." }
                                .onFailure { opened = false; problem = "The browser couldn't open. Try again." }
                        } else {
                            problem = "Your bank's page couldn't be opened just now. Try again in a minute."
                        }
                    }
                }
            } finally {
                // busy is cleared on every way out, including the early return in sample mode, a
                // failure and cancellation.
                busy = null
            }
        }

        /** Asks the banks for fresh figures, then after a pause bumps [reloads]. */
        suspend fun refresh(kind: String) {
            if (busy != null) return
            busy = "refresh"; problem = null; said = null
            try {
                if (Sample.on) {
                    delay(400); said = "Asked your banks for their latest."; return
                }
                when (val a = act(kind, "refresh", emptyMap())) {
                    is Got.Failed -> problem = a.message
                    is Got.Ok -> {
                        said = "Asked your banks for their latest. New figures arrive in a minute or two."
                        // busy stays "refresh" through this pause, so no second action can start
                        // before reloads is bumped.
                        delay(6_000)
                        reloads++
                    }
                }
            } finally {
                busy = null
            }
        }

        /**
         * This mirrors read but posts the body as a JSON object of strings.
         */
        private suspend fun act(kind: String, name: String, body: Map<String, String>): Got<JsonObject> {
            val t = BoxConnectors.target ?: return Got.Failed("This device is not connected to a box.")
            if (!t.isBox && !AgentsApi.ready) return Got.Failed("There's no key for ${t.name}'s server on this computer.")
            try {
                val (code, data) = Route.send("POST", "connectors/$kind/act/$name?business=${t.id}",
                    JsonObject(body.mapValues { (_, v) -> JsonPrimitive(v) }))
                    ?: return Got.Failed("This device is not connected to a box.")
                val o = runCatching { Json.parseToJsonElement(String(data, Charsets.UTF_8)).obj }.getOrNull()
                return if (code == 200 && o != null) Got.Ok(o)
                else Got.Failed(BoxConnectors.words(str(o, "error"), kind))
            } catch (e: Exception) {
                // Unlike read, an exception here names whose box couldn't be reached.
                return Got.Failed("This computer can't reach ${if (t.isBox) "your box" else "${t.name}'s box"} right now.")
            }
        }
    }
}

/**
 * How far down the list [s] goes when money comes in from [at], the currency's home country: a
 * route from overseas adds 10, an account outside that country 1 and a shared account 1, so every
 * local route ranks first. The same sum as [MoneyAccounts.best] sorts by.
 */
internal fun bestScore(at: String?, s: MoneyAccounts.Spot): Int =
    (if (s.local) 0 else 10) +
        (if (at != null && s.account.country == at) 0 else 1) +
        (if (s.account.currencies.size == 1) 0 else 1)
