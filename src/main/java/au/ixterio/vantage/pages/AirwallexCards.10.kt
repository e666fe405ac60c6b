package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object AirwallexCards {

    /** A spending limit over one interval; [remaining] is null for per-transaction limits. */
    class Period(val interval: String, val amount: Double, val remaining: Double? = null)

    object Sample {
        /** Session cards, newest first. */
        private val cards = mutableListOf<Card>()
        private val madeWith = mutableMapOf<String, String>()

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
                    return Done(name, newId, value = baseLimit)
                }
                "templimit" -> if (idx >= 0) {
                    raise(idx, ask["amount"]?.toDoubleOrNull() ?: 0.0, ask["until"] ?: until(7.0))
                }
            }
            return Done(name, id)
        }
    }
}
