package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Body of the new-link form: who pays, the amount and what is kept, GST, discount codes,
// what it's for, and how the link reaches the payer.
@Composable
private fun ColumnScope.newLinkContent(
    makers: List<String>, mailable: Boolean, srcName: String, st: PS, cw: String, p: StripePage.Page,
    byEmail: Boolean, message: String, n: Double, n0: Double, fee: Double, email: String, firstName: String,
) {
                    // The choice of source only shows when there is more than one to take it with.
                    if (makers.size > 1) {
                        H3("Take it with", true)
                        Row(Modifier.padding(top = sdp(4f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                            makers.forEach { k ->
                                TakeChip(k, st.linkSrc == k, k == st.all?.default) { st.takeWith(k) }
                            }
                        }
                        if (!mailable)
                            MHint("${srcName} makes a link for one payment. It's copied, ready to paste into a message or email.")
                    }

                    // The first heading gets true. This one gets it only when "Take it with" is
                    // hidden, which happens with one source or none.
                    H3("Who's paying", makers.size <= 1)
                    // IntrinsicSize.Min with fillMaxHeight keeps both boxes as tall as the taller one.
                    Row(Modifier.padding(top = sdp(4f)).height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                        Way("One ${cw.lowercase()}", "A link made for them. It closes once they've paid.", null, st.linkOne, Modifier.weight(1f).fillMaxHeight(), true) { st.linkOne = true }
                        // Without a mailable source only a one-off link is offered; the spacer keeps
                        // the first box at the same width.
                        if (!mailable) Spacer(Modifier.weight(1f))
                        else Way(
                            "Anyone", "One link to reuse, on a quote or a card at the counter. It can be paid many times.",
                            null, !st.linkOne, Modifier.weight(1f).fillMaxHeight(), true
                        ) { st.linkOne = false; st.linkHow = "copy" }
                    }
                    if (st.linkOne) {
                        MLab(cw)
                        // Choosing a client clears linkMsgEdited, so the message no longer counts
                        // as the user's own edit.
                        ClientBox(st, p, st.linkClient, st.linkName, st.linkEmail) { id, nm, e ->
                            st.linkClient = id; st.linkName = nm; st.linkEmail = e; st.linkMsgEdited = false
                        }
                    }

                    // ── The amount ────────────────────────────────────────
                    H3("How much")
                    Row(Modifier.padding(top = sdp(8f)), horizontalArrangement = Arrangement.spacedBy(sdp(18f)), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        MField("0", st.amountText, { st.amountText = it }, Modifier.width(sdp(170f)),
                            number = true, prefix = "\$", money = true)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                            // A source that can't email shows what the payer is charged, as its
                            // fee is taken later; otherwise it shows what is kept after Stripe's
                            // fee, held at zero so a fee above a small amount never reads as
                            // negative. For example, 0.30 with a 0.50 fee shows $0.00.
                            if (!mailable) T(
                                if (n > 0) "They pay ${PW.money(n)}" else "Type how much they pay.",
                                Look.inter(14f, W.Bold), Look.ink)
                            else if (n > 0) T(
                                "You keep ${PW.money((n - fee).coerceAtLeast(0.0))}",
                                Look.inter(14f, W.Bold), Look.ink)
                            else T("You'll see what you keep after Stripe's fee.", Look.inter(12.5f), Look.ink3)
                            // n - n0 is shown as the GST part. For example, with 100.00 before GST
                            // and 110.00 after, it reads "with $10.00 GST". It is left out when no
                            // amount is typed yet.
                            if (!mailable) T(
                                "${srcName}'s fee comes off when it's paid" +
                                    if (st.linkGst && n > 0) " · with ${PW.money(n - n0)} GST" else "",
                                Look.inter(12.5f), Look.ink3)
                            else if (n > 0) T(
                                "after Stripe's ${PW.money(fee)} fee on an Australian card" +
                                    if (st.linkGst) " · they pay ${PW.money(n)}, with ${PW.money(n - n0)} GST" else "",
                                Look.inter(12.5f), Look.ink3)
                        }
                    }
                    Row(Modifier.padding(top = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(26f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                        MTick("Add GST (10%) on top", st.linkGst) { st.linkGst = !st.linkGst }
                        // The discount tick is hidden while discounts are still in p.waiting, and
                        // for sources that can't email.
                        if (!p.waiting.contains("discounts") && mailable)
                            MTick("Accept a discount code", st.linkCodes) { st.linkCodes = !st.linkCodes }
                    }

                    H3("What it's for")
                    MField("For example: Setup, first half", st.what, { st.what = it }, Modifier.fillMaxWidth().padding(top = sdp(4f)))
                    MHint("Shown on the page they pay on, and on their receipt.")

                    // ── How it goes ───────────────────────────────────────
                    // Only a one-off link with a mailable source can be emailed.
                    if (st.linkOne && mailable) {
                        // Picking "Anyone" sets linkHow to "copy", so a reusable link never keeps
                        // "email" when this section goes away.
                        H3("How they get it")
                        Row(Modifier.padding(top = sdp(4f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                            // With no address known, a general label stands in for an empty line.
                            val emailLine = if (email.isEmpty()) "From your connected email" else email
                            Way("Email", emailLine, "envelope", st.linkHow == "email", Modifier.weight(1f)) { st.linkHow = "email" }
                            Way("Copy the link", "Nothing is sent", "doc.on.doc", st.linkHow == "copy", Modifier.weight(1f)) { st.linkHow = "copy" }
                            // The empty third share keeps the two boxes at the width they'd have
                            // in a row of three.
                            Spacer(Modifier.weight(1f))
                        }
                        if (byEmail) {
                            Row(Modifier.padding(top = sdp(14f), bottom = sdp(6f)), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                T("Your message", Look.inter(12.5f, W.Semibold), Look.ink2)
                                T(" · the link is added at the end", Look.inter(11f), Look.ink3)
                            }
                            // Typing marks the message as edited. Picking a new client clears that
                            // mark again.
                            MEditor(message, { st.linkMsg = it; st.linkMsgEdited = true }, false, 70f)
                            Box(Modifier.padding(top = sdp(12f))) {
                                MTick("Remind $firstName once if it's not paid in 3 days", st.linkRemind) { st.linkRemind = !st.linkRemind }
                            }
                        }
                    }
}
