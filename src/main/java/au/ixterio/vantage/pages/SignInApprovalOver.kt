/*
 * Shows another device's request to sign in to this account and sends back the owner's answer, all
 * through the shared SignInAsk state. While SignInAsk.on holds, a loop polls for waiting requests
 * every four seconds. The request SignInAsk reports as showing is drawn as a dimmed modal sheet,
 * and its note, when there is one, appears as a small surface at the bottom. Picking a number
 * answers yes with that number and the refuse line answers no; both do nothing while an answer is
 * busy. Not now only closes the sheet.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.SignInAsk
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay

/** How often the waiting sign-ins are asked for while the account is ready. */
private const val POLL_MS = 4_000L

/**
 * Another device asking to sign in to the account: a dimmed sheet over the window that names the
 * device and offers its numbers. Picking the number that device shows lets it in; "Turn it away"
 * refuses it; "Not now" puts the sheet away. The answer's note shows at the bottom for a moment.
 */
@Composable
fun SignInApprovalOver() {
    val scope = rememberCoroutineScope()
    // Polls only while signed in with the cloud account ready; keyed on that, so it stops on sign
    // out and starts again on the next sign in.
    val on = SignInAsk.on
    // Keyed on on: turning it off cancels the loop, and turning it on starts a fresh one.
    LaunchedEffect(on) {
        if (!on) return@LaunchedEffect
        while (true) {
            // A failed poll is swallowed, so the loop carries on and tries again after the wait.
            runCatching { SignInAsk.poll() }
            delay(POLL_MS)
        }
    }
    // The note shows whether or not a request is on screen; bad picks the warning icon and colour.
    SignInAsk.note?.let { (words, bad) ->
        Box(Modifier.fillMaxSize().padding(bottom = sdp(28f)), contentAlignment = Alignment.BottomCenter) {
            Row(
                Modifier.bSurface(14f).padding(horizontal = sdp(18f), vertical = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF(if (bad) "exclamationmark.triangle" else "checkmark.circle", 13f, if (bad) Look.bad else Look.good)
                T(words, Look.inter(13.5f, W.Medium), Look.ink)
            }
        }
    }
    // With no request to show, only the note, if any, is drawn.
    val w = SignInAsk.showing ?: return
    // The empty press on the dimmed backdrop catches clicks, so nothing behind the sheet can be
    // pressed while it is up.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.34f)).press {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(sdp(460f)).bSurface(22f).padding(sdp(30f)),
            verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            Box(
                Modifier.size(sdp(48f)).background(Look.rule, RoundedCornerShape(13.dp)),
                contentAlignment = Alignment.Center,
            ) { SF(if (w.kind == "mac" || w.kind == "windows") "pc" else "iphone", 18f, Look.ink2) }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                T("Is this you signing in?", Look.inter(26f, W.Black, -0.7f), Look.ink)
                // An unnamed device is called A new device.
                T(
                    "${w.name ?: "A new device"} wants to sign in to your account. " +
                        "Pick the number it shows to let it in.",
                    Look.inter(14.5f), Look.ink2,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                // Draws one equal-width tile per number offered. Picking a tile approves with that
                // number, and SignInAsk is left to judge whether it matches.
                for (n in w.choices) {
                    Box(
                        Modifier.weight(1f).height(sdp(58f))
                            .background(Look.paper, RoundedCornerShape(14.dp))
                            .press(!SignInAsk.busy, onClick = { SignInAsk.answer(scope, w, true, n) }),
                        contentAlignment = Alignment.Center,
                    ) { T(n, Look.inter(26f, W.Black), Look.ink) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(18f)), verticalAlignment = Alignment.CenterVertically) {
                // Refusing sends no number and, like the tiles, does nothing while an answer is
                // busy.
                T(
                    "It isn't me. Turn it away", Look.inter(13f, W.Semibold), Look.bad,
                    Modifier.press(!SignInAsk.busy, onClick = { SignInAsk.answer(scope, w, false, null) }),
                )
                // Not now is never disabled and sends no answer; it only closes the sheet.
                T("Not now", Look.inter(13f, W.Semibold), Look.ink2, Modifier.press(onClick = { SignInAsk.close() }))
            }
        }
    }
}
