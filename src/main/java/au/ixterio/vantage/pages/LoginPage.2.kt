package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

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
        loginPageContent(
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
