package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * Each entry becomes one card, and the cards reach the grid in this order.
 */
private val mailKinds = listOf(
    MailKind(1, "oauth", "Google",    "Google Mail", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need")),
    MailKind(2, "oauth", "Microsoft", "Outlook / 365 (Microsoft)", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need")),
    MailKind(3, "oauth", "Yahoo",     "Yahoo", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need")),
    MailKind(4, "oauth", "iCloud",    "iCloud", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need", "Needs an app-specific password", "(iCloud doesn't offer OAuth)")),
    MailKind(5, "manual", "Custom",    "SMTP / Manual", "Enter your details, or scan the code on your computer.", listOf("Enter your details", "or scan the code on your computer", "We read only what we need")),
)

@Composable
fun MailConnect(b: Business, done: () -> Unit) {
    Column {
        PageHeader(b.name, "Inbox")
        PageSentence("Connect the business's email.", modifier = Modifier.padding(top = sdp(10f)))
        Box(Modifier.padding(top = sdp(24f))) {
            EqualGrid(
                226.dp * s, 16.dp * s, 16.dp * s,
                listOf(4, 2, 1),
                mailKinds.map { k -> @Composable {
                    // fillMaxSize makes the card fill the cell the grid gives it, which the
                    // weighted spacer below needs in order to push the button down.
                    Column(
                        Modifier.fillMaxSize().bSurface(r = 16.dp).padding(sdp(20f)),
                        verticalArrangement = Arrangement.spacedBy(sdp(10f))
                    ) {
                        Row(Modifier.fillMaxWidth().padding(bottom = sdp(2f)), verticalAlignment = Alignment.Top) {
                            MailTile(k, 38f)
                            Spacer(Modifier.weight(1f))
                            // maxLines = 1 stops the label from wrapping beside the tile.
                            T(k.kind, Look.inter(12.5f, W.Medium), color = Look.ink3, maxLines = 1)
                        }
                        T(k.name, Look.inter(16f, W.Bold, -0.2f), color = Look.ink)
                        // When how is empty the text is skipped, so no spacedBy gap is spent on a
                        // blank line.
                        if (k.how.isNotEmpty()) {
                            T(k.how, Look.inter(13f), color = Look.ink2)
                        }
                        Column(
                            Modifier.padding(top = sdp(2f)),
                            verticalArrangement = Arrangement.spacedBy(sdp(6f))
                        ) {
                            // Inside this block s is the step text and shadows the imported scale
                            // s, so rename it before using the scale here.
                            k.short.forEachIndexed { i, s ->
                                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                                    // The fixed 12 sdp width keeps the step texts in one aligned
                                    // column while the numbers stay one digit.
                                    T(
                                        "${i + 1}", Look.inter(12.5f, W.Medium), color = Look.ink3,
                                        modifier = Modifier.width(sdp(12f))
                                    )
                                    T(s, Look.inter(12.5f), color = Look.ink2)
                                }
                            }
                        }
                        // The weight takes any leftover card height so Connect sits at the card's
                        // bottom edge, and the 6 sdp minimum keeps a gap when no height is left
                        // over.
                        Spacer(Modifier.weight(1f).heightIn(min = sdp(6f)))
                        // The remember keys are b, done and k, so the click lambda is rebuilt only
                        // when one of them changes rather than on every recomposition.
                        PillButton("Connect", "link", onClick = remember(b, done, k) { { connectAction(k, b, done) } })
                    }
                } }
            )
        }
        Column(Modifier.padding(top = sdp(34f)), verticalArrangement = Arrangement.spacedBy(sdp(14f))) {
            EqualGrid(
                230.dp * s, 28.dp * s, 16.dp * s,
                listOf(3, 1),
                listOf(
                    Triple(1, "It reads", ""),
                    Triple(2, "It sorts", ""),
                    Triple(3, "It waits for you", "Nothing is sent until you press Send.")
                ).map { (n, t, s) -> @Composable {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.Top) {
                        StepNumber(n)
                        Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                            T(t, Look.inter(14f, W.Semibold), color = Look.ink)
                            // Only the last step has a subtitle, so the other steps show just
                            // their title.
                            if (s.isNotEmpty()) {
                                T(s, Look.inter(13f), color = Look.ink2)
                            }
                        }
                    }
                } }
            )
        }
    }
}

// Runs when a mail kind's Connect button is pressed.
private fun connectAction(k: MailKind, b: Business, done: () -> Unit) {
    done()
}
