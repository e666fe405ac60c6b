package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max

val EVIDENCE_KINDS = listOf(
    "receipt" to "Receipt",
    "shipping_documentation" to "Proof of delivery",
    "customer_communication" to "Messages with the customer",
    "customer_signature" to "Their signature",
    "service_documentation" to "Proof the work was done",
    "uncategorized_file" to "Something else",
)

val PAY_COLS = listOf<Float?>(152f, 116f, null, 211f, 165f, 112f, 130f, 22f)

private val R_GREY = Color(0xFF666666)

private val E_INK = Color(0xFF121212)

private val E_GREY = Color(0xFF8A8A8F)

// Days between the given timestamp and today in the local zone; 99 when it can't be parsed.
private fun daysAgo(s: String?): Int =
    PW.date(s)?.let {
        ChronoUnit.DAYS.between(
            it.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate(),
            LocalDate.now(),
        ).toInt()
    } ?: 99

/**
 * Refunded and pending payments never count as money in; part-refunded and disputed ones do.
 */
private fun StripePage.Page.paidOn(day: Int) =
    payments.filter { it.status in listOf("paid", "part", "disputed") && daysAgo(it.at) == day }

/**
 * The bound is strict: paidWithin(7) covers today through six days ago.
 */
private fun StripePage.Page.paidWithin(days: Int) =
    payments.filter { it.status in listOf("paid", "part", "disputed") && daysAgo(it.at) < days }

/**
 * A missing refund counts as zero.
 */
private fun List<StripePage.Pay>.netIn() =
    sumOf { it.amount - (it.refunded ?: 0.0) }

// Payments that need attention: recent failures and those tied to a dispute awaiting an answer.
private fun StripePage.Page.needs(): List<StripePage.Pay> {
    // Only disputes with answer == true count as open.
    val open = disputes.filter { it.answer == true }.map { it.id }.toSet()
    // The 7-day window for failures includes day 7 itself.
    return payments.filter { x ->
        (x.status == "failed" && daysAgo(x.at) <= 7) || (x.dispute?.let { open.contains(it) } ?: false)
    }
}

private fun StripePage.Pay.via() =
    via ?: wallet ?: "Card payment"

private fun outsideName(k: String) =
    if (k == "revolut") "Revolut Business" else StripePage.nameOf(k)

private fun outsideUrl(k: String) =
    if (k == "revolut") "https://business.revolut.com"
    else "https://www.google.com/search?q=" + StripePage.nameOf(k)

private fun payWord(x: StripePage.Pay, p: StripePage.Page): Pair<String, MKind> = when (x.status) {
    "failed" -> "Failed" to MKind.Bad
    "pending" -> "Going through" to MKind.Warn
    "disputed" ->
        ((if (p.disputes.firstOrNull { it.id == x.dispute }?.submitted == true)
            "Evidence sent"
        else "Disputed") to MKind.Warn)
    "part" -> ("${PW.money(x.refunded ?: 0.0)} refunded" to MKind.Mute)
    "refunded" -> "Refunded" to MKind.Mute
    else -> "Paid" to MKind.Good
}

/**
 * Order matters: a turned-off link shows "Turned off" even when it is reusable.
 */
private fun linkWord(k: StripePage.Link) = when {
    k.active == false -> "Turned off" to MKind.Mute
    k.reusable == true -> "Reusable" to MKind.Mute
    else -> "Not paid" to MKind.Warn
}

private fun subWord(x: StripePage.Sub) = when (x.status) {
    "active" -> "Active" to MKind.Good
    "ending" -> "Ends ${PW.day(x.next)}" to MKind.Warn
    "paused" -> "Paused" to MKind.Mute
    "late" -> "Card failed" to MKind.Bad
    else -> "Ended" to MKind.Mute
}

private fun invWord(v: StripePage.Invoice) = when (v.status) {
    "paid" -> "Paid" to MKind.Good
    "late" -> "Late" to MKind.Bad
    "due" -> "Due" to MKind.Warn
    "draft" -> "Not sent" to MKind.Mute
    "void" -> "Cancelled" to MKind.Mute
    else -> "Written off" to MKind.Mute
}

