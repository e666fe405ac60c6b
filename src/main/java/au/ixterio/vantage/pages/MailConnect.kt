package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/*
 * Mail connect.
 *
 * The provider is picked from logos and plain-language labels. Google
 * Workspace, Microsoft 365 and iCloud need only an app password or a
 * one-time sign-in code; only the "any other email" door asks for server
 * details.
 */
internal data class MailKind(
    val id: String, val name: String, val icon: String, val method: String,
    val where: String, val tint: Color, val steps: List<String>,
)

/**
 * The "other" entry is the only one whose steps ask for server details.
 */
internal val mailKinds = listOf(
    MailKind("gmail", "Google Workspace or Gmail", "envelope.fill", "App password",
        "", Color(0.86f, 0.27f, 0.22f),
        listOf("Turn on 2-Step Verification", "Make an app password called Vantage",
               "Paste it here with the address")),
    MailKind("microsoft", "Microsoft 365 or Outlook", "envelope.badge.fill",
        "Sign in with a code", "", Color(0.0f, 0.47f, 0.83f),
        listOf("Register Vantage once, as an admin", "Get a code here",
               "Sign in at Microsoft as the business")),
    MailKind("icloud", "iCloud Mail", "icloud.fill", "App password", "",
        Color(0.25f, 0.55f, 0.95f),
        listOf("Open your Apple account", "Make an app-specific password",
               "Paste it here with the address")),
    MailKind("other", "Any other email", "at", "Server details", "",
        Color(0.45f, 0.45f, 0.5f),
        listOf("Find the incoming (IMAP) server", "Find the outgoing (SMTP) server and port",
               "Paste them with the password")),
)

@Composable
private fun MailTile(k: MailKind, size: Float) {
    /**
     * Corner radius and glyph size both scale with the tile: at size 40 the corner is 11.6dp and
     * the glyph 16 times s. The corner uses plain dp while the box uses sdp.
     */
    Box(Modifier.size(sdp(size)).background(k.tint, RoundedCornerShape((size * 0.29f).dp)),
        contentAlignment = Alignment.Center) { SF(k.icon, size * 0.4f * s, Color.White) }
}

@Composable
private fun StepNumber(n: Int) {
    // The 7dp corner on a 24 box is about 0.29 of the side, the same ratio MailTile uses.
    Box(Modifier.size(sdp(24f)).background(Look.rule, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center) {
        // n is printed as given, with no range check, so 0 or a negative shows as is.
        T("$n", Look.inter(12.5f, W.Semibold), Look.ink2)
    }
}
