/*
 * Defines the fixed set of mail connection options for the mail-connect page and the handler for a
 * Connect press. The list is private, so only code in this file can read it. The handler hands
 * control straight back through the caller's callback.
 */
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
 * Five entries in display order, each built positionally: a number from 1 to 5, a kind of either
 * "oauth" or "manual", a short name, a longer title, one sentence, and a list of short lines. The
 * lists hold three to five lines each; the fourth entry carries the most.
 */
private val mailKinds = listOf(
    MailKind(1, "oauth", "Google",    "Google Mail", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need")),
    MailKind(2, "oauth", "Microsoft", "Outlook / 365 (Microsoft)", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need")),
    MailKind(3, "oauth", "Yahoo",     "Yahoo", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need")),
    MailKind(4, "oauth", "iCloud",    "iCloud", "Consent once. We never see your password.", listOf("Opens Google's own consent screen", "You decide what to allow", "We read only what we need", "Needs an app-specific password", "(iCloud doesn't offer OAuth)")),
    MailKind(5, "manual", "Custom",    "SMTP / Manual", "Enter your details, or scan the code on your computer.", listOf("Enter your details", "or scan the code on your computer", "We read only what we need")),
)

// Runs when a mail kind's Connect button is pressed.
private fun connectAction(k: MailKind, b: Business, done: () -> Unit) {
    // Calls done synchronously, so the caller's completion code runs before connectAction returns,
    // on the same call as the button press.
    done()
}
