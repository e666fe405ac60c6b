/*
 * Builds the card that asks for a box address, an optional secret key and a licence key, plus the
 * icon, text style and progress helpers it draws with. ConnectBoxCard keeps every input and the
 * connect progress in remembered MutableState holders. Delegated vars read and write those holders
 * for the UI, and the holders themselves are handed to connectBoxCardGo together with the
 * connected callback. BoxSignIn validators decide whether Connect is enabled. A failure's field
 * decides which BoxField gets the red border and message, and step picks the row that ConnectSteps
 * shows as active. BoxIcon and SetupToolMark turn symbol or tool names into Material icons,
 * bundled logos or coloured tiles.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DesktopAccessDisabled
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.SF
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import au.ixterio.vantage.net.BoxFound
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import java.io.File
import kotlinx.coroutines.delay
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import au.ixterio.vantage.ui.Eyebrow
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Shared by monoStyle, so every monospaced text here uses the platform's default monospace family.
 */
private val mono = FontFamily.Monospace

/**
 * The order matters: ConnectSteps compares each index with the card's step value. Entries below
 * step show as done, and the entry equal to step shows as active. Only the first label has the
 * trimmed address appended.
 */
internal val CONNECT_STEPS =
    listOf(
        "Finding your box",
        "Checking your licence with Northgate",
        "Making a private link between this computer and your box",
        "Reading what your box runs",
    )

/** Maps some SF symbol names to Material vector icons; every other name
 *  renders through [SF]. */
@Composable
fun BoxIcon(
    name: String,
    size: Float,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Names must match exactly, including any ".fill" suffix. A name that is not listed falls
    // through to null and is handed to the other branch below.
    val vector = when (name) {
        "person.badge.shield.checkmark.fill" -> Icons.Filled.VerifiedUser
        "lock.shield.fill" -> Icons.Filled.Shield
        "sparkles" -> Icons.Filled.AutoAwesome
        "person.3.fill" -> Icons.Filled.Groups
        "shippingbox.fill" -> Icons.Filled.Inventory2
        "folder.fill" -> Icons.Filled.Folder
        "envelope.badge.fill" -> Icons.Filled.MarkEmailUnread
        "laptopcomputer.slash" -> Icons.Filled.DesktopAccessDisabled
        "checkmark.seal.fill" -> Icons.Filled.Verified
        "play.rectangle.fill" -> Icons.Filled.SmartDisplay
        "exclamationmark.triangle.fill" -> Icons.Filled.Warning
        "square.and.arrow.down" -> Icons.Filled.Download
        "megaphone.fill" -> Icons.Filled.Campaign
        "checkmark.circle.fill" -> Icons.Filled.CheckCircle
        "chart.bar.fill" -> Icons.Filled.BarChart
        "key.fill" -> Icons.Filled.Key
        "envelope.fill" -> Icons.Filled.Email
        "bubble.left.and.bubble.right.fill" -> Icons.Filled.Forum
        "creditcard.fill" -> Icons.Filled.CreditCard
        "link" -> Icons.Filled.Link
        "chevron.up" -> Icons.Filled.KeyboardArrowUp
        "exclamationmark.circle.fill" -> Icons.Filled.Error
        "icloud.fill" -> Icons.Filled.Cloud
        "exclamationmark.shield.fill" -> Icons.Filled.GppMaybe
        "printer" -> Icons.Filled.Print
        "calendar" -> Icons.Filled.CalendarMonth
        "pause.fill" -> Icons.Filled.Pause
        else -> null
    }
    if (vector != null) {
        // Material icons are drawn at 1.25 times the requested size in dp. For example, size 12.5
        // gives a 15.625 dp icon. SetupToolMark divides by 1.25 before calling, so its tiles get
        // an icon of exactly the fraction it wants.
        Icon(
            vector,
            contentDescription = null,
            modifier = modifier.size((size * 1.25f).dp),
            tint = color,
        )
    } else {
        // Unmapped names go to SF without their ".fill" suffix.
        SF(name.removeSuffix(".fill"), size, color, modifier)
    }
}

