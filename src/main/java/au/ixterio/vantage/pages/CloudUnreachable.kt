/*
 * Shows why the cloud account couldn't be reached and offers Try again and Log out. Both launch
 * their work in tries, a MainScope held at file level, so the work keeps running after this page
 * is replaced. Try again also hands that same scope to startCloudAccount, so anything it keeps
 * running lives there rather than in the page's composition.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The account keeps its polling in the scope it is started with, and this page leaves the window
 * as soon as a new try begins, so a try runs in a scope of its own that outlives the page.
 */
private val tries = MainScope()

/** The cloud account couldn't be reached: say why, and offer to try again or to log out. */
@Composable
fun CloudUnreachable() {
    Box(Modifier.fillMaxSize().background(Look.paper), Alignment.Center) {
        Column(
            Modifier.width(sdp(520f)).bSurface(22f).padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
        ) {
            Box(
                Modifier.size(sdp(52f)).background(Look.rule, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) { SF("wifi", 20f, Look.ink2) }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                T("Can't reach your account", Look.inter(32f, W.Black, -0.9f), Look.ink)
                // Falls back to a general sentence when CloudAccount.unreachable gives no reason.
                T(
                    CloudAccount.unreachable ?: "Your account didn't answer. Check the internet, then try again.",
                    Look.inter(15f), Look.ink2,
                )
            }
            // Each press launches its own coroutine in tries and passes tries on to
            // startCloudAccount.
            Row(
                Modifier.press(onClick = { tries.launch { startCloudAccount(tries) } }).height(sdp(44f))
                    .background(Look.accent, RoundedCornerShape(12.dp)).padding(horizontal = sdp(20f)),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF("arrow.clockwise", 13f, Look.onAccent)
                T("Try again", Look.inter(15f, W.Semibold), Look.onAccent)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
            // Log out is drawn as plain pressable text rather than a filled button. It runs in the
            // same file-level scope, so it finishes even if the page goes away part way through.
            T(
                "Log out", Look.inter(13f, W.Semibold), Look.ink2,
                Modifier.press(onClick = { tries.launch { logOutAndResetAfterUnreachable() } }),
            )
        }
    }
}
