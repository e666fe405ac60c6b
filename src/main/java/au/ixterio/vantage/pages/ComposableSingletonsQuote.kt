/*
 * Holds the composable lambdas that the quote pages pass to PageStack and to page layouts, created
 * once rather than on each composition. The Done buttons pop the top page with PageStack.back().
 * The quote card pushes the shared picturePage under the title "Quote" with PageStack.push. The
 * placeholder pages all go through ComingSoon, which shows a header and one sentence built from
 * the given title.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PageTop
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** Stable composable lambdas for the quote pages, hoisted so they aren't recreated on every composition. */
internal object ComposableSingletonsQuote {
    /**
     * Typed as a RowScope extension so it can be placed in a row of page actions. Pressing it
     * returns to the previous page.
     */
    internal val doneAction: @Composable (RowScope.() -> Unit) =
        { PageButton("Done", "checkmark", primary = true) { PageStack.back() } }

    // Saving the client form backs out and reloads the scope with the saved id.
    internal val clientForm: @Composable () -> Unit = {
        ClientForm(onSaved = { id -> PageStack.back(); scopeReload(id) })
    }

    /**
     * The quote card pushes this same lambda instance each time it is pressed.
     */
    internal val picturePage: @Composable () -> Unit = { PicturePage() }

    internal val clientPageComingSoon: @Composable () -> Unit = { ComingSoon("The client's page") }

    /**
     * Because press comes before padding in the modifier chain, the padded margin also responds to
     * a press. This makes the whole row one tap target.
     */
    internal val quoteCard: @Composable (ColumnScope.() -> Unit) = {
        Row(
            Modifier.fillMaxWidth().press { PageStack.push("Quote", picturePage) }
                .padding(horizontal = sdp(16f), vertical = sdp(12f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A square icon tile, 32 scaled dp on each side, with 9 dp rounded corners on the sunk
            // background.
            Box(
                Modifier.size(sdp(32f)).background(Look.sunk, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) {
                SF("chart.bar", 14f * s, Look.ink2)
            }
            // The weight of 1f gives this text column all the leftover width. That pushes "Open"
            // and the chevron to the right edge.
            Column(Modifier.weight(1f)) {
                T("The picture", Look.inter(17f, W.Bold), Look.ink)
                T("Every price, to scale.", Look.inter(13.5f), Look.ink3)
            }
            T("Open", Look.inter(13.5f, W.Medium), Look.ink2)
            SF("chevron.down", 11f * s, Look.ink2)
        }
    }

    internal val paymentLinkComingSoon: @Composable () -> Unit = { ComingSoon("Payment link") }
    /**
     * This has the same label, icon and back action as doneAction.
     */
    internal val doneButton: @Composable (RowScope.() -> Unit) =
        { PageButton("Done", "checkmark", primary = true) { PageStack.back() } }
    internal val saveDraftComingSoon: @Composable () -> Unit = { ComingSoon("Save as a draft in Stripe") }
}

/** A quote page that is not on Windows yet: its title and where it works meanwhile. */
@Composable
private fun ComingSoon(title: String) {
    PageTop(title, null) { }
    // The feature name from title is placed into a fixed sentence that points the user to the Mac
    // app.
    PageSentence(
        "$title is coming to Windows next. Until then it works as usual in Vantage on your Mac.",
        modifier = Modifier.padding(top = sdp(10f)),
    )
}
