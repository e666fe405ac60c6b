package au.ixterio.vantage.pages

import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * One plain sentence to open a job with.
 */
private fun sentence(job: BoxJobs.Job, source: String?): String {
    fun fact(facts: List<BoxJobs.Fact>, l: String): String? = facts.firstOrNull { it.label == l }?.value

    // Only the sources of the given kind, if one was asked for.
    val sources = if (source != null) job.sources.filter { it.kind == source } else job.sources
    val who = when {
        // More than two sources collapse to a count; two or fewer are listed by name, with a store
        // source shown as "your store".
        sources.size > 2 -> "${JW.number(sources.size, false)} sources"
        else -> JW.list(sources.map { if (it.kind == "store") "your store" else it.name })
    }
    val today = LocalDate.now()

    // A job whose kind is "money" takes the money branch whatever its job is; any job name not
    // matched below falls through to the tile sentence after this block.
    when (if (job.kind == "money") "money" else job.job) {
        "money" -> {
            val isSales = job.job == "sales"
            val money = JW.someTotal(job.today)
            val week = JW.someTotal(job.week)
            // The preposition follows the same more-than-two rule as the source wording.
            val joined = if (sources.size > 2) "across" else "through"
            // Lead with what has come in.
            var s = when {
                money != null -> if (isSales)
                    "$money in sales today, $joined $who."
                else "$money has come in today, $joined $who."
                // Reached only when nothing has come in today but the week has a total.
                week != null -> if (isSales)
                    "No sales yet today, and $week over the last 7 days."
                else "Nothing has come in yet today, and $week over the last 7 days."
                else -> if (isSales) "No sales in the last 7 days." else "Nothing has come in over the last 7 days."
            }
            // Missing counts are read as zero, so they add nothing to the sentence.
            val waiting = job.waiting ?: 0
            val failed = job.failed ?: 0
            if (waiting > 0) s += if (isSales)
                " ${JW.count(waiting, "order is", "orders are")} still waiting for payment."
            else " ${JW.count(waiting, "payment is", "payments are")} still waiting to clear."
            if (failed > 0) s += if (isSales)
                " ${JW.count(failed, "order", "orders")} failed or ${if (failed == 1) "was" else "were"} cancelled."
            else " ${JW.count(failed, "payment", "payments")} failed."
            return s
        }
        "marketing" -> {
            val rows = BoxJobs.rows(job)
            val now = ZonedDateTime.now()
            // The latest post still waiting to go out, if any.
            rows.lastOrNull { it.badge == "Scheduled" && (BoxJobs.date(it.at)?.isAfter(now) ?: false) }?.let { scheduled ->
                return "${scheduled.title} goes out ${JW.ahead(scheduled.at!!)}."
            }
            rows.firstOrNull { it.tone == "good" && it.at != null }?.let { sent ->
                return "${sent.title} went out ${JW.ago(sent.at!!)}." +
                    (if (rows.any { it.tone == "bad" }) " Some did not get through." else "")
            }
            // Rows exist but none were sent, as against there being no rows at all.
            return if (rows.isEmpty()) "Nothing sent yet." else "Nothing has gone out yet."
        }
        "accounting" -> {
            val rows = BoxJobs.rows(job)
            val late = rows.filter { it.tone == "bad" }
            val soon = rows.filter { it.tone == "warn" }
            // Late rows owed to the user are invoices; the rest are bills.
            val lateIn = late.filter { (it.detail ?: "").startsWith("Owes you") }
            // A row with no detail counts as a bill, not an invoice.
            val lateOut = late.filter { !(it.detail ?: "").startsWith("Owes you") }
            val parts = mutableListOf<String>()
            // A single late invoice is named, with its amount if one is set; several are only
            // counted.
            if (lateIn.size == 1) {
                parts.add("${lateIn[0].title} is late paying${lateIn[0].amount?.let { " $it" } ?: ""}")
            } else if (lateIn.size > 1) {
                parts.add(JW.count(lateIn.size, "invoice is", "invoices are") + " overdue")
            }
            if (lateOut.isNotEmpty()) {
                parts.add(
                    if (parts.isEmpty()) JW.count(lateOut.size, "bill is", "bills are") + " overdue"
                    else JW.count(lateOut.size, "bill is", "bills are", false) + " overdue"
                )
            }
            if (soon.isNotEmpty()) {
                parts.add(
                    if (parts.isEmpty()) JW.count(soon.size, "is", "are") + " due within a week"
                    else JW.count(soon.size, "more is", "more are", false) + " due within a week"
                )
            }
            if (parts.isEmpty()) {
                // Reached only when nothing is late or due soon; several owed values are joined
                // with "and".
                val owed = (job.tiles ?: emptyList()).mapNotNull { if (it.label == "owed to you") it.value else null }
                return if (owed.isEmpty()) "Nothing is overdue."
                else "Nothing is overdue. " + owed.joinToString(" and ") + " is owed to you."
            }
            // Three parts read "A, and B, and C."
            return parts.joinToString(", and ") + "."
        }
        "ads" -> {
            val facts = (job.tiles ?: emptyList()).flatMap { it.facts }
            val week = fact(facts, "Last 7 days")
            val sold = fact(facts, "Sales from ads")?.toIntOrNull()
            val running = fact(facts, "Running")?.toIntOrNull()
            // A spend of "$0" reads the same as no spend figure at all.
            var out = if (week != null && week != "\$0") {
                week + " spent on ads in the last 7 days" + (sold?.let {
                    if (it > 0) ", bringing ${JW.count(it, "sale", "sales", false)}."
                    else ", with no sales from them yet."
                } ?: ".")
            } else "Nothing spent on ads in the last 7 days."
            // A missing or non-numeric running count adds nothing.
            running?.let {
                out += if (it == 0) " No ads are running."
                else " ${JW.count(it, "campaign is", "campaigns are")} running."
            }
            return out
        }
        "calendar", "staff" -> {
            val rows = BoxJobs.rows(job)
            // Rows with no date never count toward today.
            val todayCount = rows.count { BoxJobs.date(it.at)?.toLocalDate() == today }
            val noun = if (job.job == "staff") "shift" to "shifts" else "booking" to "bookings"
            val next = rows.firstOrNull()

            // The day ahead first.
            var s = if (next?.at != null) {
                if (todayCount > 0)
                    "${JW.count(todayCount, noun.first + " is", noun.second + " are")} still to come today. " +
                        "Next up: ${next.title}, ${JW.ahead(next.at)}."
                else "Nothing more on today. Next up: ${next.title}, ${JW.ahead(next.at)}."
            } else if (job.job == "staff") "No shifts rostered this week." else "Nothing booked in."

            // Then anything that still needs someone.
            val open = rows.filter { it.badge == "Open" }
            val ask = rows.firstOrNull { it.tone == "warn" }
            val askBadge = ask?.badge
            s += when {
                // Open shifts win over a row waiting on a reply; at most one of the two is added.
                open.isNotEmpty() -> if (open.size == 1)
                    " An open shift, ${open[0].at?.let(JW::ahead) ?: "this week"}, still needs someone."
                else " ${JW.count(open.size, "shifts are", "shifts are")} still open and need someone."
                ask != null && askBadge != null -> if (askBadge == "To accept")
                    " ${ask.title} is waiting for your OK."
                else " ${ask.title} is marked ${askBadge.lowercase()}."
                else -> ""
            }
            return s
        }
    }

    // The first tile is used only if it has both a value and a label; otherwise the sources are
    // named.
    val t = (job.tiles ?: emptyList()).firstOrNull()
    if (t?.value != null && t.label != null) {
        return "${t.value} ${t.label}, from ${t.name}."
    }
    return "From $who."
}
