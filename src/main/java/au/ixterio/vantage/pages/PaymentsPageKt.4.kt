package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow
import kotlin.collections.firstOrNull
import kotlin.collections.listOf
import kotlin.collections.mapOf

/* ------------------------------ take money -------------------------------- */

@Composable
private fun TakeChip(k: String, on: Boolean, isDefault: Boolean, pick: () -> Unit) {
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
        // The name is dimmed only when the chip is neither picked nor hovered.
        T(StripePage.nameOf(k), Look.inter(13f, W.Semibold), if (!on && !hover) Look.ink3 else Look.ink, maxLines = 1)
        // A quiet mark on the default method.
        if (isDefault)
            T("default", Look.inter(11f, W.Medium), Look.ink3, maxLines = 1)
    }
}

/* ----------------------------- pay out now -------------------------------- */

@Composable
private fun PayNow(st: PS, p: StripePage.Page) {
    // With no balance loaded, both amounts count as zero, so the button below stays disabled.
    val b = p.balance ?: StripePage.Balance(0.0, 0.0)
    // Only the first payout's bank is named; with no payouts or no bank, the text falls back to
    // "your bank".
    val payout = p.payouts.firstOrNull()
    val bank = payout?.bank ?: "your bank"
    CreatePage(st, p, "Money · Payments · Payouts", "Pay out now",
        "Send what's ready in Stripe to your bank today, instead of waiting for the usual payout.",
        "",
        false,
        {   // actions
            // Keyed on the balance, page and bank, so the handler is rebuilt with the current
            // ready amount.
            val go: () -> Unit = remember(st, b, p, bank) {
                {
                    // The currency is lowercased before sending; the block switches to the payouts
                    // tab and returns the confirmation text.
                    st.run("payout", mapOf("amount" to b.ready, "currency" to p.currency.lowercase()), false) {
                        st.setTab("payouts"); PW.money(b.ready) + " is on its way to " + bank + "."
                    }
                }
            }
            // Disabled while busy or when nothing is ready, so a zero or negative amount is never
            // sent.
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
