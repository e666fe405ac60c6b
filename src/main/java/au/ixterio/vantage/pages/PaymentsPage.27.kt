package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.ZoneId

@Composable
private fun SubDetail(st: PS, x: StripePage.Sub) {
    val w = subWord(x)
    // Empty when there is no start date. The headline then drops "since", and the info list shows
    // a dash.
    val since = x.since?.let { PW.date(it) }?.let { PW.fmt(it, "MMM yyyy") } ?: ""

    // The first of each of the next three months, offered as pause-until dates.
    val firsts = (1..3).map { LocalDate.now().withDayOfMonth(1).plusMonths(it.toLong()) }
    // Four chips: the three dates, then an open-ended choice at index 3 (firsts.size). A pause
    // made on 17 Jan offers 1 Feb, 1 Mar and 1 Apr.
    val untilWords = firsts.map { PW.fmt(it, "EEE d MMM") } + "Until I start it again"

    Detail(
        st,
        StripePage.Page(),
        listOfNotNull(x.plan, if (since.isEmpty()) null else "since $since").joinToString(" \u00b7 "),
        PW.money(x.amount),
        w,
        listOfNotNull(x.who, x.plan).joinToString(" \u00b7 "),
        every = PW.every(x.every),
        actions = {
            if (x.status == "active" && st.panel == null) {
                // Pause and Cancel show only while no panel is open, so a second panel can't be
                // opened over one in use.
                MBtn("Pause", "pause") { st.open(Panel.Pause(x.id), null) }
                MBtn("Cancel", danger = true) { st.open(Panel.Cancel(x.id), null) }
            }
            if (x.status == "paused") {
                MBtn("Start again", "repeat") {
                    st.run("resume", mapOf("subscription" to x.id)) {
                        // st.said is keyed by subscription id, so the message stays on this
                        // subscription's detail only.
                        st.said[x.id] = "Started again. " + PW.first(x.who) + " is charged on the next date."
                        PW.first(x.who) + "'s " + (x.plan ?: "subscription") + " starts again."
                    }
                }
            }
            MBtn("Open in Stripe", "arrow.up.right.square") {
                st.browse("https://dashboard.stripe.com/subscriptions/" + x.id)
            }
        },
        content = {
            if (x.status == "late" && st.said[x.id] == null) {
                // The card notice hides once this subscription has a message in st.said, so it
                // doesn't show alongside that message.
                MNeed(
                    "creditcard",
                    "Card failed",
                    PW.first(x.who) + "'s card was declined for the " + (x.plan ?: "subscription"),
                    "Stripe tries the card again by itself, then stops the subscription if it keeps failing. A fix-your-card link opens Stripe's own page, where they put in a new card.",
                ) {
                    MButtons {
                        MBtn(
                            if (st.busy) "Sending\u2026" else "Send a fix-your-card link",
                            "envelope",
                            true,
                            busy = st.busy,
                        ) { st.sendFixCard(x) }
                    }
                    st.problem?.let {
                        T(
                            it,
                            Look.inter(12.5f, W.Semibold),
                            Look.bad,
                            Modifier.padding(top = sdp(10f)),
                        )
                    }
                }
            }
            st.said[x.id]?.let { MState(it) }
            if (st.panel == Panel.Pause(x.id)) {
                MPanel(problem = st.problem) {
                    MLab(
                        "Pause " + PW.first(x.who) + "'s " + (x.plan ?: "subscription") +
                            ". Nothing is charged while it's paused.",
                        true,
                    )
                    MLab("Until")
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
                        verticalArrangement = Arrangement.spacedBy(sdp(6f)),
                    ) {
                        untilWords.forEachIndexed { i, u ->
                            MChip(u, st.until == i, true) { st.until = i }
                        }
                    }
                    MButtons {
                        MBtn(if (st.busy) "Pausing\u2026" else "Pause it", "pause", true, busy = st.busy) {
                            val ask = mutableMapOf("subscription" to x.id)
                            // The last chip's index equals firsts.size, so it sends no "until" and
                            // the pause runs until it is started again by hand.
                            if (st.until < firsts.size) {
                                // Midnight at the start of that first, in this machine's zone,
                                // sent as a UTC instant string ending in "Z".
                                ask["until"] = firsts[st.until]
                                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
                            }
                            // The same index check as above keeps the message in step with what
                            // was sent.
                            val words = if (st.until < firsts.size) {
                                "until " + untilWords[st.until]
                            } else {
                                "until you start it again"
                            }
                            st.run("pause", ask) {
                                st.said[x.id] = "Paused. " + PW.first(x.who) + " isn't charged " + words + "."
                                "Paused $words."
                            }
                        }
                        // Clearing problem as well as panel keeps an error from this panel from
                        // showing in the next one opened.
                        MBtn("Back", quiet = true) {
                            st.panel = null
                            st.problem = null
                        }
                    }
                }
            }
            if (st.panel == Panel.Cancel(x.id)) {
                MPanel(true, st.problem) {
                    MLab("Cancel " + PW.first(x.who) + "'s " + (x.plan ?: "subscription"), true)
                    MHint(
                        "It ends after what " + PW.first(x.who) + " has already paid for (" +
                            PW.day(x.next) + "). Nothing is refunded, and the history is kept.",
                    )
                    MButtons {
                        MBtn(
                            if (st.busy) "Cancelling\u2026" else "Cancel at the end of this period",
                            primary = true,
                            busy = st.busy,
                        ) {
                            st.run("cancel", mapOf("subscription" to x.id)) {
                                // The end date is x.next, which matches the hint: it runs to the
                                // end of the period already paid for.
                                st.said[x.id] = "Cancelled. It ends " + PW.dayIn(x.next) + "."
                                "Cancelled."
                            }
                        }
                        MBtn("Back", quiet = true) {
                            st.panel = null
                            st.problem = null
                        }
                    }
                }
            }
            // Sits lower when a notice or panel is shown above it.
            MSection(
                "Subscription info",
                top = if (x.status != "late" && st.said[x.id] == null && st.panel == null) 6f else 36f,
            ) {
                MKvs(
                    listOf(
                        MKv("Customer", x.who ?: "Not named", x.email?.let { "Receipts go to $it" }),
                        MKv(
                            "Plan",
                            x.plan ?: "Subscription",
                            PW.money(x.amount) + " " + PW.every(x.every),
                        ),
                        MKv("Since", since.ifEmpty { "\u2013" }),
                    ),
                )
            }
            History(subHistory(x))
        },
    ) {
        // With no name, the email is used as the heading.
        CustCard(x.who ?: x.email, x.email ?: "No email on this subscription")
        // "ending" has no date case here, so it reads "None" while the line below gives the end
        // date.
        MSideCard(
            "Next",
            when (x.status) {
                "active" -> PW.day(x.next)
                "paused" -> x.resumes?.let { PW.day(it) } ?: "None"
                "late" -> "Retrying"
                else -> "None"
            },
            when (x.status) {
                "active" -> PW.money(x.amount) + " is charged"
                "ending" -> "it ends " + PW.dayIn(x.next)
                "paused" -> "starts again"
                "late" -> "Stripe tries the card again"
                else -> "it has ended"
            },
        )
    }
}