/**
 * Line height is size × s × 1.21 + extra, in sp. For example, with s of 1, size 15 and the default
 * extra of 2, the line height is 18.15 + 2 = 20.15 sp.
 */
fun para(
    size: Float,
    w: W = W.Regular,
    extra: Float = 2f,
) = Look.inter(size, w).copy(lineHeight = (size * s * 1.21f + extra).sp)

/**
 * The font size is scaled by s in the same way as para. The weight is fixed at Medium, and the
 * colour is baked into the style.
 */
internal fun monoStyle(
    size: Float,
    color: Color,
) = TextStyle(color = color, fontSize = (size * s).sp, fontWeight = FontWeight.Medium, fontFamily = mono)

@Composable
fun Spinner(
    color: Color = Look.ink3,
    size: Float = 14f,
    tint: Color = color,
) {
    // Only tint reaches the indicator. Tint defaults to color, so a caller that passes just the
    // first argument still sets the colour. The transparent track leaves only the moving arc
    // visible.
    CircularProgressIndicator(
        modifier = Modifier.size(sdp(size)),
        color = tint,
        strokeWidth = 1.8.dp,
        trackColor = Color.Transparent,
    )
}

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
    // Each input keeps both the MutableState holder and a delegated var over it. The holders go to
    // connectBoxCardGo, and the vars drive the UI, so both sides see the same value. Because
    // remember has no keys, the initial parameters are read only when the card first enters
    // composition.
    val addressState = remember { mutableStateOf(address0) }; var address by addressState
    // The key is passed through keyCharacters both here and on every edit, so the field only ever
    // holds what that filter returns.
    val keyState = remember { mutableStateOf(BoxSignIn.keyCharacters(key0)) }; var key by keyState
    val licenceState = remember { mutableStateOf(licence0) }; var licence by licenceState
    val failureState = remember { mutableStateOf(failure0) }; var failure by failureState
    val connectingState = remember { mutableStateOf(false) }; var connecting by connectingState
    // Index into CONNECT_STEPS for the progress list. It starts at 0 and is shown only while
    // connecting is true.
    val stepState = remember { mutableStateOf(0) }; var step by stepState
    // While this is false, the secret key is masked by PasswordVisualTransformation.
    var showKey by remember { mutableStateOf(false) }
    // The key field starts visible when an earlier failure was NeedsKey or a key was supplied up
    // front. Otherwise it stays hidden until needsKey is set.
    val needsKeyState = remember { mutableStateOf(failure0 == BoxSignIn.Failure.NeedsKey || key0.isNotEmpty()) }; var needsKey by needsKeyState
    // Holds the field that last gained focus, which BoxField uses for its border colour. It is
    // null until any field is focused.
    var focus by remember { mutableStateOf<BoxSignIn.Field?>(null) }
    // These let Tab and Enter move focus between fields. keyFocus is only attached while the key
    // field is composed.
    val keyFocus = remember { FocusRequester() }
    val licenceFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Pairs with what the card holds; the body is connectBoxCardGo.
    fun go() = connectBoxCardGo(scope, addressState, needsKeyState, keyState, licenceState, connectingState, failureState, stepState, connected, keyFocus)

    // Connect is enabled only when the address and licence both validate to non-null. The key must
    // also validate, but only while needsKey is true. For example, a valid address and licence
    // with needsKey false and an empty key is ready.
    val ready = BoxSignIn.address(address) != null &&
        BoxSignIn.licence(licence) != null &&
        (!needsKey || BoxSignIn.secretKey(key) != null)

    // "address;key file;licence file": fills the form from files and connects straight away.
    val fill = System.getenv("VANTAGE_PAIR_FILL")?.split(";")
    // The variable is used only when it splits into exactly three parts. Any other shape leaves
    // the card as a normal empty form.
    if (fill != null && fill.size == 3) {
        // The Unit key makes this run once each time the card enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            address = fill[0]
            // An empty key path leaves needsKey unchanged, so a card that already shows the key
            // field keeps it.
            if (fill[1].isNotEmpty()) needsKey = true
            // A file that is missing or unreadable becomes an empty string through runCatching
            // instead of throwing. That string still passes through keyCharacters.
            key = BoxSignIn.keyCharacters(runCatching { File(fill[1]).readText().trim() }.getOrDefault(""))
            licence = runCatching { File(fill[2]).readText().trim() }.getOrDefault("")
            // The 400 ms pause comes after the state writes. The key field, shown once needsKey
            // turns true, can therefore be composed with keyFocus attached before go() receives
            // it.
            delay(400L)
            go()
        }
    }

    // The fixed 520-wide column holds the title, the fields, any card-level problem, the button,
    // the steps and the tester link, in that order.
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
                // The placeholder sits under the text field in the same Box and is drawn only
                // while the address is empty.
                if (address.isEmpty()) {
                    T("yourbusiness-box.tailnet.example", Look.inter(15f), Look.ink3)
                }
                BasicTextField(
                    address,
                    {
                        address = it
                        // Editing clears a shown failure so the red border goes away. While a
                        // connect is running, the failure is left untouched.
                        if (failure != null && !connecting) failure = null
                    },
                    Modifier.fillMaxWidth()
                        .onFocusChanged { if (it.isFocused) focus = BoxSignIn.Field.Address }
                        .onPreviewKeyEvent { e ->
                            // Tab or Enter moves on to the next field that is shown.
                            if (e.type == KeyEventType.KeyDown && (e.key == Key.Tab || e.key == Key.Enter)) {
                                (if (needsKey) keyFocus else licenceFocus).requestFocus()
                                // Returning true consumes the key, so the text field never handles
                                // Tab or Enter itself. Focus goes only where this handler sends
                                // it.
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

        // The key field exists only while needsKey is true. The address handler above checks the
        // same flag, so it never requests the detached keyFocus.
        if (needsKey) {
            BoxField("Secret key", BoxSignIn.Field.Key, focus, failure) {
                BasicTextField(
                    key,
                    {
                        // Edits are filtered before they are stored, so characters rejected by
                        // keyCharacters never appear in the field.
                        key = BoxSignIn.keyCharacters(it)
                        if (failure != null && !connecting) failure = null
                    },
                    Modifier.fillMaxWidth()
                        .focusRequester(keyFocus)
                        .onFocusChanged { if (it.isFocused) focus = BoxSignIn.Field.Key }
                        .onPreviewKeyEvent { e ->
                            if (e.type == KeyEventType.KeyDown && (e.key == Key.Tab || e.key == Key.Enter)) {
                                // Tab or Enter from the key always goes to the licence field,
                                // which is the last field.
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

        // This is the last field, so Enter here submits instead of moving focus.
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
                            // Only Enter is consumed here. Tab returns false and is left to the
                            // default handling.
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
            // Failures tied to Address, Key or Licence are shown by their own BoxField instead, so
            // each message appears exactly once.
            Problem(it.message)
        }

        // press is enabled only when ready and not connecting. The background tracks ready alone,
        // so the button keeps its accent colour while a connect runs.
        Row(
            Modifier
                .press(ready && !connecting) { go() }
                .height(sdp(44f))
                .background(if (ready) Look.accent else Look.rule, RoundedCornerShape(12.dp))
                .padding(horizontal = sdp(20f)),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While connecting, the spinner replaces the arrow and the label changes to
            // "Connecting". Both use the same ready-based colour.
            if (connecting) {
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
            // The list is composed only during a connect, so step changes made elsewhere show up
            // only while connecting is true.
            ConnectSteps(step, address)
        }

        // The link appears only when a testerRoute callback is supplied. Pressing it calls that
        // callback directly.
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

// Labelled field box; the border shows a failure on this field, else focus.
// The failure message is shown below the box when it belongs to this field.
@Composable
private fun BoxField(
    label: String,
    which: BoxSignIn.Field,
    focus: BoxSignIn.Field?,
    failure: BoxSignIn.Failure?,
    content: @Composable () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6.0f))) {
        Eyebrow(label)
        // A null failure gives a null field, which never equals a real Field, so no border turns
        // red.
        val breached = failure?.field == which
        // A failure on this field outranks focus. For example, a focused field with a failure
        // still shows the bad colour.
        val edge = when {
            breached -> Look.bad
            focus == which -> Look.ink2
            else -> Look.rule2
        }
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(46.0f))
                .background(Look.paper, RoundedCornerShape(12.dp))
                .border(1.dp, edge, RoundedCornerShape(12.dp))
                .padding(horizontal = sdp(14.0f)),
            contentAlignment = Alignment.CenterStart
        ) {
            content()
        }
        // The message under the box appears only for this field. Failures with Field.None are left
        // to the card.
        failure?.takeIf { it.field == which }?.let { hit ->
            Problem(hit.message)
        }
    }
}

// Draws a tool's logo image when one is bundled, or otherwise a coloured icon on a tile.
@Composable
fun SetupToolMark(kind: String, size: Float) {
    val sp = sdp(size)
    // Corners are rounded at 28% of the side. For example, a 40-unit mark gets 11.2-unit corners.
    val shape = RoundedCornerShape(sp * 0.28f)

    // Bundled logo for this tool, decoded from the class path; null when none is bundled.
    val img = remember(kind) {
        // Keyed on kind, so each logo is read and decoded once per kind, not on every
        // recomposition. A missing resource returns null, and use closes the stream after reading.
        SetupToolMarkCache::class.java.classLoader.getResourceAsStream("img/tools/$kind.png")
            ?.use { org.jetbrains.skia.Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
    }
    if (img != null) {
        // Logos listed here get a white plate with a thin border and a margin;
        // the rest are drawn as-is on a transparent tile.
        val plated = kind in setOf(
            "shopify", "klaviyo", "woocommerce", "lightspeed", "wix", "squarespace",
            "paypal", "afterpay", "whatsapp", "googledrive", "analytics", "openclaw", "gmail",
        )
        // Plated logos get an 18% inner margin. For example, a 40-unit mark leaves a 25.6-unit
        // area for the logo, with 7.2 units on each side.
        Box(
            Modifier.size(sp).clip(shape).background(if (plated) Color.White else Color.Transparent)
                .then(if (plated) Modifier.border(1.dp, Color.Black.copy(alpha = 0.08f), shape) else Modifier)
                .padding(if (plated) sp * 0.18f else 0.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Fit scales the logo to the padded area while keeping its aspect ratio.
            Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // Returning here skips the fallback tile. A kind that appears in both lists uses the tile
        // only when no logo is bundled.
        return
    }

    // No bundled logo: a symbol on a coloured tile.
    val (symbol, tint) = when (kind) {
        "clicksend" -> "megaphone.fill" to Color(0.11f, 0.49f, 0.84f)
        "analytics" -> "chart.bar.fill" to Color(0.89f, 0.45f, 0.00f)
        "icloud" -> "icloud.fill" to Color(0.25f, 0.55f, 0.95f)
        "outlook" -> "envelope.badge.fill" to Color(0.00f, 0.47f, 0.83f)
        "mailchimp" -> "envelope.fill" to Color(0.13f, 0.13f, 0.13f)
        "gmail" -> "envelope.fill" to Color(0.86f, 0.27f, 0.22f)
        else -> "link" to Look.accent2
    }
    // Any kind not named in the fallback list gets the "link" symbol on accent2.
    Box(Modifier.size(sp).background(tint, shape), contentAlignment = Alignment.Center) {
        // Dividing by 1.25 cancels BoxIcon's 1.25 scale for mapped symbols. For example, size 40
        // gives 13.44, which is drawn at 16.8, or 42% of the tile.
        BoxIcon(symbol, size * 0.42f / 1.25f, Color.White)
    }
}

// ── Licence field ─────────────────────────────────────────────────────────────

// The licence input: a placeholder while it is empty, and the text field itself.
@Composable
private fun ConnectBoxLicenceField(
    licenceFocus: FocusRequester,
    scope: CoroutineScope,
    connected: (BoxFound) -> Unit,
    focus: MutableState<BoxSignIn.Field>, address: MutableState<String>,
    licence: MutableState<String>, needsKey: MutableState<Boolean>,
    key: MutableState<String>, connecting: MutableState<Boolean>,
    failure: MutableState<BoxSignIn.Failure?>, step: MutableState<Int>,
    keyFocus: FocusRequester,
) {
    // Works on the raw MutableState holders instead of delegated vars, so writes here land in the
    // same state the caller owns. The key handler is rebuilt only when scope or connected change.
    // The holders it captures are read through .value, so text edits reach it without a rebuild.
    Box(contentAlignment = Alignment.CenterStart) {
        if (licence.value.isEmpty()) {
            // The monospaced placeholder uses the same style as the input, so typed text lines up
            // with the example shape.
            T("DSL-ABCD-2345-6789-WXYZ", monoStyle(15f, Look.ink3), Look.ink3)
        }
        BasicTextField(
            value = licence.value,
            onValueChange = {
                licence.value = it
                // Editing clears an earlier failure, unless a connect is still running.
                if (failure.value != null && !connecting.value) {
                    failure.value = null
                }
            },
            singleLine = true,
            textStyle = monoStyle(15f, Look.ink),
            cursorBrush = SolidColor(Look.ink),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(licenceFocus)
                .onFocusChanged { if (it.isFocused) focus.value = BoxSignIn.Field.Licence }
                .onPreviewKeyEvent(remember(scope, connected) { ConnectBoxSubmitKeyHandler(scope, address, needsKey, key, licence, connecting, failure, step, connected, keyFocus) })
        )
    }
}

/**
 * Top alignment keeps the icon beside the first line when a long message wraps. The 1 dp top
 * padding lines the icon up with that first line.
 */
@Composable
fun Problem(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top) {
        BoxIcon("exclamationmark.circle.fill", 12.5f, Look.bad, Modifier.padding(top = 1.dp))
        T(text, Look.inter(12.5f, W.Medium), Look.bad)
    }
}

//  Connect step indicator — the vertical list of done check / active spinner
//  / pending ring steps, with the first step carrying the target address.

@Composable
fun ConnectSteps(step: Int, address: String) {
    // The whole list is driven by step alone. Each row works out its state by comparing its index
    // with step, so no per-row state is kept.
    Column(
        modifier = Modifier.padding(top = 2.dp),
        verticalArrangement = Arrangement.spacedBy(sdp(7f)),
    ) {
        CONNECT_STEPS.forEachIndexed { n, label ->
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // done (✓) / active (spinner) / pending (ring)
                Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                    // For example, with step 2, rows 0 and 1 show checks, row 2 a spinner and row
                    // 3 a ring. A step of 4 or more marks every row done.
                    when {
                        n < step -> BoxIcon("checkmark.circle.fill", 11f, Look.good)
                        n == step -> Spinner(Look.ink3, 11f)
                        else -> Box(
                            modifier = Modifier.size(11.dp).border(1.5f.dp, Look.rule2, CircleShape),
                        )
                    }
                }
                // Only the first row names the target. For example, "Finding your box at" is
                // followed by the address with surrounding spaces trimmed.
                val text = if (n == 0) "$label at ${address.trim()}" else label
                // Rows up to step use ink and the rest ink3. Alpha is full up to step + 1 and 0.55
                // beyond. For example, with step 0, rows 2 and 3 are dimmed, while row 1 is grey
                // but fully opaque.
                val color = if (n <= step) Look.ink else Look.ink3
                T(
                    text,
                    Look.inter(
                        13f,
                        if (n == step) W.Semibold else W.Regular,
                    ),
                    color = color.copy(alpha = if (n <= step + 1) 1f else 0.55f),
                )
            }
        }
    }
}
