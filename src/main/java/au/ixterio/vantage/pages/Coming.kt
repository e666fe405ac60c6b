/*
 * Shows two full-screen pages. ComingPage stands in for panels that only run in Vantage on the Mac
 * and links back to the panel the user came from through Nav. AccessKeyScreen keeps an address, a
 * key, the last Failure and a connecting flag in remembered state. Its Connect button, or Enter in
 * the key field, runs AgentsApi.connect in the screen's coroutine scope and then either calls done
 * or shows the failure. accessKeyScreenGo runs the same connect step over MutableState holders
 * passed in by the caller.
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Failure
import au.ixterio.vantage.net.dashboardUrl
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.Theme
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Panels that stay on the Mac for now, with a link back to the previous panel. */
@Composable
fun ComingPage(b: Business, section: PanelSection) {
    // The page scrolls vertically and centres a column whose width is capped at 1480 × s dp, so
    // wide windows keep readable lines.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth()
            .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp)) {
            // When Nav has no previous section, for example on a first launch straight into this
            // panel, the back link leads to Home instead.
            val from = Nav.previous ?: PanelSection.Home
            // The whole row is the tap target; its label is the previous section's title for this
            // business, so the link reads as where it goes.
            Row(Modifier.press(onClick = { Nav.go(from) }).padding(bottom = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                SF("chevron.left", 13.5f * s, Look.ink3)
                T(from.titleFor(b), Look.inter(13.5f, W.Medium), Look.ink3)
            }
            PageHeader(b.name, section.titleFor(b))
            // Only the Boxes section gets its own explanation; every other section gets the
            // generic "coming to Windows next" sentence built from its title.
            PageSentence(
                if (section == PanelSection.Boxes)
                    "Client boxes stays on your Mac for now. It needs Brightmoor's licence key, which only your Mac holds, and it carries the emergency stop for every box."
                else
                    "${section.titleFor(b)} is coming to Windows next. Until then it works as usual in Vantage on your Mac.",
                modifier = Modifier.padding(top = sdp(10f)))
        }
    }
}

/** Connecting with an access key: the address is pre-filled, the key is the one
 *  Vantage uses on the Mac. `back` is shown as a link when given. */
