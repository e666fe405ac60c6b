/*
 * Wraps the cloud API's phone endpoints for one business. Each request function sends through
 * Cloud.send, tagged with the business's cloudId, and reads the JSON object reply into CloudLine,
 * CloudSettings, CloudNumber and CloudNumbers values. numbers runs find without a pattern and
 * keeps only the number list. aud formats prices for display.
 */
package au.ixterio.vantage.net

import au.ixterio.vantage.model.Business
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Phone line status, settings, number search and registration through the cloud API. */
object CloudPhone {
    /**
     * Line and settings come from one GET, and a missing status reads as "none".
     */
    suspend fun get(b: Business): Pair<CloudLine, CloudSettings> {
        val cloudId = b.cloudId
        val o = Cloud.send("GET", "v1/phone", business = cloudId) as JsonObject
        val line = o.o("line")
        return CloudLine(
            status = line.str("status") ?: "none",
            number = line.str("number"),
            problem = line.str("problem"),
        ) to CloudSettings.read(o.o("settings"))
    }

    /**
     * Returns null when the reply carries no settings object.
     */
    suspend fun save(b: Business, changes: JsonObject): CloudSettings? {
        val cloudId = b.cloudId
        return (Cloud.send("PUT", "v1/phone/settings", changes, cloudId) as JsonObject).o("settings")
            ?.let { CloudSettings.read(it) }
    }

    /** Available numbers of the given type in the given state. */
    suspend fun numbers(b: Business, type: String, state: String): List<CloudNumber> =
        find(b, type, state).numbers

    /** The same search, optionally narrowed by a pattern, with the search context the cloud reports. */
    suspend fun find(
        b: Business,
        type: String,
        state: String,
        how: String? = null,
        pattern: String? = null,
    ): CloudNumbers {
        // A filter is added only when both how and a non-blank pattern are given, with how as the
        // query key. For example, how "contains" and pattern " 123 " add "&contains=123".
        val p = pattern?.trim() ?: ""
        val query = "v1/phone/numbers?type=$type&state=$state" +
            (if (how != null && p.isNotEmpty()) "&$how=${URLEncoder.encode(p, Charsets.UTF_8)}" else "")
        val cloudId = b.cloudId
        val o = Cloud.send("GET", query, business = cloudId) as JsonObject
        val numbers = o.list("numbers").mapNotNull { e ->
            val n = e as JsonObject
            // Entries without a number are dropped. A missing price reads as 0.0 and a missing
            // atCost as false.
            val number = Cloud.flex(n, "number") ?: return@mapNotNull null
            CloudNumber(
                number = number, type = n.str("type"), state = n.str("state"), city = n.str("city"),
                monthly = n.dbl("monthly") ?: 0.0, setup = n.dbl("setup") ?: 0.0,
                atCost = n.bool("atCost") ?: false,
            )
        }
        // Stays null when the reply has no search object.
        val s = o.o("search")?.let {
            CloudNumberSearch(
                contains = Cloud.flex(it, "contains"), starts = Cloud.flex(it, "starts"),
                ends = Cloud.flex(it, "ends"), places = it.int_("places"),
                of = it.int_("of"), looked = it.int_("looked"),
            )
        }
        return CloudNumbers(numbers, s)
    }

    /** Registers a chosen number, agreeing to its monthly price. */
    suspend fun register(b: Business, n: CloudNumber) {
        val cloudId = b.cloudId
        // agree is always sent as true, and monthly is the price held in n.
        Cloud.send(
            "POST", "v1/phone/register",
            buildJsonObject { put("number", n.number); put("agree", true); put("monthly", n.monthly) },
            cloudId,
        )
    }

    /**
     * Whole amounts print without cents, so 15.0 gives "A$15" and 15.5 gives "A$15.50".
     */
    fun aud(n: Double): String =
        if (n == Math.rint(n)) "A$${n.toLong()}" else "A$%.2f".format(n)
}