private fun codeOff(c: StripePage.Code) = when {
    c.percent != null -> "${PW.num(c.percent)}% off"
    // Splits cents into whole units and shows decimals only when there are leftover cents: 1250
    // gives 12.5 with cents shown, 1200 gives 12.0 without.
    c.cents != null -> PW.money(
        c.cents.toInt() / 100.0, c.cents.toInt() % 100 != 0, c.currency ?: "AUD",
    ) + " off"
    else -> "A discount"
}

private fun codeRuns(c: StripePage.Code) = c.endsAt?.let {
    (if (c.status == "on") "Ends " else "Ended ") + PW.day(it)
} ?: if (c.status == "on") "No end" else "Turned off"

// Subscription amount scaled to a per-month figure.
private fun StripePage.Sub.monthlyOf(): Double {
    val e = every ?: return amount
    // Scales to months: 365/12 days (30.4167) or 52/12 weeks (4.3333) per month, a twelfth of a
    // year. Example: 12.00 every 2 weeks gives 12 × 4.3333 / 2 = 26.00. Unknown units count as
    // monthly, and max keeps a zero count from dividing by zero.
    val per = when (e.unit) { "day" -> 30.416666666666668; "week" -> 4.333333333333333; "year" -> 1.0 / 12; else -> 1.0 }
    return amount * per / max(e.count, 1)
}

/**
 * Rows are added newest first, so the outcome row comes before SENT and MADE.
 */
private fun StripePage.Invoice.invHistory(): List<Triple<String, String, String>> = mutableListOf<Triple<String, String, String>>().apply {
    if (status == "paid") add(Triple("PAID", "Paid from the invoice's Pay button", PW.full(paidAt)))
    if (status == "late") add(Triple("LATE", "Not paid by ${PW.day(dueAt)}", PW.day(dueAt)))
    if (status == "void") add(Triple("CANCELLED", "Cancelled in Stripe", ""))
    sentAt?.let { add(Triple("SENT", "Stripe emailed the invoice with a Pay button", PW.day(it))) }
    add(Triple("MADE", quote?.let { "Made from quote $it" } ?: "Made here", sentAt?.let { PW.day(it) } ?: ""))
}

private fun StripePage.Sub.subHistory(): List<Triple<String, String, String>> = mutableListOf<Triple<String, String, String>>().apply {
    if (status == "late") add(Triple("FAILED", "Card declined for the ${plan ?: "subscription"}, ${PW.money(amount)}", ""))
    if (status == "paused") add(Triple("PAUSED", resumes?.let { "Paused until ${PW.day(it)}" } ?: "Paused until started again", ""))
    if (status == "ending") add(Triple("CANCELLED", "Cancelled, ends ${PW.day(next)}", ""))
    since?.let { add(Triple("STARTED", "Started the ${plan ?: "subscription"}", PW.date(it)?.let { d -> PW.fmt(d, "MMM yyyy") } ?: "")) }
}

/**
 * Rows go dispute, then refund, then the final paid or failed row.
 */
private fun StripePage.Pay.payHistory(d: StripePage.Dispute?): List<Triple<String, String, String>> = mutableListOf<Triple<String, String, String>>().apply {
    if (d != null) {
        add(Triple("DISPUTE", "${PW.first(who)}'s bank ${PW.disputeWhy(d.reason)}", d.due?.let { w -> "answer by ${PW.day(w)}" } ?: ""))
    }
    val ref = refunded ?: 0.0
    if (ref > 0) add(Triple("REFUND", "${PW.money(ref)} refunded", ""))
    if (status == "failed") add(Triple("FAILED", failure ?: "The card was declined", PW.full(at)))
    else add(Triple("PAID", "Paid ${wallet?.let { "with $it (${card ?: "card"})" } ?: "by ${card ?: "card"}"}", PW.full(at)))
}
