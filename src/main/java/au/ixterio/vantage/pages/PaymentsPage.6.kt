package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable
private fun Sentence(p: StripePage.Page) {
    val today = netIn(paidOn(p, 0))
    val week = netIn(paidWithin(p, 7))
    val failed = needs(p).count { it.status == "failed" }
    // Only a dispute whose answer is exactly true counts. False or null is skipped.
    val dispute = p.disputes.firstOrNull { it.answer == true }
    val text = buildAnnotatedString {
        // A zero or negative net today reads as nothing having come in.
        if (today > 0) {
            withStyle(strong(Look.ink)) { append(PW.money(today)) }
            append(" has come in today")
        } else append("Nothing has come in yet today")
        append(", and ")
        withStyle(strong(Look.ink)) { append(PW.money(week)) }
        append(" over the last 7 days.")
        val next = p.payouts.firstOrNull { it.status == "coming" }
        // When no payout is coming, "Nothing is ready" appears only if the balance is known. A
        // null balance adds nothing.
        if (next != null)
            append(" The next ${PW.money(next.amount)} lands in your bank ${PW.dayIn(next.at)}.")
        else if (p.balance != null) append(" Nothing is ready to pay out yet.")
        if (failed > 0) withStyle(strong(Look.warn)) {
            // One failure reads "1 payment"; any other count gets the plural.
            append(" $failed payment${if (failed == 1) "" else "s"} failed.")
        }
        if (dispute != null) withStyle(strong(Look.warn)) {
            append(" A dispute needs an answer by ${PW.day(dispute.due)}.")
        }
    }
    AT(
        text, Look.inter(14f).copy(lineHeight = (19.94f * s).sp), Look.ink3,
        Modifier.widthIn(max = sdp(820f))
    )
}

/** What Stripe's key does not allow this page to read, in plain words, with the way to allow it. */
@Composable
private fun Waiting(st: PS, p: StripePage.Page, modifier: Modifier) {
    val words = mapOf(
        "balance" to "what's in Stripe", "payouts" to "payouts",
        "disputes" to "disputes", "subscriptions" to "subscriptions",
        "account" to "the business name", "fees" to "Stripe's fees",
        "links" to "pay links", "invoices" to "invoices",
        "discounts" to "discount codes", "clients" to "your clients"
    )
    // Waiting keys with no entry in words are dropped, so they never reach the sentence.
    val names = p.waiting.mapNotNull { words[it] }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        SF("info.circle", 11f * s, Look.warn)
        // The reconnect wording appears only when signedIn is exactly false. Null or true gets the
        // approve-permissions wording.
        T(
            if (p.signedIn == false)
                "To show ${PW.list(names)}, connect Stripe again with one click in Connected tools. " +
                    "The key it uses now doesn't allow them."
            else
                "To show ${PW.list(names)}, approve the app's new permissions in Stripe, under Installed apps.",
            Look.inter(12.5f, W.Medium), Look.warn
        )
        // Only an explicit false hides the link, so a null signedIn is treated like signed in.
        // remember(st) keeps one tap lambda until st changes.
        if (p.signedIn != false)
            T("Open Stripe",
                Look.inter(12.5f, W.Semibold).copy(textDecoration = TextDecoration.Underline),
                Look.ink2,
                Modifier.press(onTap = remember(st) { { st.browse("https://dashboard.stripe.com/settings/apps") } }))
    }
}
