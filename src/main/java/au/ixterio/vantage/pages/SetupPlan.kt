package au.ixterio.vantage.pages

import au.ixterio.vantage.net.BoxShelf
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.strings
import java.io.File
import java.text.DecimalFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Setup, pure logic: the tool catalogue, names, pages and prices.
 * The setup position is kept in setup.json in the Box's open folder.
 */
object SetupPlan {

    // The connectable tools, grouped by card.
    val catalogue: List<Pair<String, List<String>>> = listOf(
        "Email" to listOf("gmail", "icloud", "outlook"),
        "Payments" to listOf("stripe", "square", "paypal", "afterpay", "gocardless"),
        "Your store" to listOf("shopify", "woocommerce", "wix", "squarespace", "lightspeed"),
        "Accounting" to listOf("xero"),
        "Marketing" to listOf("meta", "mailchimp", "klaviyo", "clicksend", "analytics"),
        "Agents" to listOf("openclaw"),
    )

    val all: List<String> = catalogue.flatMap { it.second }

    private val names = mapOf(
        "gmail" to "Gmail",
        "icloud" to "iCloud Mail",
        "outlook" to "Outlook",
        "stripe" to "Stripe",
        "square" to "Square",
        "paypal" to "PayPal",
        "afterpay" to "Afterpay",
        "gocardless" to "GoCardless",
        "shopify" to "Shopify",
        "woocommerce" to "WooCommerce",
        "wix" to "Wix",
        "squarespace" to "Squarespace",
        "lightspeed" to "Lightspeed",
        "xero" to "Xero",
        "meta" to "Meta Ads",
        "mailchimp" to "Mailchimp",
        "klaviyo" to "Klaviyo",
        "clicksend" to "ClickSend",
        "analytics" to "Google Analytics",
        "openclaw" to "OpenClaw",
    )

    val mail: Set<String> = setOf("gmail", "icloud", "outlook")

    /**
     * Holds an entry for every kind in all; looking up any other kind gives null.
     */
    val keyTime = mapOf(
        "shopify" to 25, "meta" to 30, "analytics" to 25,
        "stripe" to 10, "gmail" to 5, "icloud" to 5, "outlook" to 10,
        "afterpay" to 10, "klaviyo" to 10, "xero" to 20,
        "square" to 10, "paypal" to 10, "gocardless" to 10,
        "woocommerce" to 15, "wix" to 15, "squarespace" to 15,
        "lightspeed" to 15, "mailchimp" to 10, "clicksend" to 10,
        "openclaw" to 5,
    )

    /**
     * An unknown kind is shown as its raw id.
     */
    fun name(kind: String): String = names[kind] ?: kind

    /* The live price: $1,090 covers up to three tools, $385 for
       each tool after. Zero picks is zero dollars. */
    const val CONNECT = 1090
    const val CONNECT_PLUS = 385

    /**
     * Three tools or fewer cost the flat fee; each further tool adds the extra rate. Five tools
     * give 1090 + 2 * 385 = 1860, and one tool still costs 1090.
     */
    fun price(tools: Int): Int =
        if (tools == 0) 0 else CONNECT + maxOf(0, tools - 3) * CONNECT_PLUS

    fun dollars(n: Int): String {
        // Grouping follows the default locale's symbols, so 1860 reads "1,860" where the comma is
        // the separator.
        val whole = DecimalFormat("#,##0").format(n)
        // The first $ is a literal sign, giving "$1,860".
        return "$$whole"
    }

    /**
     * The page a given kind of tool lives on. A kind with no page
     * maps to null.
     */
    fun page(kind: String): String? = when (kind) {
        "gocardless", "paypal", "square", "stripe", "afterpay" -> "payments"
        "shopify", "woocommerce", "wix", "squarespace", "lightspeed" -> "sales"
        "gmail", "icloud", "outlook" -> "inbox"
        "meta" -> "ads"
        "mailchimp", "klaviyo", "clicksend" -> "marketing"
        "xero" -> "accounting"
        "openclaw" -> "agents"
        else -> null
    }

    /** What a kind of tool brings in, by its page. Kinds with nothing to say give an empty string. */
    fun gives(kind: String): String = when (page(kind)) {
        "payments" -> "Payments and payouts"
        "sales" -> "Orders and products"
        "ads" -> "Ad spend and sales"
        "marketing" -> "Email campaigns"
        "accounting" -> "Invoices and bills"
        "agents" -> "Your own agents"
        else -> if (kind == "analytics") "Website visitors" else ""
    }

