package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.BoxFound
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import java.io.File
import kotlinx.coroutines.delay

/** The card that asks for the box address, the secret key when needed, and the licence key. */
@Composable
fun ConnectBoxCard(
    address0: String = "",
    key0: String = "",
    licence0: String = "",
    failure0: BoxSignIn.Failure? = null,
    testerRoute: (() -> Unit)? = null,
    connected: (BoxFound) -> Unit,
) {
    var address by remember { mutableStateOf(address0) }
    // The key is passed through keyCharacters both here and on every edit, so the stored key only
    // ever holds what keyCharacters keeps.
    var key by remember { mutableStateOf(BoxSignIn.keyCharacters(key0)) }
    var licence by remember { mutableStateOf(licence0) }
    var failure by remember { mutableStateOf(failure0) }
    var connecting by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(0) }
    var showKey by remember { mutableStateOf(false) }
    // The key field starts shown when the last failure asked for a key or a key was handed in. In
    // this function it is only ever switched on, never back off.
    var needsKey by remember { mutableStateOf(failure0 == BoxSignIn.Failure.NeedsKey || key0.isNotEmpty()) }
    var focus by remember { mutableStateOf<BoxSignIn.Field?>(null) }
    val keyFocus = remember { FocusRequester() }
    val licenceFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // This is recomputed on each recomposition. The key only counts once the key field is shown.
    val ready = BoxSignIn.address(address) != null &&
        BoxSignIn.licence(licence) != null &&
        (!needsKey || BoxSignIn.secretKey(key) != null)

    // "address;key file;licence file": fills the form from files and connects straight away.
    val fill = System.getenv("VANTAGE_PAIR_FILL")?.split(";")
    // The variable is read on every recomposition, but the effect keyed on Unit runs once while
    // the card stays composed. Any split other than exactly three parts is ignored.
    if (fill != null && fill.size == 3) {
        LaunchedEffect(Unit) {
            address = fill[0]
            // An empty key path leaves needsKey as it was. Reading that path fails, so the key
            // falls back to an empty string.
            if (fill[1].isNotEmpty()) needsKey = true
            key = BoxSignIn.keyCharacters(runCatching { File(fill[1]).readText().trim() }.getOrDefault(""))
            // A licence file that cannot be read gives an empty licence, which leaves ready false.
            licence = runCatching { File(fill[2]).readText().trim() }.getOrDefault("")
            delay(400L)
            go()
        }
    }

    Column(
        Modifier.width(sdp(520f)).bSurface(22f).padding(sdp(34f)),
        verticalArrangement = Arrangement.spacedBy(sdp(18f)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            T("Connect your box", Look.inter(32f, W.Black, -0.9f), Look.ink)
            T("Your box address and licence key, asked once.", para(15f), Look.ink2)
        }

        BoxField("Box address", BoxSignIn.Field.Address, focus, failure) {
            Box(contentAlignment = Alignment.CenterStart) {
                if (address.isEmpty()) {
                    T("yourbusiness-box.tailnet.example", Look.inter(15f), Look.ink3)
                }
                BasicTextField(
                    address,
                    {
                        address = it
                        // While a connect is running, typing does not wipe the failure, so a
                        // result that arrives mid-connect stays visible.
                        if (failure != null && !connecting) failure = null
                    },
                    Modifier.fillMaxWidth()
                        .onFocusChanged { if (it.isFocused) focus = BoxSignIn.Field.Address }
                        .onPreviewKeyEvent { e ->
                            // Tab or Enter moves on to the next field that is shown.
                            if (e.type == KeyEventType.KeyDown && (e.key == Key.Tab || e.key == Key.Enter)) {
                                (if (needsKey) keyFocus else licenceFocus).requestFocus()
                                // Consuming the event stops the default Tab traversal and keeps
                                // Enter from reaching the single-line field.
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = Look.inter(15f, color = Look.ink),
                    singleLine = true,
                    cursorBrush = SolidColor(Look.ink),
                )
            }
        }

        if (needsKey) {
            BoxField("Secret key", BoxSignIn.Field.Key, focus, failure) {
                BasicTextField(
                    key,
                    {
                        key = BoxSignIn.keyCharacters(it)
                        if (failure != null && !connecting) failure = null
                    },
                    Modifier.fillMaxWidth()
                        .focusRequester(keyFocus)
                        .onFocusChanged { if (it.isFocused) focus = BoxSignIn.Field.Key }
                        .onPreviewKeyEvent { e ->
                            if (e.type == KeyEventType.KeyDown && (e.key == Key.Tab || e.key == Key.Enter)) {
                                // The licence field is always composed, so licenceFocus is always
                                // attached here.
                                licenceFocus.requestFocus()
                                true
                            } else {
                                false
                            }
                        },
                    textStyle = Look.inter(15f, color = Look.ink),
                    singleLine = true,
                    visualTransformation = if (showKey) VisualTransformation.None else PasswordVisualTransformation(),
                    cursorBrush = SolidColor(Look.ink),
                )
            }
        }

        BoxField("Licence key", BoxSignIn.Field.Licence, focus, failure) {
            BasicTextField(
                licence,
                {
                    licence = it
                    if (failure != null && !connecting) failure = null
                },
                Modifier.fillMaxWidth()
                    .focusRequester(licenceFocus)
                    .onFocusChanged { if (it.isFocused) focus = BoxSignIn.Field.Licence }
                    .onPreviewKeyEvent { e ->
                        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
                            go()
                            true
                        } else {
                            false
                        }
                    },
                textStyle = Look.inter(15f, color = Look.ink),
                singleLine = true,
                cursorBrush = SolidColor(Look.ink),
            )
        }

        // A failure that belongs to no field is shown under the fields.
        failure?.takeIf { it.field == BoxSignIn.Field.None }?.let {
            Problem(it.message)
        }

        Row(
            Modifier
                .press(ready && !connecting) { go() }
                .height(sdp(44f))
                .background(if (ready) Look.accent else Look.rule, RoundedCornerShape(12.dp))
                .padding(horizontal = sdp(20f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (connecting) {
                // The spinner replaces the arrow only while connecting, and it keeps the same
                // ready-based colour.
                Spinner(if (ready) Look.onAccent else Look.ink3)
            } else {
                SF("arrow.right", 13f, if (ready) Look.onAccent else Look.ink3)
            }
            T(
                if (connecting) "Connecting" else "Connect",
                Look.inter(15f, W.Semibold),
                if (ready) Look.onAccent else Look.ink3,
            )
        }

        if (connecting) {
            // Progress steps exist only during a connect, and the step value is shown against the
            // typed address.
            ConnectSteps(step, address)
        }

        // The tester link is drawn only when a route is supplied.
        testerRoute?.let { route ->
            Row(
                Modifier.press(action = route),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BoxIcon("key.fill", 13f, Look.ink2)
                T("Testing Vantage? Use an access key instead", Look.inter(13f, W.Semibold), Look.ink2)
            }
        }
    }
}
