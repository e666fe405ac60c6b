package au.ixterio.vantage.pages

import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** What you can SEND from: the service's own accounts and the people you can send to. */
object MoneySend {

    class Own(val id: String, val name: String, val currency: String, val balance: Double)
    data class Payee(
        val id: String,
        val name: String,
        val business: Boolean,
        val ways: List<Way>,
        /** Where a booked payment's remittance should be emailed, or null when there is no known address. */
        val email: String? = null,
    )
    data class Way(val kind: String, val label: String, val detail: String)
    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)
    data class Fx(val quote: String, val from: String, val to: String, val rate: Double, val fee: Double, val expires: String?)

    /**
     * Prefers a "local" way, then any way. It is null only when the payee has no ways.
     */
    private fun Payee.collection(): Way? = ways.firstOrNull { it.kind == "local" } ?: ways.firstOrNull()

    val sample: Boolean get() = MoneyAccounts.Sample.on
    private val step: String? get() = System.getenv("VANTAGE_SEND")

    /** Fetch the remittance file a payment carried as attachment, by the payment's id.
     *  Returns the file's name and bytes, or null when there is none or it could not be read. */
    suspend fun remitFile(kind: String, id: String): Pair<String, ByteArray>? {
        // Sample mode never reaches the network and answers after a short delay.
        if (sample) {
            // A stand-in file in sample mode.
            delay(150); return "INV-2041.pdf" to "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF".toByteArray(Charsets.ISO_8859_1)
        }
        // A failed request or no target is treated like "no file", not as an error.
        val reply = try {
            // The id is URL-encoded so any slash or "?" in it stays inside one path segment.
            call("GET", "connectors/$kind/money/remitfile/${URLEncoder.encode(id, "UTF-8")}")
        } catch (e: Exception) {
            return null
        } ?: return null
        return try {
            val (code, body) = reply
            val obj = json(body) ?: return null
            val content = str(obj, "content") ?: return null
            // The body is parsed before the status is looked at, so a reply without content is
            // null whatever its code.
            if (code != 200) return null                       // "no file" is not an error to show; there just isn't one
            val name = str(obj, "name") ?: "attachment"
            name to Base64.getDecoder().decode(content)
        } catch (e: Exception) {
            null
        }
    }

    /** Turns a service error code and detail into a sentence for the user. */
    fun plain(code: String?, detail: String?, kind: String = "revolutcards", name: String = "Revolut Business"): String {
        val c = code ?: ""
        val short = name.substringBefore(" ")
        val m = listOfNotNull(
            code?.takeIf { it.isNotEmpty() },
            detail?.trim()?.takeIf { it.isNotEmpty() },
        ).joinToString(": ")
        // Substring checks look in the code and the detail together, so an earlier branch wins
        // when both match. The exact-code checks further down look only at the code.
        return if ("key-refused" in m || "permission" in m || "forbidden" in m) {
            if (kind == "wise") "Wise hasn't allowed sending on this token. In Wise Business, make an API token with Full access, connect it again in Settings, Connected tools, then try again."
            else if (kind == "airwallex") "Airwallex hasn't allowed sending on this key yet. In Airwallex, edit this API key's permissions and turn on Transfers and Beneficiaries (write). Then try again."
            else "Revolut hasn't allowed sending on this key yet. In Revolut Business, open Settings, then API, then your key, and turn on Payments, Transfers and Counterparties (write). Then try again."
        } else if ("unknown-action" in m || "not-found" in m) {
            "Your box needs updating before it can send. Nothing was sent."
        } else if ("not-connected" in m) {
            "$name isn't connected any more. Connect it again in Settings, Connected tools."
        } else if ("service-unreachable" in m) {
            "$short isn't answering right now. Nothing was sent. Try again in a minute."
        } else if (c == "not-for-this-business") {
            "Sending isn't set up for this business on your box yet. Nothing was sent."
        } else if (c == "payid-not-in-tool") {
            "Only Airwallex can pay a PayID."
        } else if ("missing" in m) {
            "Something's missing: ${m.substringAfter("missing").trim(' ', ':', '(', ')').ifEmpty { "part of it" }}."
        } else if ("service-said-" in m) {
            // Drops the status digits and separator: "service-said-400: bad account" gives "bad
            // account".
            val said = m.substringAfter("service-said-").dropWhile { it.isDigit() || it == ':' || it == ' ' }
            "$short said no: ${said.ifEmpty { "try again in a moment." }}"
        } else {
            // An empty code is passed on as null, never as "".
            BoxConnectors.words(c.ifEmpty { null }, kind)
        }
    }

    private suspend fun call(method: String, route: String, body: JsonElement? = null): Pair<Int, ByteArray>? {
        val target = BoxConnectors.target ?: return null
        // Away from a box, sending also needs the agents API to be ready. Otherwise nothing is
        // sent and the caller gets null.
        if (!target.isBox && !AgentsApi.ready) return null
        // Adds the business with "&" when the route already has a query, so "a?x=1" becomes
        // "a?x=1&business=<id>".
        return Route.send(method, "$route${if ("?" in route) "&" else "?"}business=${target.id}", body)
    }

    /**
     * Bad UTF-8 or JSON gives null rather than throwing.
     */
    private fun json(body: ByteArray): JsonObject? =
        runCatching { getObj(Json.parseToJsonElement(String(body, Charsets.UTF_8))) }.getOrNull()

    private val noBox: String
        get() = if (BoxConnectors.onBox) "This device is not connected to a box."
        else "There's no key for ${BoxConnectors.target?.name ?: "Brightfield"}'s server on this computer."

    /** A flat balance, else the nested balance's available amount, else zero. */
    private fun balance(obj: JsonObject): Double =
        dbl(obj, "balance") ?: dbl(o(obj, "balance"), "available") ?: 0.0

    private fun parse(obj: JsonObject): Payees {
        val accounts = list(obj, "accounts").map {
            Own(
                str(it, "id") ?: "",
                str(it, "name") ?: "Account",
                str(it, "currency") ?: "AUD",
                balance(it),
            )
        }
        val payees = list(obj, "payees").map { p ->
            Payee(
                str(p, "id") ?: "",
                str(p, "name") ?: "Payee",
                bool(p, "business") ?: (str(p, "business") == "true"),
                list(p, "ways").map { way(it) },
                str(p, "email")?.takeIf { it.isNotBlank() },
            )
        }
        return Payees(accounts, payees, strings(obj, "waiting"))
    }
}
