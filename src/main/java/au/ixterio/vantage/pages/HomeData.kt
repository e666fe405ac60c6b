/*
 * Gathers one business's share of the pulse data, owing quotes and agent asks into filtered lists,
 * then turns them into a single home-page sentence. Every field is computed once at construction
 * from Pulse.scoped(b), so the lists stay fixed for the instance's life. The sentence getter is
 * re-evaluated on each read over those lists. Quoting businesses report late invoices and leads,
 * others report outgoing bills due within a week, and both then add agent asks, falling back to a
 * "nothing needs you" line.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.data.Ask
import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.data.Occurrence
import au.ixterio.vantage.data.Owing
import au.ixterio.vantage.data.OwingRow
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.PulseClient
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.data.Running
import au.ixterio.vantage.data.Service
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.hoursText
import java.time.LocalDate

class HomeData(val b: Business) {

    val p: Pulse.Scoped = Pulse.scoped(b)

    val tagged: List<Business> = Businesses.tagged
    val quoting = PanelSection.Quote in b.sections
    /** Owing is only looked up for one business id. */
    val owed: Owing? = if (b.id == "ixterio") Quotes.owing else null

    /** Overdue invoices, most days late first. */
    val late: List<OwingRow> = (owed?.rows).orEmpty().filter { it.overdue }
        .sortedByDescending { lateDays(it) }

    /** Clients with the lead status. */
    val leads: List<PulseClient> = p.clients.orEmpty().filter { it.status == "lead" }

    /** Agents waiting on you. */
    val asks: List<Ask> = AgentWatch.asks[b.id].orEmpty()

    /**
     * A dueInDays of -3 gives 3 days late and a positive value gives 0; with no due date, the days
     * since the invoice was raised are used instead.
     */
    fun lateDays(r: OwingRow): Int =
        r.dueInDays?.let { maxOf(0, -it) } ?: r.raisedDaysAgo

    val occurrences: List<Occurrence> =
        (p.money?.occurrences).orEmpty()
            .filter { b.ownsMoney(it.note, it.clientName, tagged) }

    /**
     * Fixed at construction, so a long-lived instance keeps its original one-week window in
     * unpaidSoon.
     */
    val weekAhead: LocalDate = LocalDate.now().plusDays(7)

    /** Milliseconds tracked into this business's projects today. */
    val trackedToday: Double =
        (p.today?.projects).orEmpty()
            .filter { b.ownsProject(it.name, tagged) }
            .sumOf { it.todayMs }

    val running: Running? =
        p.today?.running?.takeIf { b.ownsProject(it.projectName, tagged) }

    val services: List<Service> =
        p.services.orEmpty().filter { b.ownsService(it.host, tagged) }

    /**
     * Unpaid occurrences in direction [dir] that fall due before [weekAhead],
     * soonest first.
     */
    fun unpaidSoon(dir: String): List<Occurrence> =
        occurrences
            .filter { it.direction == dir && it.status != "paid" && due(it) < weekAhead }
            .sortedBy { due(it) }

    /**
     * A null dueTs is read as 0.0 rather than skipped, so every occurrence gets a date to compare
     * and sort by.
     */
    fun due(o: Occurrence): LocalDate = dateOf(o.dueTs ?: 0.0)

    // -- the single sentence --------------------------------------------------

    val sentence: String get() {
        val parts = mutableListOf<String>()

        if (quoting) {
            if (late.isNotEmpty()) {
                // One late invoice names the payer, for example "Acme is 4 days late"; several
                // give only a count.
                parts += if (late.size == 1) "${late[0].who} is ${lateDays(late[0])} days late"
                else "${say(late.size)} invoices are late"
            }
            if (leads.size == 1) parts += "${leads[0].company ?: leads[0].name ?: ""} is a new lead"
            else if (leads.size > 1) parts += "${say(leads.size)} leads are waiting for a quote"
        } else {
            val soon = unpaidSoon("out")
            // Compared against today at read time, while the upper bound weekAhead was fixed at
            // construction.
            val overdue = soon.filter { due(it) < LocalDate.now() }      // slipped past due, unpaid
            // For example, 3 bills due soon with 1 already overdue gives 2, phrased as "... more
            // bills land this week".
            val coming = soon.size - overdue.size

            overdue.firstOrNull()?.let { parts += "${it.name ?: "A bill"} was due ${dayWord(due(it))}" }
            if (coming > 0) parts += "${say(coming)} " +
                "${if (overdue.isEmpty()) "" else "more "}bill${if (coming == 1) "" else "s"} land${if (coming == 1) "s" else ""} this week"
        }

        // Asks are added in both branches, so they always come last in the sentence.
        if (asks.size == 1) parts += "${asks[0].agent} is waiting on you"
        else if (asks.size > 1) parts += "${say(asks.size)} questions are waiting on you"

        // ifEmpty is inline, so these returns leave the getter directly when no part was added.
        // The lambda's value is never used.
        parts.ifEmpty {
            running?.let { return "Nothing needs you. ${it.projectName ?: "Work"} is on the clock." }
            if (trackedToday > 0.0) return "Nothing needs you. ${hoursText(trackedToday)} tracked today."
            return "Nothing needs you right now."
        }

        // Three parts a, b and c give "a, b, and c"; two parts give "a, and b".
        val joined = if (parts.size == 1) parts[0]
                     else "${parts.dropLast(1).joinToString(", ")}, and ${parts.last()}"

        // Only the first character is uppercased; names further in keep their own case.
        val flat = joined.replaceFirstChar { it.uppercase() }

        return "$flat."
    }
}
