package au.ixterio.vantage.pages

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Tables and floor plan: plan the room, view the day, and seat parties.
 * Times are Melbourne wall-clock, read in Melbourne rather than the device zone.
 */
object Tables {
    class Day(val settings: Settings, val bookings: List<Booking>, val hours: Map<String, List<List<String>>>?)

    /**
     * Falls back to the device zone if the Melbourne zone cannot be loaded, and times then follow
     * the device.
     */
    private val zone = runCatching { ZoneId.of("Australia/Melbourne") }.getOrDefault(ZoneId.systemDefault())
    private val en = Locale.ENGLISH

    /** Booking statuses that hold a table. */
    private val holding = setOf("confirmed", "awaiting_deposit", "seated")

    private var lastSettings: JsonObject? = null

    /** Parse the settings object; lenient, missing pieces take defaults. */
    fun settings(o: JsonObject?): Settings {
        val s = o
        val on = s.bool("on") ?: false
        val tables = s.list("tables").map { v ->
            val t = v as JsonObject
            Table(
                t.str("id").orEmpty(), t.str("name").orEmpty(), t.int("seats") ?: 2,
                t.strings("joins"),
                t.o("at")?.let { Cell(it.int("col") ?: 0, it.int("row") ?: 0) },
                t.pos("pos"), t.str("shape"), t.int("rot"),
                t.dbl("w"), t.dbl("h"),
            )
        }
        val floor = s.o("floor")?.let { Floor(it.int("cols") ?: 4, it.int("rows") ?: 1) }
        val plan = s.o("plan")?.let { Plan(it.dbl("w") ?: 24.0, it.dbl("h") ?: 16.0) }
        // Stays null rather than empty when "features" is absent or not an array, so a missing
        // layer differs from an empty one.
        val features = if (s?.get("features") is JsonArray) {
            s.list("features").map { v ->
                val f = v as JsonObject
                Feature(
                    f.str("id").orEmpty(), f.str("kind") ?: "label", f.str("label").orEmpty(),
                    f.dbl("x") ?: 0.0, f.dbl("y") ?: 0.0, f.dbl("w") ?: 1.0, f.dbl("h") ?: 1.0,
                )
            }
        } else null
        val lengths = s.list("lengths").map { v ->
            val l = v as JsonObject
            // upTo may stay null, and minutes defaults to 90.
            Length(l.int("upTo"), l.int("minutes") ?: 90)
        }
        val dep = s.o("deposit")
        // Deposit defaults apply even without a "deposit" object: off, 1000 per person, from 6
        // people, 30 minutes to pay.
        return Settings(
            on, tables, floor, plan, features, lengths,
            s.int("turnover") ?: 15,
            s.int("step"), s.int("leadMinutes"), s.int("daysAhead"),
            Deposit(dep.bool("on") ?: false, dep.int("perPerson") ?: 1000, dep.int("fromSize") ?: 6, dep.int("payWithinMinutes") ?: 30),
        )
    }

    private fun JsonObject.pos(k: String): Pos? = o(k)?.let { Pos(it.dbl("x") ?: 0.0, it.dbl("y") ?: 0.0) }

    /** Parse one booking from the day payload. */
    fun booking(o: JsonObject): Booking {
        val d = o.o("deposit")
        // tableNames stays null unless the key holds an array, so absent names differ from an
        // empty list.
        return Booking(
            o.str("id").orEmpty(), o.str("name").orEmpty(), o.int("size") ?: 1,
            o.str("at").orEmpty(), o.int("minutes") ?: 90, o.str("status").orEmpty(),
            o.strings("tables"), if (o["tableNames"] is JsonArray) o.strings("tableNames") else null,
            o.str("phoneEnd"), o.str("phone"), o.str("notes"), o.str("source"),
            d?.let { DepositInfo(it.dbl("amount"), it.str("paidAt"), it.str("payBy")) },
            o.str("seatedAt"),
        )
    }

    private fun day(o: JsonObject): Day {
        val s = settings(o.o("settings"))
        val bs = o.list("bookings").map { booking(it as JsonObject) }
        // Each key maps to spans of strings. A value that is not an array becomes an empty list,
        // and spans that are not arrays or entries that are null are dropped. For example,
        // {"mon":[["17:00","22:00"]],"tue":"x"} gives mon=[[17:00,22:00]] and tue=[].
        val hours = o.o("hours")?.mapValues { (_, v) ->
            (v as? JsonArray)?.mapNotNull { span ->
                (span as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            } ?: emptyList()
        }
        return Day(s, bs, hours)
    }

}
