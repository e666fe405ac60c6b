package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.ui.press
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.ui.s
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.rememberUpdatedState
import au.ixterio.vantage.theme.AppSettings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The login prompt as a dimmed overlay over the current page. The press box keeps taps from
 *  reaching the app behind it. */
@Composable
fun LogInOver() {
    // When no prompt is asked for, nothing is composed and taps reach the page.
    if (!LogInAsk.showing) return
    // Once signed in, and no longer choosing a password, the prompt is done.
    val signedIn = DigiAccount.session != null && !DigiAccount.choosingPassword
    // Keyed on signedIn, so done() runs once each time it turns true, not on every recomposition.
    LaunchedEffect(signedIn) { if (signedIn) LogInAsk.done() }
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.34f))
            .press {}
            .onPreviewKeyEvent { false },
        contentAlignment = Alignment.Center,
    ) {
        // Closing drops the prompt without waiting for sign-in.
        LoginPage(close = { LogInAsk.close() })
    }
}

/** The login page.
 *  - with [close]: just the card, with a round close button in the top end corner.
 *  - without: the card centered on a full page, with the "Powered by" footer. */
@Composable
fun LoginPage(close: (() -> Unit)? = null) {
    // Environment hooks preset the form (code step, busy state)
    val codeStep = remember { System.getenv("VANTAGE_LOGIN_STEP") == "code" }
    // Both hooks are read once per composition through remember, so changing them later has no
    // effect.
    val busyHook = remember { System.getenv("VANTAGE_LOGIN_BUSY") == "1" }
    val mode = remember { mutableStateOf(if (codeStep) Mode.EnterCode else Mode.LogIn) }

    val codeKind = remember { mutableStateOf("email") }
    val problem = remember { mutableStateOf<String?>(null) }
    val resendNote = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(busyHook) }
    val email = remember { mutableStateOf(if (codeStep) "your email" else if (busyHook) "you@yourbusiness.com.au" else "") }
    val password = remember { mutableStateOf(if (busyHook) "for-the-picture" else "") }
    val code = remember { mutableStateOf(if (codeStep) "972" else "") }
    val scope = rememberCoroutineScope()
    val emailFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val codeFocus = remember { FocusRequester() }

    // Checks and the EnterCode message use this form, while the field keeps exactly what was
    // typed.
    val normalizedEmail = email.value.trim().lowercase()

    val emailOk = normalizedEmail.contains("@") && normalizedEmail.contains(".") && normalizedEmail.length >= 5
    val ready = when (mode.value) {
        Mode.LogIn -> emailOk && password.value.isNotEmpty()
        Mode.SignUp -> emailOk && password.value.length >= 8
        // No email check here, since this step only sets the password.
        Mode.NewPassword -> password.value.length >= 8
        Mode.Code, Mode.Forgot -> emailOk
        // The code must be exactly 6 characters; the preset "972" has 3, so Continue stays off
        // until more is typed.
        Mode.EnterCode -> code.value.length == 6
    }
    val title = when (mode.value) {
        Mode.LogIn -> if (close == null) "Log in to Vantage" else "Log in"
        Mode.SignUp -> "Make your account"
        Mode.NewPassword -> "Choose a new password"
        Mode.Code -> "Email me a code"
        Mode.Forgot -> "Reset your password"
        Mode.EnterCode -> "Check your email"
    }
    val line = when (mode.value) {
        Mode.LogIn ->
            if (close == null) "Your Nimbleworks account opens Vantage on this computer."
            else "Your Nimbleworks account. Tools like Stripe connect through it."
        Mode.SignUp -> "One account for you, for every business you run."
        Mode.NewPassword -> "At least 8 characters."
        Mode.Code -> "We'll email you a 6-digit code. No password needed."
        Mode.Forgot -> "We'll email you a code to set a new one."
        Mode.EnterCode -> "We sent a 6-digit code to $normalizedEmail."
    }
    val word = when (mode.value) {
        Mode.LogIn -> "Log in"
        Mode.SignUp -> "Make my account"
        Mode.NewPassword -> "Save and continue"
        Mode.Code, Mode.Forgot -> "Send the code"
        Mode.EnterCode -> "Continue"
    }

    // Focus the field that fits the current step
    LaunchedEffect(mode.value) {
        // requestFocus throws when its requester is not yet attached to a field, so failure is
        // ignored rather than crashing the page. The effect reruns on every mode change.
        try {
            when (mode.value) {
                Mode.EnterCode -> codeFocus.requestFocus()
                Mode.NewPassword -> passwordFocus.requestFocus()
                else -> emailFocus.requestFocus()
            }
        } catch (_: Throwable) {
        }
    }

    val content: @Composable () -> Unit = {
        LoginPageContent(
            emailFocus, ready, scope, normalizedEmail, passwordFocus, codeFocus, codeStep, title, line,
            mode, problem, busy, email, code, resendNote, password, codeKind, word
        )
    }

    if (close != null) {
        // Opened as a sheet (close given): just the card and a close button.
        Box(contentAlignment = Alignment.TopEnd) {
            content()
            // Drawn after the card so it sits over the card's top end corner.
            Box(
                Modifier.padding(sdp(16f)).size(sdp(28f)).background(Look.rule, CircleShape).press { close() },
                contentAlignment = Alignment.Center
            ) { SF("xmark", 11f, Look.ink2) }
        }
        // Returning here keeps the sheet from also drawing the full page.
        return
    }
    // Full page: the centered card, with the footer at the bottom.
    Column(modifier = Modifier.fillMaxSize().background(Look.paper), horizontalAlignment = Alignment.CenterHorizontally) {
        // Equal weights above and below keep the card vertically centered, with the footer under
        // the lower spacer.
        Spacer(Modifier.weight(1f))
        content()
        Spacer(Modifier.weight(1f))
        T("Powered by Nimbleworks", Look.inter(12f, W.Medium), Look.ink3, Modifier.padding(bottom = 22.dp))
    }
}