    /* The tool pages the app will have: the inbox always, the
       Box's own pages found in ids, and the pages the picked kinds
       light, in display order. */
    fun tools(ids: List<String>, picked: List<String>): List<String> {
        // This is a set, so a page lit both by ids and by a pick appears once.
        val has = (setOf("inbox") +
            listOf("products", "orders", "customers").filter { it in ids } +
            listOf("payments", "sales", "accounting", "calendar", "staff",
                "marketing", "ads").filter { it in ids } +
            picked.mapNotNull { page(it) } +
            listOf("kitchen", "tables").filter { it in ids } +
            listOf("agents").filter { it in ids })
        val order = listOf(
            "kitchen", "tables", "inbox", "products", "orders",
            "customers", "payments", "sales", "accounting",
            "calendar", "staff", "marketing", "ads", "agents")
        // Display order comes only from this list. The insertion order of has does not matter, and
        // every page that page() returns is listed here, so a picked tool's page always shows.
        return order.filter { it in has }
    }

    /* What the picked tools will build, one line per feature, in
       catalogue order, naming the chosen products of each family. */
    fun building(picks: List<String>): List<String> {
        // Duplicate picks count once.
        val p = picks.toSet()
        val out = mutableListOf<String>()
        if (p.any { it in mail }) out += "Inbox, sorted into Customers, Orders and Suppliers"
        val store = listOf("shopify", "woocommerce", "wix", "squarespace", "lightspeed")
        if (p.any { it in store }) out += "Sales from ${buildingNames(p, store)}"
        val pay = listOf("stripe", "square", "paypal", "afterpay", "gocardless")
        val payN = pay.count { it in p }
        // "side by side" is added only when two or more payment tools are picked.
        if (payN > 0) out += "Payments from ${buildingNames(p, pay)}" +
            if (payN > 1) ", side by side" else ""
        if ("xero" in p) out += "Invoices and bills from Xero"
        if ("meta" in p) out += "Ads, with Meta's spend and sales"
        val mk = listOf("klaviyo", "mailchimp", "clicksend")
        if (p.any { it in mk }) out += "Email campaigns from ${buildingNames(p, mk)}"
        if ("analytics" in p) out += "Website visitors from Google Analytics"
        if ("openclaw" in p) out += "Agents, from your own OpenClaw"
        /* Nothing picked yet: still say something true. */
        if (out.isEmpty()) out += "Home, with your box's own figures"
        return out
    }

    /* Names the picked products of one family: "A", "A and B",
       "A, B and C". */
    private fun buildingNames(p: Set<String>, ks: List<String>): String {
        // Names follow the family's list order, not the order they were picked in: picks of paypal
        // then stripe read "Stripe and PayPal".
        val n = ks.filter { it in p }.map { name(it) }
        return when (n.size) {
            // An empty family gives "" and a single pick gives its bare name.
            0, 1 -> n.firstOrNull() ?: ""
            else -> "${n.dropLast(1).joinToString(", ")} and ${n.last()}"
        }
    }

    // Where setup stands, saved between launches.
    data class Saved(
        val step: Int = 1,
        val picked: List<String> = emptyList(),
        val boxTools: List<String> = emptyList(),
        val first: Boolean = true,
        val booked: Double? = null,
        val finished: Boolean = false,
    )

    /**
     * Resolved again on every use, so it follows BoxShelf.open.
     */
    private val file: File get() = BoxShelf.open.resolve("setup.json")

    // Never throws: a missing or corrupt file gives null.
    fun load(): Saved? = runCatching {
        /**
         * Any exception while reading or parsing is caught by runCatching and yields null.
         */
        val o = getObj(Json.parseToJsonElement(file.readText()))
        Saved(
            step = o.int_("step") ?: 2,
            picked = o.strings("picked"),
            boxTools = o.strings("boxTools"),
            first = o.bool("first") ?: true,
            booked = o.dbl("booked"),
            finished = o.bool("finished") == true,
        )
    }.getOrNull()

    fun save(p: Saved) {
        val j = buildJsonObject {
            put("step", p.step)
            put("picked", JsonArray(p.picked.map { JsonPrimitive(it) }))
            put("boxTools", JsonArray(p.boxTools.map { JsonPrimitive(it) }))
            put("first", p.first)
            // The key is left out when there is no booking, not written as null.
            p.booked?.let { put("booked", it) }
            put("finished", p.finished)
        }
        // A failed write is ignored, so setup carries on with that position unsaved.
        runCatching { Files.writeKeepingOld(file, j.toString()) }
    }

    /* Sets the saved setup file aside. */
    fun setAside() {
        Files.setAside(file)
    }
}
