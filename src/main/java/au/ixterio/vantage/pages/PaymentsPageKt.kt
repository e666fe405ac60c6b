/*
 * Supplies the shared helpers and small Compose pieces behind the payments pages. Pure functions
 * read StripePage records: they filter payments by calendar-day age, total net takings, turn each
 * status into a label paired with an MKind tone, scale subscriptions to a monthly figure and build
 * newest-first history timelines. The composables render source and payment-method chips, a
 * pay-link detail, the pay-out-now form, a payout breakdown and the bottom bar of create pages.
 * All of them act through the shared PS state (run, copy, flash, browse, back), and notes written
 * into st.said by a run show up the next time the detail is drawn.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.max
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow
import java.util.Locale
import kotlin.collections.firstOrNull
import kotlin.collections.listOf
import kotlin.collections.mapOf
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.style.TextOverflow

/**
 * Each pair is an evidence key and the plain-words label shown for it; a list of pairs rather than
 * a map keeps the entries in a fixed order.
 */
val EVIDENCE_KINDS = listOf(
    "receipt" to "Receipt",
    "shipping_documentation" to "Proof of delivery",
    "customer_communication" to "Messages with the customer",
    "customer_signature" to "Their signature",
    "service_documentation" to "Proof the work was done",
    "uncategorized_file" to "Something else",
)

/**
 * Eight column widths for the payments table. The third entry is null, so that column has no fixed
 * width here and whatever reads this list has to settle it.
 */
val PAY_COLS = listOf<Float?>(152f, 116f, null, 211f, 165f, 112f, 130f, 22f)

private val R_GREY = Color(0xFF666666)

private val E_INK = Color(0xFF121212)

private val E_GREY = Color(0xFF8A8A8F)

// Days between the given timestamp and today in the local zone; 99 when it can't be parsed.
internal fun daysAgo(s: String?): Int =
    PW.date(s)?.let {
        // Compares calendar dates, not 24-hour spans: a payment at 23:30 yesterday local time
        // gives 1 even a minute after midnight. Timestamps in the future give negative numbers.
        ChronoUnit.DAYS.between(
            it.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate(),
            LocalDate.now(),
        ).toInt()
    } ?: 99

/**
 * Only paid, part-refunded and disputed payments count as money taken in; failed, pending and
 * fully refunded ones are left out. A day of 0 means today and 1 means yesterday.
 */
internal fun StripePage.Page.paidOn(day: Int) =
    payments.filter { it.status in listOf("paid", "part", "disputed") && daysAgo(it.at) == day }

/**
 * With days = 7 this keeps daysAgo 0 through 6, which is today plus the six days before it.
 * Unparsable dates (99) drop out unless days is over 99, and future-dated payments (negative) are
 * kept.
 */
internal fun StripePage.Page.paidWithin(days: Int) =
    payments.filter { it.status in listOf("paid", "part", "disputed") && daysAgo(it.at) < days }

/**
 * A missing refund counts as nothing: 100.0 paid with 30.0 refunded adds 70.0, and with refunded
 * null it adds the full 100.0.
 */
internal fun List<StripePage.Pay>.netIn() =
    sumOf { it.amount - (it.refunded ?: 0.0) }

// Payments that need attention: recent failures and those tied to a dispute awaiting an answer.
internal fun StripePage.Page.needs(): List<StripePage.Pay> {
    // Ids of the disputes whose answer flag is true; a null answer does not count.
    val open = disputes.filter { it.answer == true }.map { it.id }.toSet()
    // A failure counts for eight calendar days, today through seven days ago, because the test is
    // <= 7. A payment with no dispute id never matches the set.
    return payments.filter { x ->
        (x.status == "failed" && daysAgo(x.at) <= 7) || (x.dispute?.let { open.contains(it) } ?: false)
    }
}

/**
 * Prefers the explicit via text, then the wallet name, and otherwise shows a generic card label.
 */
internal fun StripePage.Pay.via() =
    via ?: wallet ?: "Card payment"

