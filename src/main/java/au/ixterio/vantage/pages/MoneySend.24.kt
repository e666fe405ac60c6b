package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// Draws the result of a payee name check as a card with an icon, a heading and a short explanation.
@Composable
private fun CheckCard(
    c: MoneySend.Done, typed: String, modifier: Modifier,
    kind: String = "",
    name: String = "",
) {
    // First word of name, so "Alpha Beta" gives "Alpha"; if name starts with a space the first
    // word is empty and the whole name is used instead.
    val shortName = name.substringBefore(" ").ifEmpty { name }
    // Any result not listed here, including unknown strings, falls to the unchecked branch rather
    // than being shown as a mismatch.
    val (icon, tint, head, body) = when (c.result) {
        "matched" -> CheckSaid("checkmark.circle.fill", Look.good,
            "Name matches", "$typed is the name on this account.")
        "close_match" -> CheckSaid("exclamationmark.circle", Look.warn,
            "Close, but not exact",
            "The account is in the name ${c.name ?: "someone slightly different"}. Use their name so the payment isn't held up.")
        "not_matched" ->
            if (c.reason == "account_does_not_exist")
                // A missing account arrives as not_matched and is told apart only by its reason.
                CheckSaid("xmark.circle.fill", Look.bad, "No such account",
                    "There's no account with that BSB and number. Check them with $typed.")
            else CheckSaid("xmark.circle.fill", Look.bad,
                "Name doesn't match",
                "The account isn't in the name $typed. Check the details with them before you pay: money sent to the wrong account may not come back.")
        "temporarily_unavailable" -> CheckSaid("clock.fill", Look.warn,
            "Couldn't check right now",
            "Their bank isn't answering the name check. You can save them anyway, or go back and try again soon.")
        else ->
            // Unchecked: say so rather than implying the name did not match.
            if (kind in MoneySend.noNameCheck)
                // typed may be empty here, so the sentence falls back to "them"; the other
                // branches insert typed as is.
                CheckSaid("info.circle", Look.warn, "$shortName can't check names",
                    "$shortName doesn't check the name against the account. Make sure the BSB and account number are right with ${typed.ifEmpty { "them" }}.")
            else CheckSaid("info.circle", Look.warn, "Couldn't be checked",
                "Their bank doesn't check names yet. Make sure the BSB and account number are right.")
    }
    Row(
        modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(sdp(16f))).padding(sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.Top
    ) {
        SF(icon, 18f * s, tint)
        // The weight gives the text all width left beside the icon, so long explanations wrap
        // instead of pushing the icon aside.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
            T(head, Look.inter(15f, W.Bold), Look.ink)
            T(body, lined(13.5f), Look.ink2)
        }
    }
}