// ═════════════════════════════════════════════════════════════════════════
// Login
// ═════════════════════════════════════════════════════════════════════════

/** Field label + recessed input. Enter on the field runs [enter]. */
@Composable internal fun LoginField(
    label: String, value: String, change: (String) -> Unit, hint: String,
    focus: FocusRequester,
    hide: VisualTransformation = VisualTransformation.None,
    mono: Boolean = false,
    enter: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        T(label.uppercase(), style = Look.inter(10.5f, W.Bold, sp = 1.5f), color = Look.ink3)
        val style = if (mono) TextStyle(color = Look.ink, fontSize = (17f * s).sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
                    else Look.inter(15f, W.Medium, color = Look.ink)
        Box(
            Modifier.fillMaxWidth().height(sdp(44f)).background(Look.paper, RoundedCornerShape(11.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(11.dp)).padding(horizontal = sdp(14f)),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint sits under the text field in the same Box, drawn first so typed text covers
            // it. It shows only while the value is empty and a hint was given.
            if (value.isEmpty() && hint.isNotEmpty())
                T(hint, style = style.copy(color = Look.ink3), color = Look.ink3)
            BasicTextField(
                value, change, textStyle = style, singleLine = true,
                visualTransformation = hide,
                cursorBrush = androidx.compose.ui.graphics.SolidColor(Look.ink),
                modifier = Modifier.fillMaxWidth().focusRequester(focus)
                    .onPreviewKeyEvent {
                        // Only KeyDown runs enter, so one press fires it once. Returning true
                        // consumes that Enter before the text field sees it, while KeyUp and every
                        // other key pass through.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { enter(); true } else false
                    },
            )
        }
    }
}

/**
 * Each value is 0xAARRGGBB with alpha FF, so all four stops are opaque.
 */
private val Meridian  = Color(0xFFFFF6E4)   // top of the sunset ramp
private val Ochre     = Color(0xFFFFC170)
private val Ember     = Color(0xFFE85AA0)
private val Dusk      = Color(0xFF8A62C8)

/**
 * The receiver is the fraction, not an endpoint: 0.25f.lerp(0f, 8f) = 0 + 8 × 0.25 = 2.
 */
private fun Float.lerp(a: Float, b: Float) = a + (b - a) * this
/**
 * Alpha is not passed, so the result always takes Color's default alpha of 1 and is opaque.
 */
private fun Color.mix(o: Color, k: Float) = Color(
    red   = red.lerp(o.red, k),
    green = green.lerp(o.green, k),
    blue  = blue.lerp(o.blue, k),
)

@Composable
fun CodeBoxes(code: String, change: (String) -> Unit, wrong: Boolean, busy: Boolean, focus: FocusRequester, lit: Boolean = false, enter: () -> Unit) {

    val dark = AppSettings.dark
    val focused = remember { mutableStateOf(false) }
    // The boxes show as active only while focused or lit, not busy, and holding fewer than 6
    // characters, so the sixth character switches it off.
    val on = (focused.value || lit) && !busy && code.length < 6

    // Alpha fades from 1 to 0.12 over 550 ms, then back, endlessly.
    val blink = rememberInfiniteTransition().animateFloat(
        1f, 0.12f, infiniteRepeatable(tween(550), RepeatMode.Reverse)
    )
    val shake = remember { Animatable(0f) }

    // Wrong code — focus goes back to the boxes and they shake.
    LaunchedEffect(wrong) {
        if (wrong) {
            // requestFocus throws if the requester is not attached yet; catching it lets the shake
            // still run.
            runCatching { focus.requestFocus() }
            // Six 70 ms steps of shrinking offset, about 420 ms in all, ending at 0 so the boxes
            // settle back in place.
            listOf(-8f, 8f, -6f, 6f, -3f, 0f).forEach {
                shake.animateTo(it, tween(70))
            }
        }
    }

    // Latest code and change callback, read by paste and the boxes.
    val now = rememberUpdatedState(code)
    val tell = rememberUpdatedState(change)

    Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
        T("CODE", Look.inter(10.5f, W.Bold, 1.5f), Look.ink3)
        ContextMenuArea(
            items = {
                listOf(
                    ContextMenuItem("Paste") {
                        codeBoxesPaste(busy, focus, tell, now)
                    }
                )
            },
            content = { codeBoxesContent(code, focus, enter, busy, tell, now, change, shake, focused, on, wrong, dark, blink) },
        )

    }

}

