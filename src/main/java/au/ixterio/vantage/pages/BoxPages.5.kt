package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxConnection
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

import kotlinx.coroutines.launch

/** Covers the screen when the licence lapsed or this device was taken off the box.
 *  Shows nothing when [b] is another business than the connected one, or in any other state. */
@Composable
fun BoxRefusedCover(b: Business?, signInAgain: () -> Unit) {
    // Read once when the cover enters composition. A later change to the connected business is not
    // picked up while the cover stays shown.
    val own = remember { BoxConnection.business()?.id }
    // Hides only when both ids are known and differ. If either id is null, the cover still shows.
    if (b != null && own != null && b.id != own) return
    val state = BoxWatch.state
    // Every other state returns before any scope or layout is created, so the cover takes no
    // space.
    if (state != BoxWatch.State.Lapsed && state != BoxWatch.State.Removed) return
    val lapsed = state == BoxWatch.State.Lapsed
    val scope = rememberCoroutineScope()
    Box(
        Modifier.fillMaxSize()
            .background(Look.paper)
            // Swallows taps so nothing underneath the cover reacts.
            .press(false, onClick = remember { {} }),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(sdp(520f))
                .bSurface(22f)
                .padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
        ) {
            Box(
                Modifier.size(sdp(52f))
                    .background(Look.rule, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) { BoxIcon(if (lapsed) "pause.fill" else "laptopcomputer.slash", 20f, Look.ink2) }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                DotWord(
                    if (lapsed) "Licence ended" else "Taken off your box",
                    if (lapsed) Look.warn else Look.bad,
                    true,
                )
                T(
                    if (lapsed) "Vantage is paused" else "This device was removed from your box",
                    Look.inter(32f, W.Black, -0.9f), Look.ink,
                )
                T(
                    if (lapsed) BoxSignIn.Failure.LicenceLapsed.message
                    else "This device was taken off your box. Connect again with your three keys.",
                    Look.inter(15f), Look.ink2,
                )
            }
            // Only a lapsed licence offers copying data and re-checking. A removed device can only
            // connect again, and both paths end in signInAgain.
            if (lapsed) {
                T(
                    "Nothing is deleted. Your box keeps everything, and you can copy it any time.",
                    Look.inter(14f), Look.ink2,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Receives the nullable business as given. With b null, the cover still shows
                    // for the connected box.
                    CopyData(b)
                    PillButton(
                        "Check again", "arrow.clockwise",
                        onClick = remember(scope) { { scope.launch { BoxWatch.poll() } } },
                    )
                }
                BHairline()
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    T(
                        "Been given a new licence key? Sign in again with your three keys.",
                        Look.inter(12.5f), Look.ink3, Modifier.weight(1f),
                    )
                    // This is the same callback as "Connect again" in the removed branch. The
                    // caller decides what signing in again means.
                    MiniPill("Sign in again", "key", onClick = signInAgain)
                }
            } else {
                PillButton("Connect again", "arrow.right", true, true, signInAgain)
            }
        }
    }
}

/** A different business's box owns this device now. */
@Composable
fun BNoMultiBusiness() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier.width(sdp(520f))
                .bSurface(r = 20.dp)
                .padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(sdp(52f))
                    .background(Look.bad.copy(alpha = 0.09f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) { BoxIcon("building.2.slash", 20f, Look.bad) }
            T("This device belongs to another business", Look.inter(28f, W.Black, -0.8f), Look.ink)
            // Shares its wording with the sign-in failure so that both screens read the same.
            T(
                BoxSignIn.Failure.WrongDevice.message, Look.inter(14.5f), Look.ink2,
                align = TextAlign.Center,
            )
            T(
                "That business's box is not changed or cancelled by this restriction.",
                Look.inter(13f), Look.ink2, align = TextAlign.Center,
            )
            T("Talk to Kestrel support for a device move.", Look.inter(12.5f), Look.ink3)
        }
    }
}