@Composable
fun AccessKeyScreen(back: (() -> Unit)? = null, done: () -> Unit) {
    // Sets the shared Look to the House theme before any Look colour below is read.
    Look.setTheme(Theme.House)
    // The address starts from the IXTERIO_CONNECT_ADDRESS environment variable when it is set,
    // otherwise from a fixed host and port.
    var address by remember { mutableStateOf(System.getenv("IXTERIO_CONNECT_ADDRESS") ?: "box.example:10000") }
    var key by remember { mutableStateOf("") }
    var failure by remember { mutableStateOf<Failure?>(null) }
    var connecting by remember { mutableStateOf(false) }
    // Connect is allowed only when dashboardUrl can build a URL from the address and the trimmed
    // key has at least 16 characters. A key of 16 letters with surrounding spaces counts as 16,
    // while 15 letters leaves the button grey and makes Enter do nothing.
    val ready = dashboardUrl(address) != null && key.trim().length >= 16
    val scope = rememberCoroutineScope()
    // The guard on connecting means a second press or Enter during an attempt starts no second
    // request.
    fun go() {
        val url = dashboardUrl(address) ?: return
        if (ready && !connecting) {
            // Clearing the failure removes the red border and the message while the new attempt
            // runs.
            connecting = true; failure = null
            scope.launch {
                val f = AgentsApi.connect(url, key.trim())
                // connecting is reset before either outcome, so the user can retry after a
                // failure.
                connecting = false
                if (f == null) done() else failure = f
            }
        }
    }
    Box(Modifier.fillMaxSize().background(Look.paper), Alignment.Center) {
        Column(Modifier.width(sdp(520f)).bSurface(22.0f).padding(sdp(34f)),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)), horizontalAlignment = Alignment.Start) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
                T("Connect with an access key", Look.inter(32f, W.Black, -0.9f), Look.ink)
                T("Brightmoor's own box. The address is filled in; the access key is the one Vantage uses on your Mac.",
                    Look.inter(15f), Look.ink2)
            }
            // Only an Unreachable failure marks the address box red; a Refused failure marks the
            // key box instead.
            Field("Dashboard address", failure is Failure.Unreachable) {
                BasicTextField(address, { address = it }, Modifier.fillMaxWidth(),
                    textStyle = Look.inter(15f, color = Look.ink), singleLine = true,
                    cursorBrush = SolidColor(Look.accent2))
            }
            Field("Access key", failure is Failure.Refused) {
                Box {
                    // The placeholder sits under the text field in the same Box and shows only
                    // while the key is empty.
                    if (key.isEmpty()) T("The key from your one-time link", Look.inter(15f), Look.ink3, Modifier.fillMaxWidth())
                    // Enter in the key field connects
                    val kb = remember(ready, scope, done) {
                        { event: KeyEvent ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) { go(); true } else false
                        }
                    }
                    BasicTextField(key, { key = it }, Modifier.fillMaxWidth().onPreviewKeyEvent(kb),
                        textStyle = Look.inter(15f, color = Look.ink).copy(textAlign = TextAlign.Start),
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        cursorBrush = SolidColor(Look.accent2))
                }
            }
            // The failure's own words are reworded for this screen; text that lacks either phrase
            // is shown unchanged.
            failure?.let { f ->
                T(
                    f.words.replace("secret key", "access key")
                        .replace(" Check them against your key sheet, or call Brightmoor.", " Check the key and try again."),
                    Look.inter(13f, W.Medium), Look.bad)
            }
            // press receives ready && !connecting, while the colour depends on ready alone. During
            // an attempt the button therefore stays accent-coloured but reads "Connecting".
            Row(Modifier.press(ready && !connecting, onClick = { go() }).height(sdp(44f))
                .background(if (ready) Look.accent else Look.rule, RoundedCornerShape(12.dp)).padding(horizontal = sdp(20f)),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                SF("arrow.right", 13f, if (ready) Look.onAccent else Look.ink3)
                T(if (connecting) "Connecting" else "Connect", Look.inter(15f, W.Semibold),
                    if (ready) Look.onAccent else Look.ink3)
            }
            // The divider and back link appear only when a back callback was given.
            back?.let {
                Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
                Row(Modifier.press(onClick = it), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    SF("chevron.left", 11f, Look.ink2)
                    T("Back to the three keys", Look.inter(13f, W.Semibold), Look.ink2)
                }
            }
        }
    }
}

/**
 * Draws a labelled input box with a rounded border that turns to Look.bad when bad is true; the
 * caller's field content is aligned to the start of the box.
 */
@Composable
private fun Field(label: String, bad: Boolean, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Eyebrow(label)
        Box(Modifier.fillMaxWidth().heightIn(min = sdp(46f))
            .background(Look.paper, RoundedCornerShape(12.dp))
            .border(1.dp, if (bad) Look.bad else Look.rule2, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp), Alignment.CenterStart) { content() }
    }
}

/** The access-key screen's Connect, over the screen's states: checks the address and the key with
 *  the hub, then [done] once it took them, or the failure to show. One connect runs at a time. */
internal fun accessKeyScreenGo(
    ready: Boolean,
    scope: CoroutineScope,
    address: MutableState<String>,
    connecting: MutableState<Boolean>,
    failure: MutableState<Failure?>,
    done: () -> Unit,
    key: MutableState<String>,
) {
    // An address that dashboardUrl cannot turn into a URL ends the call silently, before ready is
    // even checked.
    val url = dashboardUrl(address.value) ?: return
    // Reading connecting.value here rather than a captured copy keeps a second call from starting
    // a parallel connect.
    if (!ready || connecting.value) return
    connecting.value = true; failure.value = null
    scope.launch {
        // The key is read from its holder when the coroutine runs and trimmed, matching the
        // trimmed length used to compute ready.
        val f = AgentsApi.connect(url, key.value.trim())
        // Resetting the flag before done or the failure lets the caller retry after an error.
        connecting.value = false
        if (f == null) done() else failure.value = f
    }
}