/** Ask for a fresh code, matching whatever the last one was for. */
internal fun resend(
    scope: CoroutineScope,
    problemState: MutableState<String?>,
    noteState: MutableState<String?>,
    e: String,
    codeTypeState: MutableState<String>,
) {
    setProblem(problemState, null); setNote(noteState, null)
    scope.launch {
        try {
            // The code type is read when the coroutine runs: "signup" and "recovery" get their own
            // resend, anything else a plain sign-in code.
            when (loginPageCodeType(codeTypeState)) {
                "signup" -> DigiAccount.resendSignup(e)
                "recovery" -> DigiAccount.sendReset(e)
                else -> DigiAccount.sendCode(e)
            }
            setNote(noteState, "A new code is on its way.")
        } catch (f: DigiAccount.Failure) { setProblem(problemState, f.message) }
    }
}

/** Move to another mode, clearing any message, and the code unless the
    new mode is the one that enters it. */
internal fun switch(
    problemState: MutableState<String?>,
    noteState: MutableState<String?>,
    modeState: MutableState<Mode>,
    codeState: MutableState<String>,
    to: Mode,
) {
    setProblem(problemState, null); setNote(noteState, null)
    setLoginPageMode(modeState, to)
    // The code survives only a move into EnterCode, so digits already typed are kept there.
    if (to != Mode.EnterCode) setLoginPageCode(codeState, "")
}

/** Reads and writes of the code boxes' state. */
private fun codeBoxesFocused(focusedState: State<Boolean>): Boolean = focusedState.value
private fun setCodeBoxesFocused(focusedState: MutableState<Boolean>, z: Boolean) { focusedState.value = z }
private fun codeBoxesBlink(blinkState: State<Float>): Float = blinkState.value
private fun codeBoxesNow(nowState: State<String>): String = nowState.value
private fun codeBoxesTell(tellState: State<(String) -> Unit>): (String) -> Unit = tellState.value

/** Pull digits in from the clipboard; a full code replaces what is there,
    a shorter run is added to it. */
internal fun codeBoxesPaste(
    busy: Boolean, focus: FocusRequester, tell: State<(String) -> Unit>, now: State<String>,
) {
    // No paste while a request is in flight.
    if (busy) return
    // Reading the clipboard can throw when it is busy or holds no text; any failure or non-string
    // content ends the paste silently.
    val text = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard
            .getData(DataFlavor.stringFlavor) as? String
    }.getOrNull() ?: return
    // Clipboard text with no digits leaves the current code untouched.
    val digits = text.filter { it in '0'..'9' }.takeIf { it.isNotEmpty() } ?: return
    runCatching { focus.requestFocus() }
    // A paste of six or more digits replaces the code with its first six, so "12-34-5678" gives
    // "123456"; a shorter run is appended and cut to six, so "12" plus "34" gives "1234".
    codeBoxesTell(tell)(if (digits.length >= 6) digits.take(6) else (codeBoxesNow(now) + digits).take(6))
}

/** A sign-in provider tapped: clear any problem, go busy and start the
    provider's sign-in. */
