package au.ixterio.vantage.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The sign-in is two requests with a human between them: start, go read a page in a
// browser, come back with one thing pasted.
private fun claudeLoginPageOpenPage(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    problem: MutableState<String?>,
    opened: MutableState<Boolean>,
) {
    setClaudeLoginPageOpening(opening, true); setClaudeLoginPageProblem(problem, null)
    scope.launch {
        try {
            val url = ClaudeLogin.begin()
            if (ClaudeLogin.sample == null) {
                // The browser is opened only when there is no sample. A launch failure becomes an
                // HttpError so the catch below shows its message.
                runCatching { Desktop.getDesktop().browse(URI(url)) }
                    .onFailure { throw HttpError(0, "The browser couldn't open. Try again.") }
            }
            // Set only after begin and any browser launch succeed.
            setClaudeLoginPageOpened(opened, true)
        } catch (e: Exception) { setClaudeLoginPageProblem(problem, e.message ?: e.toString()) }
        // Runs after both success and failure, because the catch does not rethrow.
        setClaudeLoginPageOpening(opening, false)
    }
}

private fun claudeLoginPageFinish(
    scope: CoroutineScope,
    code: MutableState<String>,
    opened: MutableState<Boolean>,
    problem: MutableState<String?>,
    busy: MutableState<Boolean>,
    later: MutableState<Boolean>,
    restartFailed: MutableState<Boolean>,
    until: MutableState<Double?>,
) {
    val c = claudeLoginPageCode(code).trim()
    // Checked before the code, so an empty paste before opening asks to open first.
    if (!claudeLoginPageOpened(opened)) { setClaudeLoginPageProblem(problem, "Open the sign-in page first."); return }
    if (c.isEmpty()) { setClaudeLoginPageProblem(problem, "Paste the code from the sign-in page."); return }

    setClaudeLoginPageBusy(busy, true); setClaudeLoginPageProblem(problem, null)
    scope.launch {
        try {
            val f = ClaudeLogin.finish(c)
            // Only "waiting" and "failed" are told apart; any other restart value leaves both
            // flags false.
            setClaudeLoginPageLater(later, f.restart == "waiting")
            setClaudeLoginPageRestartFailed(restartFailed, f.restart == "failed")
            // With no expiresAt, the expiry is one year from now in milliseconds: 365 × 86,400,000
            // = 31,536,000,000 ms added to the current time.
            setClaudeLoginPageUntil(until, f.expiresAt
                ?: (System.currentTimeMillis().toDouble() + 365 * 86_400_000.0),
            )
            setClaudeLoginPageCode(code, "")
        } catch (e: Exception) {
            setClaudeLoginPageProblem(problem, e.message ?: e.toString())
            // A failed finish clears opened as well as the code, so the check above makes the user
            // open the sign-in page again before retrying.
            setClaudeLoginPageOpened(opened, false); setClaudeLoginPageCode(code, "")
        }
        setClaudeLoginPageBusy(busy, false)
    }
}

@Composable
private fun ColumnScope.claudeLoginPageStepContent(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    opened: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    T(
        "It opens in your browser. Sign in there with the account the agents use.",
        Look.inter(13f), Look.ink2,
    )
    Row(modifier = Modifier.padding(top = sdp(10f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        MBtn(
            when {
                claudeLoginPageOpening(opening) -> "Opening…"
                claudeLoginPageOpened(opened) -> "Open it again"
                else -> "Open sign-in page"
            },
            icon = "arrow.up.right",
            primary = !claudeLoginPageOpened(opened),
            busy = claudeLoginPageOpening(opening),
            action = remember(scope) { { claudeLoginPageOpenPage(scope, opening, problem, opened) } },
        )
        AnimatedVisibility(
            claudeLoginPageOpened(opened),
            enter = if (Motion.calm) EnterTransition.None else fadeIn(),
            exit = if (Motion.calm) ExitTransition.None else fadeOut(),
        ) { T("Opened.", Look.inter(12f), Look.ok) }
    }
}
