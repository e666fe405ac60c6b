/*
 * Builds a cloud business's home page from two sources: the same CloudCalls store the Calls page
 * uses, run for as long as this page is shown, and a one-time fetch of the devices waiting to sign
 * in to the account. The store's live and ended calls drive a status line and a short list whose
 * rows all lead to Calls. The waiting list and a note are plain state that approveCloudSignIn and
 * denyCloudSignIn are handed to update, each launched on the page's coroutine scope.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.CloudCalls
import au.ixterio.vantage.net.CloudWaiting
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.agoText
import au.ixterio.vantage.shell.bDateLine
import au.ixterio.vantage.shell.firstName
import au.ixterio.vantage.shell.greeting
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch

/**
 * A cloud business's home: the greeting, its calls at a glance (on now, not handled yet, the
 * latest few, each opening Calls), and the other devices waiting to sign in to the account, each
 * let in with its number or turned away.
 */
@Composable
fun CloudHomePage(b: Business) {
    // Keyed to b.id as on the Calls page, so each business gets its own store and run.
    val store = remember(b.id) { CloudCalls.of(b) }
    LaunchedEffect(store) { store.run() }
    val scope = rememberCoroutineScope()
    // Remembered without a key, so these outlive a change of business; the list is fetched once,
    // when the page first enters composition.
    val waiting = remember { mutableStateOf<List<CloudWaiting>>(emptyList()) }
    val note = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { waiting.value = CloudAccount.waitingSignIns() }

    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = (1100f * s).dp).fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(14f)),
        ) {
            T(bDateLine(), Look.inter(14f, W.Medium), Look.ink3)
            T(
                if (firstName.isEmpty()) "${greeting()}." else "${greeting()}, $firstName.",
                Look.inter(44f, W.Black, -1.2f), Look.ink, maxLines = 1,
            )
            val live = store.live
            val open = store.ended.filter { !it.handled }
            T(
                store.problem ?: when {
                    live.isNotEmpty() -> "${b.name} has ${live.size} call${if (live.size == 1) "" else "s"} on now."
                    open.isNotEmpty() -> "${open.size} call${if (open.size == 1) "" else "s"} still to handle."
                    store.loaded -> "Every call is handled."
                    else -> "Looking for calls."
                },
                Look.inter(20f, W.Medium), Look.ink2,
            )
            // The latest calls; any of them opens Calls.
            val latest = (live + store.ended).take(4)
            // Live calls come first, so up to four rows show what is on now before any ended ones.
            if (latest.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth().bSurface(16f).padding(sdp(10f)),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    for (c in latest) {
                        Row(
                            Modifier.fillMaxWidth().press(onClick = { Nav.go(PanelSection.Calls) })
                                .padding(horizontal = sdp(12f), vertical = sdp(10f)),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SF(if (c.live) "phone.fill" else "phone", 12f, if (c.live) Look.live else Look.ink3)
                            T(store.who(c), Look.inter(14f, W.Semibold), Look.ink)
                            T(c.title ?: "", Look.inter(13.5f), Look.ink3, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            T(if (c.live) "Now" else agoText(c.at.toDouble()), Look.inter(12f), Look.ink3)
                        }
                    }
                }
            }
            // Devices waiting to sign in to the account.
            if (waiting.value.isNotEmpty() || note.value != null) {
                // The heading stays while a note is set, even with no device left waiting.
                T("Waiting to sign in", Look.inter(17f, W.Bold), Look.ink, Modifier.padding(top = sdp(10f)))
                note.value?.let { T(it, Look.inter(13f, W.Medium), Look.ink2) }
                for (w in waiting.value) {
                    Row(
                        Modifier.fillMaxWidth().bSurface(14f).padding(sdp(14f)),
                        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            T(w.name ?: "A new device", Look.inter(14f, W.Semibold), Look.ink)
                            T("Pick the number it shows to let it in.", Look.inter(12.5f), Look.ink3)
                        }
                        // Each offered number is its own button, and the chosen one goes to
                        // approveCloudSignIn together with the note and list states it can update.
                        for (n in w.choices) {
                            T(
                                n, Look.inter(16f, W.Black), Look.ink,
                                Modifier.background(Look.paper, RoundedCornerShape(10.dp))
                                    .press(onClick = { scope.launch { approveCloudSignIn(w, n, note, waiting) } })
                                    .padding(horizontal = sdp(14f), vertical = sdp(8f)),
                            )
                        }
                        // Turning away hands the same states to denyCloudSignIn.
                        T(
                            "Turn away", Look.inter(13f, W.Semibold), Look.bad,
                            Modifier.press(onClick = { scope.launch { denyCloudSignIn(w, note, waiting) } }),
                        )
                    }
                }
            }
        }
    }
}
