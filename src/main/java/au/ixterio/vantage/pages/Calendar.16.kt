/*
 * Collects a Microsoft domain and app ID, asks for a device code, shows the user code with buttons
 * to open the sign-in address and copy the code, then waits in a coroutine until sign-in finishes.
 * All state lives in remembered values. code switches the section between the form and the code
 * view, working marks a request in flight, problem holds the shown error, and round numbers each
 * attempt. startOutlook is reached only from the form's button, which needs both fields filled and
 * no request running.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import java.awt.Desktop
import java.net.URI

/**
 * The device-code screen: the business's Microsoft domain and app ID go in, then a code and a
 * link to open come back.
 */
@Composable
fun CalendarConnectPage(vm: AppViewModel) {
    // Coroutines launched from this scope are tied to the composition, so leaving the page cancels
    // a request or a poll that is still running.
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    var msDomain by remember { mutableStateOf("") }
    var msApp by remember { mutableStateOf("") }
    // The waiting sign-in code (first) and the address to type it in at (second).
    var code by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds the name of the request in flight, or null. The form button starts a new request only
    // while this is null, and the button's label reads from it.
    var working by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // Counts attempts, so an older coroutine can tell that a newer attempt has taken over.
    var round by remember { mutableStateOf(0) }

    fun startOutlook() {
        working = "outlook"; problem = null
        // The prefix increment means the first attempt captures 1 and the next captures 2. A
        // coroutine whose captured number no longer matches round drops its result.
        val thisRound = ++round
        scope.launch {
            try {
                val d = outlookDeviceCode(msDomain.trim(), msApp.trim())
                // If another attempt started while this one waited for the code, this result is
                // thrown away rather than shown.
                if (thisRound != round) return@launch
                code = d.userCode to d.url; working = null
                // Vantage finishes by itself: poll until the account is signed in.
                token(d.deviceCode)
                // Clears the code only if no newer attempt has taken over, which returns the
                // section to the form.
                if (thisRound == round) code = null
            } catch (e: Exception) {
                // A poll that just runs out of time is not a failure to write about.
                code = null; working = null
                // Any other exception shows the fixed message, and the exception's own text is
                // never displayed.
                if (e !is TimeoutCancellationException)
                    problem = "That didn't take. Start again."
            }
        }
    }

    Column(Modifier.padding(28.s), verticalArrangement = Arrangement.spacedBy(16.s)) {
        GhostButton("Back", "chevron.left") { vm.page = Page.HOME }
        T("Add an account", Look.inter(26f, FontWeight.SemiBold), Look.ink)

        // Error wording is Vantage's, not the provider's.
        problem?.let { T(it, Look.inter(13f), Look.red) }

        // Shows the sign-in code while one is waiting, otherwise the app details.
        Section("Outlook / Microsoft 365") {
            // Copied to a local so the null check smart-casts, because a delegated state property
            // can't be smart-cast directly.
            val c = code
            if (c != null) {
                T(
                    "Open microsoft.com/devicelogin, type this code and sign in with the business's Microsoft account:",
                    Look.inter(13f), Look.ink2
                )
                T(
                    c.first,
                    TextStyle(fontSize = (30f * s).sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace),
                    Look.ink
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PillButton("Open Microsoft", "arrow.up.right.square", prominent = true) {
                        // runCatching absorbs a failure to open the browser, and the code stays on
                        // screen to copy by hand.
                        runCatching { Desktop.getDesktop().browse(URI(c.second)) }
                    }
                    PillButton("Copy code", "doc.on.doc") { clip.setText(AnnotatedString(c.first)) }
                }
                T(
                    "Vantage finishes by itself once you've signed in.",
                    Look.inter(12.5f), Look.ink3
                )
            } else {
                T(
                    "Your Microsoft admin registers an app for Vantage once (Microsoft Entra, App registrations, with \"Allow public client flows\" on and the Calendars.ReadWrite permission). The same app works for Inbox.",
                    Look.inter(13f), Look.ink2
                )
                CalField("Microsoft domain", "yourbusiness.com.au", msDomain) { msDomain = it }
                CalField("App (client) ID", "11111111-2222-3333-4444-555555555555", msApp) { msApp = it }
                Row {
                    PillButton(
                        if (working == "outlook") "Asking Microsoft…" else "Get a sign-in code",
                        "arrow.right", prominent = true
                    ) {
                        // Taps do nothing while a request is running or either field is blank, so
                        // a new attempt never starts with empty input.
                        if (working == null && msDomain.isNotBlank() && msApp.isNotBlank()) startOutlook()
                    }
                }
            }
        }
    }
}
