package au.ixterio.vantage.shell

import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.model.Business
import java.time.LocalDateTime

/** The lobby's one-line summary of the businesses. */
private fun line(businesses: List<Business>): String {
    val n = businesses.size
    // Counts 0 to 8 are spelled out ("no businesses"); larger ones fall back to digits.
    var s = "${words.getOrElse(n) { n.toString() }} business${if (n == 1) "" else "es"}."
    // Say where the watching has found work waiting.
    val at = businesses.filter { (AgentWatch.waiting[it.id] ?: 0) > 0 }
    val count = at.sumOf { AgentWatch.waiting[it.id] ?: 0 }
    if (count > 0) {
        // Two or more names read "A, B and C".
        val names = at.map { it.name }
            .let { if (it.size <= 1) it.joinToString() else it.dropLast(1).joinToString(", ") + " and " + it.last() }
        s += " ${words.getOrElse(count) { count.toString() }} thing" +
            "${if (count == 1) "" else "s"} need${if (count == 1) "s" else ""} you, in $names."
    } else {
        s += " ${clockLine()}"
    }
    return s
}

private val words = listOf(
    "no", "one", "two", "three", "four", "five", "six", "seven", "eight",
)

/** A line about the clock, worded for the time of day. */
private fun clockLine(): String {
    val now = LocalDateTime.now()
    val h = now.hour
    val weekend = now.dayOfWeek.value >= 6 // ISO: 6 = Saturday, 7 = Sunday
    // A Pulse fault wins over everything below, even a running clock.
    if (Pulse.trouble != null) {
        return "Pulse is not answering, so these figures may be old."
    }

    val running = Pulse.today?.running
    if (running?.projectName != null) {
        // elapsedMs is the figure at load time, so the time since loadedAt is added on: 2 h
        // reported, loaded 30 min ago, shows 2.5 h.
        val elapsed = (running.elapsedMs ?: 0.0) +
            (Pulse.loadedAt?.let { System.currentTimeMillis() - it } ?: 0L)
        // 6 * 3_600_000 is six hours in milliseconds, 21,600,000, which fits in an Int.
        if (elapsed > 6 * 3_600_000) {
            return "${running.projectName} has been running ${hoursText(elapsed)}. " +
                "Worth checking that is still true."
        }
        return "${running.projectName}, ${hoursText(elapsed)} on the clock. Keep at it."
    }
    val today = Pulse.today?.trackedTodayMs ?: 0.0
    return when {
        today == 0.0 -> if (weekend) "Nothing on the clock. Nothing has to happen today either."
            else when (h) {
                in 0..4 -> "Nothing on the clock. Bed is also an option."
                in 5..11 -> "Nothing on the clock yet. The first hour sets the day."
                in 12..16 -> "Nothing on the clock today. An hour still counts."
                else -> "Nothing on the clock today. One small thing beats none."
            }
        else -> {
            val got = hoursText(today)
            when (h) {
                in 17..23 -> "$got today. One more before you stop?"
                in 0..4 -> "$got today. That will do."
                else -> "$got today. Pick up where you left off."
            }
        }
    }
}

/** Up to three short facts for a business's card. */
private fun Business.facts(): List<String> = buildList {
    if (id == "ixterio") {
        // Clients with no business set are counted as ixterio's.
        val company = Pulse.clients.orEmpty().filter { it.business == null || it.business == id }
        val active = company.count { it.status == "active" }
        val leads = company.count { it.status == "lead" }
        add("$active active client${if (active == 1) "" else "s"} · $leads lead${if (leads == 1) "" else "s"}")
        // The total is rounded to whole units before formatting.
        Quotes.owing?.let { o ->
            add(if (o.rows.isEmpty()) "Nobody owes you" else "${money(Math.round(o.total).toDouble())} owed to you")
        }
    }
    Pulse.today?.running?.let { r ->
        if (ownsProject(r.projectName, Businesses.tagged)) {
            add("Running now: ${r.projectName ?: ""}")
        }
    }
    val mine = Pulse.today?.projects.orEmpty().filter { ownsProject(it.name, Businesses.tagged) }
    val tracked = mine.sumOf { it.todayMs }
    // For ixterio with owing loaded and a running project, this is the fourth fact, and take(3)
    // drops it.
    add(if (tracked > 0) "${hoursText(tracked)} tracked today" else "Nothing tracked today")
}.take(3)
