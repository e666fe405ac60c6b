package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Page content of a new pay link: the email the payer gets (when sent by email), the page the
// link opens, and what happens after.
@Composable
private fun ColumnScope.NewLinkPreview(
    byEmail: Boolean,
    name: String,
    biz: String,
    n: Double,
    st: PS,
    mailable: Boolean,
    p: StripePage.Page,
    srcName: String,
    message: String,
    forWhat: String,
    n0: Double,
) {
    if (byEmail) {
        // An empty name falls back to "they" wording, here and in the steps.
        Pvl("What " + (if (name.isEmpty()) "they see" else PW.first(name) + " sees"), "envelope", true)
        // The subject drops the amount when n is zero or less.
        EmailCard(
            "Pay link from " + biz + (if (n > 0.0) ": " + PW.money(n) else ""),
            biz,
            "from your connected email",
        ) {
            T(
                message.ifEmpty { "Your message shows here." },
                style = Look.inter(13.5f).copy(lineHeight = (18.9f * s).sp),
                color = E_INK,
                modifier = Modifier.padding(top = sdp(12f)),
            )
            PayButton("Pay " + PW.money(n))
        }
    }
    // This heading only counts as first when no email card sits above it.
    Pvl("The page the link opens", first = !byEmail)
    Column(
        Modifier.fillMaxWidth()
            .background(MS.field, RoundedCornerShape(sdp(14f)))
            .padding(start = sdp(18f), top = sdp(18f), end = sdp(18f), bottom = sdp(16f))
    ) {
        BizMark(biz)
        T(
            PW.money(n),
            style = Look.inter(26f, W.Black, -0.6f, true),
            color = Look.ink,
            modifier = Modifier.padding(top = sdp(12f)),
        )
        T(
            forWhat.ifEmpty { "What it's for" },
            style = Look.inter(13f),
            color = Look.ink2,
            modifier = Modifier.padding(top = sdp(2f)),
        )
        // The GST line is labelled with the difference n - n0, so n = 110.0 with n0 = 100.0 reads
        // "Includes 10 GST" in PW.money form. It is hidden at zero or less even when GST is on.
        if (st.linkGst && n > 0.0) {
            T(
                "Includes " + PW.money(n - n0) + " GST",
                style = Look.inter(12f),
                color = Look.ink3,
                modifier = Modifier.padding(top = sdp(3f)),
            )
        }
        if (st.linkCodes) {
            T(
                "Add promotion code",
                style = Look.inter(12f).copy(textDecoration = TextDecoration.Underline),
                color = Look.ink3,
                modifier = Modifier.padding(top = sdp(3f)),
            )
        }
        PayButton("Pay " + PW.money(n), false)
        // mailable switches the footer here and the last step below between the Stripe and Revolut
        // wording.
        T(
            if (mailable) "Card, Apple Pay or Google Pay \u00b7 a Stripe page"
            else "Card, Apple Pay, Google Pay or Revolut Pay \u00b7 a Revolut page",
            style = Look.inter(11.5f),
            color = Look.ink3,
            modifier = Modifier.fillMaxWidth().padding(top = sdp(9f)),
            textAlign = TextAlign.Center,
        )
    }
    Pvl("After that")
    // The reminder is promised only for emailed links with reminders on. The payout bank falls
    // back to "your bank" when there are no payouts.
    Steps(
        listOf(
            "It waits in *Pay links* as Not paid yet" +
                (if (byEmail && st.linkRemind) ", with one reminder after 3 days" else "") + ".",
            "The moment " + (if (name.isEmpty()) "they pay" else PW.first(name) + " pays") +
                ", it shows in *Payments*.",
            if (mailable) {
                "The money reaches " + (p.payouts.firstOrNull()?.bank ?: "your bank") + " with your next payout."
            } else {
                "The money lands in your " + srcName + " Business account."
            },
        )
    )
}
