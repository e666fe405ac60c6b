package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

// This file shows part 3 of 9 of the top-level declarations in ClaudeSignIn.kt. It holds the
// ClaudeLoginPage composable, which keeps the sign-in state and lays out the form and its steps.
// Members used here but declared in other parts:
// @Composable private fun LoginStep(n: Int, title: String, done: Boolean, content: @Composable ColumnScope.() -> Unit)
// @Composable private fun SignedIn(until: Double, later: Boolean, restartFailed: Boolean)
// private fun isOpened(opened: MutableState<Boolean>): Boolean
// private fun isBusy(busy: MutableState<Boolean>): Boolean
// private fun readProblem(problem: MutableState<String?>): String?
// private fun readUntil(until: MutableState<Double?>): Double?
// private fun isLater(later: MutableState<Boolean>): Boolean
// private fun isRestartFailed(restartFailed: MutableState<Boolean>): Boolean
// private fun close()
// finish(...), openPageStep(...) and pasteCodeStep(...) are declared in other parts by name only.
@Composable
fun ClaudeLoginPage() {
    val sample = ClaudeLogin.sample
    // The sample picks a preview state: "code" shows a pasted code, "done" a finished sign-in.
    val opened = remember { mutableStateOf(sample in listOf("code", "done")) }
    val opening = remember { mutableStateOf(false) }
    val code = remember {
        // Outside the previews the code starts empty.
        mutableStateOf(if (sample != "code" && sample != "done") "" else "Kx7mQ2\u2026#4f9a")
    }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val until = remember {
        mutableStateOf(
            if (sample == "done") (System.currentTimeMillis() + 31_536_000_000L).toDouble() else null
        )
    }
    val later = remember { mutableStateOf(false) }
    val restartFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A non-null expiry is the only sign of success: it switches the title, button, done flag and
    // body all at once.
    val signedUntil = readUntil(until)
    FormPage(
        if (signedUntil == null) "Sign the agents in" else "Agents are signed in",
        if (signedUntil == null) "Sign in with ${ClaudeLogin.account} and the agents can reply again." else "",
        if (signedUntil != null) "Done" else if (isBusy(busy)) "Signing in\u2026" else "Sign in",
        readProblem(problem),
        isBusy(busy),
        {
            // Reads the state when clicked, not the value captured when the page was composed.
            if (readUntil(until) != null) {
                close()
            } else {
                finish(scope, code, opened, problem, busy, later, restartFailed, until)
            }
        },
        {
            // Cancel only an unfinished sign-in, so closing after success keeps it.
            if (readUntil(until) == null) {
                ClaudeLogin.cancel()
            }
            close()
        },
        icon = {},
        done = signedUntil != null,
    ) {
        if (signedUntil != null) {
            SignedIn(signedUntil, isLater(later), isRestartFailed(restartFailed))
        } else {
            LoginStep(1, "Open the sign-in page", isOpened(opened)) {
                openPageStep(scope, opening, opened, problem)
            }
            // Never marked done: once until is set, the page shows SignedIn instead of the steps.
            LoginStep(2, "Paste the code", false) {
                pasteCodeStep(opened, scope, code, busy, problem, later, restartFailed, until)
            }
        }
    }
}