/**
 * Revolut gets its business product name; every other key goes through StripePage.nameOf.
 */
internal fun outsideName(k: String) =
    if (k == "revolut") "Revolut Business" else StripePage.nameOf(k)

/**
 * Revolut has a fixed site. For any other source the link is a web search for that source's
 * display name.
 */
internal fun outsideUrl(k: String) =
    if (k == "revolut") "https://business.revolut.com"
    else "https://www.google.com/search?q=" + StripePage.nameOf(k)

/**
 * Unknown statuses fall through to Paid with the Good tone. A part refund shows the amount, so
 * refunded 25.0 reads as the money text for 25.0 followed by "refunded".
 */
internal fun payWord(x: StripePage.Pay, p: StripePage.Page): Pair<String, MKind> = when (x.status) {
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
 * Checks run in order, so a reusable link that is switched off still reads Turned off. A null
 * active flag counts as active.
 */
internal fun linkWord(k: StripePage.Link) = when {
    k.active == false -> "Turned off" to MKind.Mute
    k.reusable == true -> "Reusable" to MKind.Mute
    else -> "Not paid" to MKind.Warn
}

/**
 * Any status not listed, null included, reads Ended.
 */
internal fun subWord(x: StripePage.Sub) = when (x.status) {
    "active" -> "Active" to MKind.Good
    "ending" -> "Ends ${PW.day(x.next)}" to MKind.Warn
    "paused" -> "Paused" to MKind.Mute
    "late" -> "Card failed" to MKind.Bad
    else -> "Ended" to MKind.Mute
}

/**
 * Any status outside the five listed, null included, reads Written off.
 */
internal fun invWord(v: StripePage.Invoice) = when (v.status) {
    "paid" -> "Paid" to MKind.Good
    "late" -> "Late" to MKind.Bad
    "due" -> "Due" to MKind.Warn
    "draft" -> "Not sent" to MKind.Mute
    "void" -> "Cancelled" to MKind.Mute
    else -> "Written off" to MKind.Mute
}

/**
 * A percentage wins when both fields are set.
 */
internal fun codeOff(c: StripePage.Code) = when {
    c.percent != null -> "${PW.num(c.percent)}% off"
    // Cents become whole currency and also tell whether fractions matter: 1250 gives 12.5 with
    // true, and 2000 gives 20.0 with false. The currency defaults to AUD.
    c.cents != null -> PW.money(
        c.cents.toInt() / 100.0, c.cents.toInt() % 100 != 0, c.currency ?: "AUD",
    ) + " off"
    else -> "A discount"
}

/**
 * An "on" code with an end date reads Ends even when that date has passed; any other status reads
 * Ended. Without a date the text depends on the status alone.
 */
internal fun codeRuns(c: StripePage.Code) = c.endsAt?.let {
    (if (c.status == "on") "Ends " else "Ended ") + PW.day(it)
} ?: if (c.status == "on") "No end" else "Turned off"

// Subscription amount scaled to a per-month figure.
internal fun StripePage.Sub.monthlyOf(): Double {
    // With no billing interval, the amount is taken as already monthly.
    val e = every ?: return amount
    // Days and weeks use year-averaged months (365/12 and 52/12), a year is a twelfth, and
    // anything else counts as one month.
    val per = when (e.unit) { "day" -> 30.416666666666668; "week" -> 4.333333333333333; "year" -> 1.0 / 12; else -> 1.0 }
    // The divisor never drops below 1, so a zero count cannot divide by zero. For example, 120.0
    // every 2 weeks gives 120 × 4.333 / 2 = 260.0 a month.
    return amount * per / max(e.count, 1)
}

/**
 * Entries run newest first as (tag, text, date). The status event comes first, then SENT if sent,
 * and MADE is always last, dated with the send day or left blank.
 */
internal fun StripePage.Invoice.invHistory(): List<Triple<String, String, String>> = mutableListOf<Triple<String, String, String>>().apply {
    if (status == "paid") add(Triple("PAID", "Paid from the invoice's Pay button", PW.full(paidAt)))
    if (status == "late") add(Triple("LATE", "Not paid by ${PW.day(dueAt)}", PW.day(dueAt)))
    if (status == "void") add(Triple("CANCELLED", "Cancelled in Stripe", ""))
    sentAt?.let { add(Triple("SENT", "Stripe emailed the invoice with a Pay button", PW.day(it))) }
    add(Triple("MADE", quote?.let { "Made from quote $it" } ?: "Made here", sentAt?.let { PW.day(it) } ?: ""))
}

/**
 * Since status holds one value, at most one of the first three entries appears. The list is empty
 * for an active subscription with no start date.
 */
internal fun StripePage.Sub.subHistory(): List<Triple<String, String, String>> = mutableListOf<Triple<String, String, String>>().apply {
    if (status == "late") add(Triple("FAILED", "Card declined for the ${plan ?: "subscription"}, ${PW.money(amount)}", ""))
    if (status == "paused") add(Triple("PAUSED", resumes?.let { "Paused until ${PW.day(it)}" } ?: "Paused until started again", ""))
    if (status == "ending") add(Triple("CANCELLED", "Cancelled, ends ${PW.day(next)}", ""))
    // An unparsable start date leaves the date column blank instead of dropping the entry.
    since?.let { add(Triple("STARTED", "Started the ${plan ?: "subscription"}", PW.date(it)?.let { d -> PW.fmt(d, "MMM yyyy") } ?: "")) }
}

/**
 * The dispute comes first, then any refund. The last entry is always exactly one of FAILED or
 * PAID, so this list never comes back empty.
 */
internal fun StripePage.Pay.payHistory(d: StripePage.Dispute?): List<Triple<String, String, String>> = mutableListOf<Triple<String, String, String>>().apply {
    if (d != null) {
        add(Triple("DISPUTE", "${PW.first(who)}'s bank ${PW.disputeWhy(d.reason)}", d.due?.let { w -> "answer by ${PW.day(w)}" } ?: ""))
    }
    val ref = refunded ?: 0.0
    // Only a positive refund gets an entry; zero or null adds nothing.
    if (ref > 0) add(Triple("REFUND", "${PW.money(ref)} refunded", ""))
    if (status == "failed") add(Triple("FAILED", failure ?: "The card was declined", PW.full(at)))
    else add(Triple("PAID", "Paid ${wallet?.let { "with $it (${card ?: "card"})" } ?: "by ${card ?: "card"}"}", PW.full(at)))
}

// Filter chip for a payment source; selecting it filters the list to that source.
@Composable
internal fun SrcChip(st: PS, k: String?, title: String, n: Int) {
    // The chip with a null key stands for all sources and is on when no filter is set.
    val on = st.only == k
    val (src, hover) = rememberHover()
    Row(
        modifier = Modifier
            .height(sdp(28f))
            .then(
                if (on) Modifier.softShadow(
                    0.08f,
                    3f,
                    1f,
                    sdp(14f)
                ) else Modifier
            )
            .background(if (on) Look.sheet else Color.Transparent, CircleShape)
            .press(src = src, onClick = remember(st, k) { { st.filterTo(k) } })
            .padding(horizontal = sdp(10f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
    ) {
        if (k != null) ServiceLogo(k, 16f, !on, StripePage.nameOf(k))
        // The title darkens when selected or hovered, while the count always stays in the quiet
        // ink.
        T(title, Look.inter(12.5f, W.Semibold), if (on || hover) Look.ink else Look.ink3, maxLines = 1)
        T(
            n.toString(),
            Look.inter(12f, W.Semibold, mono = true),
            Look.ink3,
            maxLines = 1
        )
    }
}

/**
 * The colour is applied by copying the style, so the caller's TextStyle is left as it was and the
 * colour argument overrides any colour already in it.
 */
@Composable
internal fun AT(text: AnnotatedString, style: TextStyle, color: Color, modifier: Modifier = Modifier) =
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color)
    )

internal fun strong(color: Color) = SpanStyle(color = color, fontWeight = FontWeight.W700)

@Composable
internal fun LinkDetail(st: PS, k: StripePage.Link) {
    val w = linkWord(k)
    val amount = k.amount?.let { PW.money(it) } ?: "Pay link"
    // Lowercasing with Locale.ROOT keeps the wording the same whatever the device locale.
    val reach = if (k.reusable == true) "for anyone" else "for one " + st.clientWord.lowercase(Locale.ROOT)
    Detail(
        st,
        StripePage.Page(),
        "Pay link · " + reach,
        amount,
        w,
        listOfNotNull(k.who ?: "Anyone", k.what).joinToString(" · "),
        false,
        null,
        {
            // Copy is offered only when the link has a URL.
            k.url?.let { u ->
                MBtn("Copy link", "doc.on.doc") {
                    st.copy(u)
                    st.flash("Link copied.")
                }
            }
            // Offered while the link is not known to be off and the source permits linkoff.
            if (k.active != false && st.can(k.src, "linkoff")) {
                MBtn("Turn the link off", "nosign") {
                    // The lambda's last expression, the short message, is the text handed back to
                    // run.
                    st.run("linkoff", mapOf("link" to k.id)) {
                        // Keep a note on the link so the detail page explains its new state
                        st.said[k.id] = "Turned off. It stays in Pay links, and it can't be paid any more."
                        "Link turned off."
                    }
                }
            }
            // Stripe links open their own dashboard page by id; other sources open outsideUrl.
            if (k.src == "stripe") {
                MBtn("Open in Stripe", "arrow.up.right.square") {
                    st.browse("https://dashboard.stripe.com/payment-links/" + k.id)
                }
            } else {
                MBtn("Open in " + outsideName(k.src), "arrow.up.right.square") {
                    st.browse(outsideUrl(k.src))
                }
            }
        },
        {
            st.said[k.id]?.let { MState(it) }
            // The section's top gap grows from 6 to 36 when a note is shown above it.
            MSection("Link info", null, if (st.said[k.id] == null) 6f else 36f) {
                MKvs(
                    listOf(
                        MKv("For", k.what ?: "A payment"),
                        MKv(
                            "Who",
                            k.who ?: "Anyone",
                            if (k.reusable == true) "Can be paid many times" else "Can be paid once"
                        ),
                        MKv(
                            "Link",
                            PW.host(k.url)?.let { "$it/…" } ?: "–",
                            if (k.active == false) "Turned off" else "Works until you turn it off"
                        )
                    )
                )
            }
        },
        {
            CustCard(
                k.who ?: "Anyone",
                if (k.who == null) "Anyone can pay it" else "The only one who can pay it",
                if (k.who == null) "link" else null
            )
            // Side cards appear only for links with a fixed amount. Stripe shows what remains
            // after MS.fee, while other sources show the full amount with a note about their fee.
            k.amount?.let { a ->
                if (k.src == "stripe") {
                    MSideCard(
                        "You keep",
                        PW.money(a - MS.fee(a)),
                        "after Stripe's " + PW.money(MS.fee(a)) + " fee, when it's paid"
                    )
                } else {
                    MSideCard(
                        "They pay",
                        PW.money(a),
                        StripePage.nameOf(k.src) + "'s fee comes off when it's paid"
                    )
                }
            }
        }
    )
}

/* ------------------------------ take money -------------------------------- */

@Composable
internal fun TakeChip(k: String, on: Boolean, isDefault: Boolean, pick: () -> Unit) {
    val (src, hover) = rememberHover()
    Row(
        Modifier
            .height(sdp(34f))
            .then(if (on) Modifier.softShadow(0.10f, 4f, 1f, sdp(17f)) else Modifier)
            .background(if (on) Look.sheet else MS.field, CircleShape)
            .press(source = src, onClick = pick)
            .padding(horizontal = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(7f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServiceLogo(k, 18f, !on, StripePage.nameOf(k))
        // The name greys only when the chip is neither selected nor hovered.
        T(StripePage.nameOf(k), Look.inter(13f, W.Semibold), if (!on && !hover) Look.ink3 else Look.ink, maxLines = 1)
        // A quiet mark on the default method.
        if (isDefault)
            T("default", Look.inter(11f, W.Medium), Look.ink3, maxLines = 1)
    }
}

/* ----------------------------- pay out now -------------------------------- */

@Composable
internal fun PayNow(st: PS, p: StripePage.Page) {
    // A missing balance counts as zero, which keeps the payout button disabled.
    val b = p.balance ?: StripePage.Balance(0.0, 0.0)
    // The bank name comes from the first payout listed, with a generic phrase when there is none.
    val payout = p.payouts.firstOrNull()
    val bank = payout?.bank ?: "your bank"
    CreatePage(st, p, "Money · Payments · Payouts", "Pay out now",
        "Send what's ready in Stripe to your bank today, instead of waiting for the usual payout.",
        "",
        false,
        {   // actions
            // The request sends the ready amount and the lowercased currency. On success the
            // lambda switches to the payouts tab and returns the message.
            val go: () -> Unit = remember(st, b, p, bank) {
                {
                    st.run("payout", mapOf("amount" to b.ready, "currency" to p.currency.lowercase()), false) {
                        st.tab = "payouts"; PW.money(b.ready) + " is on its way to " + bank + "."
                    }
                }
            }
            // Disabled while a request is running or when nothing is ready to pay out.
            MBtn(
                if (st.busy) "Paying out…" else "Pay out ${PW.money(b.ready)}",
                "building.columns",
                true,
                onClick = go,
                disabled = st.busy || b.ready <= 0,
            )
        },
        {   // form
            H3("What goes", true)
            // The total equals only the ready amount; the clearing money is listed but stays out
            // of it.
            Lines(
                listOf("Ready to pay out" to b.ready, "Still clearing, stays in Stripe" to b.clearing),
                total = "Goes to $bank" to b.ready,
            )
            H3("Good to know")
            MHint("Only to the bank account already in Stripe. Where the money goes can only be changed in Stripe.")
            MHint("Only the owner can pay out.")
            MHint("Arrives in 1 to 2 business days. No fee for a standard payout.")
        },
        {   // side cards
            MSideCard("Goes to your bank", PW.money(b.ready), bank)
            MSideCard("Arrives", "1 to 2 business days", "a standard payout", false)
        },
    )
}

@Composable
internal fun ColumnScope.PayoutDetailContent(payout: StripePage.Payout, pays: List<StripePage.Pay>, part: StripePage.Part?) {
    // A failure reason, when present, comes first as a hint.
    payout.failure?.let { MHint(it, true) }
    MSection("What made it up", top = 6f) {
        // Until the breakdown (part) arrives, a waiting line stands in its place.
        if (part != null) Lines(part.lines, "Paid out" to payout.amount)
        else T("Asking Stripe…", Look.inter(13f), Look.ink3)
    }
    if (pays.isNotEmpty()) MSection("The payments in it") {
        // Each line joins whichever of who, ref and what are present, with nulls skipped.
        Lines(pays.map { "${listOfNotNull(it.who, it.ref, it.what).joinToString(" · ")}" to it.amount }, null)
    }
    Box(androidx.compose.ui.Modifier.padding(top = sdp(12f))) {
        MState("Stripe pays out by itself every business day, a few days after each payment.", plain = true)
    }
}

@Composable
internal fun androidx.compose.foundation.layout.RowScope.CreatePageContent(st: PS, actions: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit, summary: String, missing: Boolean) {
    // The weighted column takes all the spare width, pushing Cancel and the actions to the right
    // edge.
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
        // The summary is drawn in the quieter ink when missing is set.
        if (summary.isNotEmpty()) T(summary, Look.inter(13f), if (missing) Look.ink3 else Look.ink2, maxLines = 2, overflow = TextOverflow.Ellipsis)
        st.problem?.let { T(it, Look.inter(12.5f, W.Semibold), Look.bad, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(sdp(12f)))
    MBtn("Cancel") { st.back() }
    actions()
}
