/*
 * Runs the step that makes this computer trusted by the cloud account, driven by what CloudAccount
 * reports. With no request it offers a new number. With a request it shows the number to pick on
 * another device, and it adds a six-digit code field once an email went out or an authenticator is
 * offered. Every action goes through the local run, which runs one coroutine at a time, keeps its
 * Job in signIn for the page's disposable, and sets the working flag that disables the button and
 * links.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Trusting this computer with the account: approve it from a device that is already signed in by
 * picking the number shown here, or type the code sent by email (or from an authenticator app).
 * A refused or expired request offers a new number; "Log out" leaves the account.
 */
@Composable
fun CloudTrustPage() {
    val scope = rememberCoroutineScope()
    // The one job this page has running; leaving the page cancels it.
    val signIn = remember { mutableStateOf<Job?>(null) }
    // Keyed on Unit, so the disposable is built once when the page enters and lasts until the page
    // leaves.
    DisposableEffect(Unit) { CloudSignInDisposable(signIn) }
    // True only while a coroutine started by run is active; together with CloudAccount.busy it
    // blocks a second action.
    var working by remember { mutableStateOf(false) }
    // A call made while one is running is dropped, so a double press starts one job. The finally
    // clears the flag whether the work returns, throws or is cancelled.
    fun run(work: suspend CoroutineScope.() -> Unit) {
        if (working) return
        working = true
        signIn.value = scope.launch {
            try { work() } finally { working = false }
        }
    }
    // Holds only digits and spaces, at most seven characters, so a grouped code such as "123 456"
    // fits.
    var code by remember { mutableStateOf("") }

    val request = CloudAccount.request
    // With no request this list is empty, so neither the authenticator field nor the email link
    // can appear.
    val ways = request?.ways.orEmpty()
    // A code is typed once the email went out, or straight away when an authenticator is offered.
    val byEmail = CloudAccount.emailSent
    // Email wins: once the email went out, the field asks for the email code even if an
    // authenticator is also offered.
    val byApp = !byEmail && "authenticator" in ways
    val busy = CloudAccount.busy || working
    // Counts digits only, so "123 456" (seven characters, six digits) is ready while "1234567"
    // (seven digits) is not; nothing is ready while work runs.
    val ready = code.count(Char::isDigit) == 6 && !busy
    fun check() {
        if (!ready) return
        // The text is captured and the field emptied before the job starts. A refused code
        // therefore leaves a blank field, and the string passed on is exactly what was typed,
        // spaces included.
        val typed = code
        code = ""
        run { if (byEmail) CloudAccount.checkEmail(typed) else CloudAccount.authenticator(typed) }
    }

    Box(Modifier.fillMaxSize().background(Look.paper), Alignment.Center) {
        Column(
            Modifier.width(sdp(520f)).bSurface(22f).padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                T("Trust this computer", Look.inter(32f, W.Black, -0.9f), Look.ink)
                // Three cases: no request yet, a request sent by email because noDevice is set, or
                // a request to approve from a signed-in device.
                T(
                    if (request == null) "This computer isn't trusted with your account yet."
                    else if (CloudAccount.noDevice) "We emailed you a code. Type it here to trust this computer."
                    else "On a phone or computer that's already signed in, approve this sign-in and pick the number below.",
                    Look.inter(15f), Look.ink2,
                )
            }
            // The number the other device asks for.
            if (request != null && !CloudAccount.noDevice && request.number.isNotEmpty()) {
                Box(
                    Modifier.fillMaxWidth().height(sdp(96f)).background(Look.paper, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) { T(request.number, Look.inter(52f, W.Black, -1f), Look.ink) }
            }
            // The field shows only for a live request in email or authenticator mode; in device
            // mode the number alone is shown.
            if (request != null && (byEmail || byApp)) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    T(
                        if (byEmail) "CODE FROM YOUR EMAIL" else "CODE FROM YOUR AUTHENTICATOR APP",
                        Look.inter(10.5f, W.Bold, 1.5f), Look.ink3,
                    )
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = sdp(46f))
                            .background(Look.paper, RoundedCornerShape(12.dp))
                            .border(1.dp, Look.rule2, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp),
                        Alignment.CenterStart,
                    ) {
                        if (code.isEmpty()) T("6 digits", Look.inter(15f), Look.ink3)
                        // Each edit keeps only digits and spaces and cuts to seven. Pasting "Code:
                        // 123-456" keeps " 123456", which is seven characters with six digits, so
                        // it is ready.
                        BasicTextField(
                            code, { v -> code = v.filter { it.isDigit() || it == ' ' }.take(7) },
                            Modifier.fillMaxWidth().onPreviewKeyEvent {
                                // Enter on key down is consumed so the single-line field never
                                // sees it; every other key passes through because the handler
                                // returns false.
                                if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { check(); true } else false
                            },
                            textStyle = Look.inter(17f, W.Medium, color = Look.ink), singleLine = true,
                            cursorBrush = SolidColor(Look.ink),
                        )
                    }
                }
            }
            CloudAccount.trustProblem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
            if (request != null && (byEmail || byApp)) {
                // Pressing calls check, which repeats the ready test; the colours dim whenever the
                // button is not ready.
                Row(
                    Modifier.press(ready, onClick = { check() }).height(sdp(44f))
                        .background(if (ready) Look.accent else Look.rule, RoundedCornerShape(12.dp))
                        .padding(horizontal = sdp(20f)),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF("checkmark", 13f, if (ready) Look.onAccent else Look.ink3)
                    T(if (busy) "Checking" else "Trust this computer", Look.inter(15f, W.Semibold),
                        if (ready) Look.onAccent else Look.ink3)
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                // At most one extra link shows, chosen in order: no request, email already sent,
                // or email offered as a way.
                when {
                    // Refused, expired or never opened: ask for a new number.
                    request == null -> TrustLink("Get a new number", !busy) { run { beginCloudTrust() } }
                    byEmail -> TrustLink("Send the code again", !busy) { run { sendEmailCodeAgain() } }
                    "email" in ways -> TrustLink("Email me a code instead", !busy) { run { sendEmailCode() } }
                }
                TrustLink("Log out", !busy) { run { logOutAndResetCloud() } }
            }
        }
    }
}

/**
 * A pressable line of text; the same enabled flag picks its ink and goes to press.
 */
@Composable
private fun TrustLink(words: String, enabled: Boolean, act: () -> Unit) {
    T(words, Look.inter(13f, W.Semibold), if (enabled) Look.ink2 else Look.ink3, Modifier.press(enabled, onClick = act))
}
