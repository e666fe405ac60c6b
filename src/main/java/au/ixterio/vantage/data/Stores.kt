/*
 * Maps pulse replies, held as kotlinx JsonObject, into typed Pulse value objects, one reader per
 * reply. Each reader pulls named fields through the net helpers and passes them straight to a
 * constructor, with defaults only where a field is non-null, such as ids (0) and names (empty).
 * instalmentWords stands apart and formats a "k/n" position.
 */
package au.ixterio.vantage.data

import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str

import kotlinx.serialization.json.JsonObject

// Reads an instalment position written as "k/n". Only a genuine one-of-several
// (n > 1) yields text; anything else, including "1/1" or a missing value, is null.
public fun instalmentWords(words: String?): String? {
    if (words == null) return null
    // Splitting on every slash means "1/2/3" gives three parts and is rejected on the next line.
    val parts = words.split("/")
    if (parts.size != 2) return null
    // Both sides are trimmed, so " 2 / 3 " still reads as "payment 2 of 3", while "a/3" returns
    // null here.
    val p = parts[0].trim().toIntOrNull() ?: return null
    val q = parts[1].trim().toIntOrNull() ?: return null
    if (q <= 1) return null
    return "payment $p of $q"
}

internal fun today(j: JsonObject): PulseToday {
    val trackedMs = j.dbl("tracked_today_ms")
    val r = j.o("running")
    // running stays null unless the reply carries a running object.
    val running = r?.let { Running(it.str("title"), it.str("project_name"), it.dbl("elapsed_ms")) }
    // TodayProj needs non-null fields, so a missing name becomes "" and a missing today_ms becomes
    // 0.0.
    val projects = j.list("projects").map { obj -> obj.let { TodayProj(it.str("name") ?: "", it.dbl("today_ms") ?: 0.0) } }
    val doneToday = j.int_("done_today")
    return PulseToday(trackedMs, running, projects, doneToday)
}

internal fun money(j: JsonObject): PulseMoney {
    // Only id gets a default here; every other occurrence field is passed on as nullable.
    val occurrences = j.list("occurrences").map { obj ->
        obj.let { o ->
            Occurrence(
                o.int_("id") ?: 0, o.str("name"), o.str("direction"), o.str("status"),
                o.dbl("amount_aud"), o.dbl("due_ts"), o.str("client_name"),
                o.str("recurrence"), o.str("note"), o.int_("item_id"), o.dbl("amount"), o.str("currency"),
            )
        }
    }
    val alerts = j.int_("alerts")
    return PulseMoney(occurrences, alerts)
}

internal fun stats(j: JsonObject): PulseStats {
    val series = j.list("series").map { obj -> obj.let { StatDay(it.dbl("day") ?: 0.0, it.dbl("ms")) } }
    // this_ms and this_done sit inside a nested week object, not at the top level.
    val week = j.o("week")
    val thisMs = week.dbl("this_ms")
    val thisDone = week.int_("this_done")
    return PulseStats(series, thisMs, thisDone)
}

internal fun progress(j: JsonObject): PulseProgress {
    val recent = j.list("recent").map { obj -> obj.let { Recent(it.int_("id") ?: 0, it.dbl("ts"), it.str("title"), it.str("project_name")) } }
    val projects = j.list("projects").map { obj -> obj.let { ProgProj(it.int_("id") ?: 0, it.str("name") ?: "", it.dbl("ms"), it.int_("outcomes")) } }
    return PulseProgress(recent, projects)
}

/* The readers above as extensions of a reply that may be missing: no reply reads as an empty one. */
@JvmName("todayOf") internal fun JsonObject?.today(): PulseToday = today(this ?: JsonObject(emptyMap()))
@JvmName("moneyOf") internal fun JsonObject?.money(): PulseMoney = money(this ?: JsonObject(emptyMap()))
@JvmName("statsOf") internal fun JsonObject?.stats(): PulseStats = stats(this ?: JsonObject(emptyMap()))
@JvmName("progressOf") internal fun JsonObject?.progress(): PulseProgress = progress(this ?: JsonObject(emptyMap()))
