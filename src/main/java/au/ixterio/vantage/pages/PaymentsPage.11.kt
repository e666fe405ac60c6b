package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Builds the list body for the tab that is open and draws its rows.
@Composable
private fun ListBody(st: PS, p: StripePage.Page) {
    // The client word is used both as the invoice column header and in the search prompt.
    val cw = st.clientWord
    // Any tab not matched here, including an unset one, shows the searchable payments list.
    when (st.tab) {
        "payouts" -> {
            // Only the first payout's bank is named. The fallback covers an empty payout list or a
            // payout with no bank.
            val bank = p.payouts.firstOrNull()?.bank ?: "your bank"
            Note(
                "Stripe pays out by itself every business day,",
                "a few days after each payment, to $bank.",
                Modifier.padding(top = sdp(14f)),
            )
            // Each width here must match the width of the Head entry at the same position, in the
            // same order. A null width pairs with the null in Head.
            val cols = listOf(null, 260f, 130f, 140f)
            Head(
                listOf(
                    Triple("When", null, false), Triple("To", 260f, false),
                    Triple("Amount", 130f, true), Triple("Status", 140f, false),
                ),
            )
            Scrolling {
                p.payouts.forEach { o ->
                    MRow(cols, onClick = { st.go(Screen.Detail(o.id)) }) {
                        MCol {
                            Src(
                                when {
                                    // The landed check comes first, so a payout that has landed
                                    // reads "Landed" even if it was paid out by hand. An automatic
                                    // value of null falls through to "Lands".
                                    o.status == "landed" -> "Landed ${PW.day(o.at)}"
                                    o.automatic == false -> "Paid out now"
                                    else -> "Lands ${PW.dayIn(o.at)}"
                                },
                                Look.inter(13.5f, W.Semibold),
                                Look.ink,
                            )
                        }
                        MCol { MDim(o.bank ?: "Your bank") }
                        MCol(true) { MAmt(PW.money(o.amount)) }
                        MCol {
                            MSt(
                                when (o.status) {
                                    "landed" -> "In your bank"; "failed" -> "Didn't go through"
                                    else -> "On its way"
                                },
                                when (o.status) {
                                    "landed" -> MKind.Good; "failed" -> MKind.Bad
                                    else -> MKind.Warn
                                },
                            )
                        }
                    }
                }
            }
        }

        "discounts" -> {
            val on = p.discounts.count { it.status == "on" }
            Row(
                Modifier.padding(top = sdp(14f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Note(
                    "$on code${if (on == 1) "" else "s"} in use.",
                    "Customers type a code on a pay link or at checkout, and Stripe takes it off.",
                )
                MBtn("New discount code", "tag") { st.startCode() }
            }
            val cols = listOf(152f, 132f, null, 101f, 191f, 85f, 70f)
            Head(
                listOf(
                    Triple("Code", 152f, false), Triple("What it gives", 132f, false), Triple("For", null, false),
                    Triple("Used", 101f, false), Triple("Runs", 191f, false), Triple("Status", 85f, false),
                    Triple("", 70f, true),
                ),
            )
            Scrolling {
                p.discounts.forEach { c ->
                    MRow(cols) {
                        MCol {
                            T(
                                c.code, Look.inter(12.5f, W.Bold, 0.75f), Look.ink,
                                maxLines = 1,
                            )
                        }
                        MCol { MBold(codeOff(c)) }
                        MCol {
                            // A set description wins over the new-customers flag.
                            MDim(c.what ?: if (c.newCustomersOnly) "New customers" else "Anything")
                        }
                        MCol { MDim("${c.used} time${if (c.used == 1) "" else "s"}") }
                        MCol { MDim(codeRuns(c)) }
                        MCol {
                            MSt(
                                when (c.status) {
                                    "on" -> "In use"; "ended" -> "Ended"
                                    else -> "Turned off"
                                },
                                if (c.status == "on") MKind.Good else MKind.Mute,
                            )
                        }
                        MCol(true) {
                            // Only codes that are "on" get a Turn off button. Other rows keep an
                            // empty cell so the columns stay aligned.
                            if (c.status == "on") {
                                MBtn("Turn off", danger = true) {
                                    // The action is keyed by the code's id, while the message
                                    // names the code customers type.
                                    st.run("discountoff", mapOf("code" to c.id)) { "${c.code} is turned off. It's kept here." }
                                }
                            }
                        }
                    }
                }
                if (p.discounts.isEmpty()) {
                    MEmpty(
                        "No discount codes yet",
                        "A code customers type when they pay, like WELCOME10. " +
                                "Stripe takes the discount off for you.",
                    )
                }
            }
        }

        "subs" -> {
            // Statuses not in this map rank 5, which puts them after "ended". sortedBy is stable,
            // so rows with the same status keep the order they arrived in.
            val order = mapOf("late" to 0, "active" to 1, "ending" to 2, "paused" to 3, "ended" to 4)
            val rows = p.subscriptions.sortedBy { order[it.status] ?: 5 }
            // Only active subscriptions count toward the monthly figure. Late and paused ones are
            // shown but not summed.
            val active = rows.filter { it.status == "active" }
            Note(
                "${active.size} active, about ${PW.money(active.sumOf { monthlyOf(it) }, false)} a month.",
                "Stripe charges each one by itself.",
                Modifier.padding(top = sdp(14f)),
            )
            val cols = listOf(null, 210f, 104f, 130f, 150f, 130f)
            Head(
                listOf(
                    Triple("Customer", null, false), Triple("Plan", 210f, false), Triple("Amount", 104f, true),
                    Triple("How often", 130f, false), Triple("Next", 150f, false), Triple("Status", 130f, false),
                ),
            )
            Scrolling {
                rows.forEach { x ->
                    val (word, kind) = subWord(x)
                    MRow(cols, onClick = { st.go(Screen.Detail(x.id)) }) {
                        MCol { Who(x.who ?: x.email, bold = true) }
                        MCol {
                            T(x.plan ?: "Subscription", Look.inter(13.5f), Look.ink, maxLines = 1)
                        }
                        MCol(true) { MAmt(PW.money(x.amount)) }
                        MCol { MDim(PW.every(x.every)) }
                        MCol {
                            MDim(
                                when (x.status) {
                                    "active" -> PW.day(x.next)
                                    "paused" -> x.resumes?.let { "Paused until ${PW.day(it)}" } ?: "Paused"
                                    "late" -> "Card failed"
                                    else -> "–"
                                },
                            )
                        }
                        MCol { MSt(word, kind) }
                    }
                }
            }
        }

        "links" -> {
            // Links that are still active (null counts as active) and not reusable (null does not
            // count) sort first.
            val rows = p.links.sortedBy { if (it.active != false && it.reusable == false) 0 else 1 }
            // This uses the same test as the sort above, so the "not paid yet" count matches the
            // rows sorted to the top. Change both together.
            val open = rows.count { it.active != false && it.reusable == false }
            Note("$open not paid yet.", "A link for anyone can be paid as often as people like.",
                Modifier.padding(top = sdp(14f)))
            val cols = listOf(null, 260f, 110f, 120f, 220f)
            Head(
                listOf(
                    Triple("For", null, false), Triple("Who", 260f, false), Triple("Amount", 110f, true),
                    Triple("Status", 120f, false), Triple("Link", 220f, false),
                ),
            )
            Scrolling {
                rows.forEach { k ->
                    val (word, kind) = linkWord(k)
                    MRow(cols, onClick = { st.go(Screen.Detail(k.id)) }) {
                        MCol { Src(k.what ?: "Pay link", Look.inter(13.5f, W.Semibold), Look.ink, k.src) }
                        MCol {
                            Who(k.who ?: "Anyone", if (k.who == null) "link" else null)
                        }
                        MCol(true) {
                            MAmt(k.amount?.let { PW.money(it) } ?: "–")
                        }
                        MCol { MSt(word, kind) }
                        MCol { MDim(PW.host(k.url) ?: "") }
                    }
                }
                if (rows.isEmpty()) {
                    MEmpty("No pay links yet", "Press New pay link. It shows here until it's paid.")
                }
            }
        }

        "disputes" -> {
            // The rows come from payments that carry a dispute. The count below comes from the
            // separate disputes list, so the two numbers can differ.
            val rows = p.payments.filter { it.dispute != null }
            // Only an answer of true counts. An answer of null or false is left out.
            val open = p.disputes.count { it.answer == true }
            Note(
                "$open need${if (open == 1) "s" else ""} an answer.",
                "When a customer's bank questions a payment, it shows here.",
                Modifier.padding(top = sdp(14f)),
            )
            PayHead(st)
            Scrolling {
                rows.forEach { pay -> PayRow(st, pay, p) }
            }
        }

        "invoices" -> {
            val rows = p.invoices
            val late = rows.count { it.status == "late" }
            val due = rows.count { it.status == "due" }
            Note(
                "$late late, $due due.",
                "Stripe emails each invoice with a Pay button and sends the reminders. " +
                        "Where each one is up to shows here.",
                Modifier.padding(top = sdp(14f)),
            )
            val cols = listOf(150f, 110f, null, 220f, 110f, 104f, 96f)
            Head(
                listOf(
                    Triple("Sent", 150f, false), Triple("Number", 110f, false), Triple("For", null, false),
                    Triple(cw, 220f, false), Triple("Due", 110f, false), Triple("Amount", 104f, true),
                    Triple("Status", 96f, false),
                ),
            )
            Scrolling {
                rows.forEach { v ->
                    val (word, kind) = invWord(v)
                    MRow(cols, onClick = { st.go(Screen.Detail(v.id)) }) {
                        // An empty result from PW.day shows as "Not sent" instead of a blank cell.
                        MCol { Src(PW.day(v.sentAt).ifEmpty { "Not sent" }) }
                        MCol { MBold(v.number ?: "Draft") }
                        // The row falls back to the first line's text, then to an empty string
                        // when there are no lines.
                        MCol { MDim(v.what ?: v.lines.firstOrNull()?.what ?: "") }
                        MCol { Who(v.who ?: v.email) }
                        MCol { MDim(PW.day(v.dueAt)) }
                        MCol(true) {
                            // For void invoices the amount is passed true as its second argument.
                            MAmt(PW.cents(v.totalCents, v.currency), v.status == "void")
                        }
                        MCol { MSt(word, kind) }
                    }
                }
                if (rows.isEmpty()) {
                    MEmpty(
                        "No invoices yet",
                        "Press New invoice. Stripe emails it with a Pay button and sends the reminders.",
                    )
                }
            }
        }

        else -> {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = sdp(14f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MSearch(
                    "Search by ${cw.lowercase()}, reference or amount", st.q, { st.q = it },
                    Modifier.weight(1f),
                )
                // Each chip shows its label and count and is selected when its filter is the
                // current one. Tapping it sets that filter.
                filters(p).forEach { (f, label, n) ->
                    MChip("$label $n", st.filter == f) { st.filter = f }
                }
            }
            val rows = shown(st, p)
            Box(Modifier.padding(top = sdp(14f))) { PayHead(st) }
            Scrolling {
                rows.forEach { pay ->
                    pay as StripePage.Pay
                    PayRow(st, pay, p)
                }
            }
        }
    }
}
