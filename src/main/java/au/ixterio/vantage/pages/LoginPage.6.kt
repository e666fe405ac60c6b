package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import au.ixterio.vantage.net.DigiAccount
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Ask for a fresh code, matching whatever the last one was for. */
private fun loginPageResend(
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
private fun loginPageSwitch(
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
private fun loginPageTap(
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
private fun loginPageFocusOrGo(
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