internal fun loginWithProvider(
    scope: CoroutineScope, problemState: MutableState<String?>,
    busyState: MutableState<Boolean>, provider: String,
) {
    setProblem(problemState, null)
    setBusy(busyState, true)
    scope.launch {
        loginPageTapProvider(provider, problemState, busyState)
    }
}

/** In the code and forgot modes, go straight on; otherwise move focus on
    to the password. */
internal fun onEmailDone(
    columnScope: ColumnScope,
    modeState: MutableState<Mode>,
    ready: Boolean,
    scope: CoroutineScope,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    problemState: MutableState<String?>,
    noteState: MutableState<String?>,
    e: String,
    passwordState: MutableState<String>,
    codeTypeState: MutableState<String>,
    passwordFocus: FocusRequester,
) {
    when (loginPageMode(modeState)) {
        Mode.Code, Mode.Forgot -> loginPageGo(ready, scope, modeState, codeState, busyState, problemState, noteState, e, passwordState, codeTypeState)
        else -> runCatching { passwordFocus.requestFocus() }
    }
}

/** Reads and writes of the login page's state. */
private fun loginPageMode(modeState: State<Mode>): Mode = modeState.value
private fun setLoginPageMode(modeState: MutableState<Mode>, to: Mode) { modeState.value = to }
private fun setLoginPageCode(codeState: MutableState<String>, v: String) { codeState.value = v }
private fun loginPageCodeType(codeTypeState: State<String>): String = codeTypeState.value
private fun setProblem(problemState: MutableState<String?>, v: String?) { problemState.value = v }
private fun setNote(noteState: MutableState<String?>, v: String?) { noteState.value = v }

/** The step's action: log in, make the account, send a code or a reset, check the code, or save
    the new password. A code is checked once it has six digits; every other step goes only when
    [ready]. Nothing starts while busy, and a failure becomes the page's problem. */
internal fun loginPageGo(
    ready: Boolean,
    scope: CoroutineScope,
    modeState: MutableState<Mode>,
    codeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    problemState: MutableState<String?>,
    noteState: MutableState<String?>,
    e: String,
    passwordState: MutableState<String>,
    codeTypeState: MutableState<String>,
) {
    // The code boxes go as soon as the sixth digit lands, before [ready] has caught up with it.
    val can = if (loginPageMode(modeState) == Mode.EnterCode) codeState.value.length == 6 else ready
    if (!can || busyState.value) return
    setProblem(problemState, null); setNote(noteState, null); setBusy(busyState, true)
    scope.launch {
        try {
            when (loginPageMode(modeState)) {
                Mode.LogIn -> DigiAccount.logIn(e, passwordState.value)
                Mode.SignUp -> {
                    DigiAccount.signUp(e, passwordState.value)
                    // Sign-up can succeed without signing in; then a sign-up code must be entered.
                    if (!DigiAccount.signedIn) {
                        codeTypeState.value = "signup"; setLoginPageMode(modeState, Mode.EnterCode)
                    }
                }
                Mode.Code -> {
                    DigiAccount.sendCode(e)
                    codeTypeState.value = "email"; setLoginPageMode(modeState, Mode.EnterCode)
                }
                Mode.Forgot -> {
                    DigiAccount.sendReset(e)
                    codeTypeState.value = "recovery"; setLoginPageMode(modeState, Mode.EnterCode)
                }
                Mode.EnterCode -> {
                    val type = loginPageCodeType(codeTypeState)
                    // A recovery code signs in, so the new password is flagged as being chosen
                    // first; a failed check clears the flag again.
                    if (type == "recovery") DigiAccount.choosingPassword = true
                    try {
                        DigiAccount.verify(e, codeState.value, type)
                    } catch (x: Exception) {
                        DigiAccount.choosingPassword = false
                        throw x
                    }
                    // The typed password is cleared so the old one isn't sent as the new one.
                    if (type == "recovery") { passwordState.value = ""; setLoginPageMode(modeState, Mode.NewPassword) }
                }
                Mode.NewPassword -> DigiAccount.setPassword(passwordState.value)
            }
        } catch (f: DigiAccount.Failure) {
            setProblem(problemState, f.message)
            // A rejected code is cleared so the next try starts empty.
            if (loginPageMode(modeState) == Mode.EnterCode) setLoginPageCode(codeState, "")
        } catch (x: Exception) {
            setProblem(problemState, "That didn't work. Try again.")
        }
        setBusy(busyState, false)
    }
}
