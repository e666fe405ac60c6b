package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.UUID

object AirwallexCards {

    // ── Types ───────────────────────────────────────────────────────────────

    /** A spend's amount in the currency it was first made in. */
    class Orig(val amount: Double, val currency: String)

    /** How a card action ended, and what to tell the person. */
    sealed class Answer<out T> {
        class Ok<T>(val value: T) : Answer<T>()
        /**
         * Typed as `Answer<Nothing>` so one `No` fits any `Answer<T>`.
         */
        class No(val message: String) : Answer<Nothing>()
    }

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
}
