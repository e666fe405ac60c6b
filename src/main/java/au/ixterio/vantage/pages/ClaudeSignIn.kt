/*
 * Runs the two-request sign-in for the agents and the banner that asks for it. ClaudeLoginPage
 * keeps its state in remembered MutableState holders and passes them to top-level helpers that
 * read and write them. Step one calls ClaudeLogin.begin and opens the returned URL in the browser.
 * Step two's code field stays locked until that succeeds, and then submits the trimmed code to
 * ClaudeLogin.finish. A non-null expiry switches the page to its signed-in view. ClaudeLoginBar
 * shows the banner on its own, whenever ClaudeLogin.status needs a sign-in.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.shell.PageStack
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.HouseField
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.ui.Motion
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.shell.WinChrome
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

/**
 * Day without a leading zero, the full English month name and a four-digit year.
 */
private val untilFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)

private var usageSignInShown = false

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
    // The remember blocks below use sample only on first composition, so a later change to it does
    // not reset the page's state.
    val sample = ClaudeLogin.sample
    // The sample picks a preview state: "code" shows a pasted code, "done" a finished sign-in.
    val opened = remember { mutableStateOf(sample in listOf("code", "done")) }
    // True while ClaudeLogin.begin is in flight; the open button is disabled and reads "Opening…"
    // meanwhile.
    val opening = remember { mutableStateOf(false) }
    val code = remember {
        mutableStateOf(if (sample != "code" && sample != "done") "" else "Kx7mQ2\u2026#4f9a")
    }
    // True while ClaudeLogin.finish runs; it changes the button label and makes submitting from
    // the field do nothing.
    val busy = remember { mutableStateOf(false) }
    // The error text passed to FormPage; each request clears it before it starts.
    val problem = remember { mutableStateOf<String?>(null) }
    // Expiry in epoch milliseconds as a Double; null means not signed in, and any value swaps the
    // whole form for SignedIn. 31,536,000,000 ms is 365 days of 86,400,000 ms.
    val until = remember {
        mutableStateOf(
            if (sample == "done") (System.currentTimeMillis() + 31_536_000_000L).toDouble() else null
        )
    }
    // Set from finish's restart result when it equals "waiting"; restartFailed is set only when it
    // equals "failed".
    val later = remember { mutableStateOf(false) }
    val restartFailed = remember { mutableStateOf(false) }
    // This scope is cancelled when the page leaves composition, which also stops any begin or
    // finish still running.
    val scope = rememberCoroutineScope()

    // The labels are built from this one read, but the save and cancel lambdas re-read until when
    // clicked, so they act on the current state.
    val signedUntil = readUntil(until)
    FormPage(
        if (signedUntil == null) "Sign the agents in" else "Agents are signed in",
        if (signedUntil == null) "Sign in with ${ClaudeLogin.account} and the agents can reply again." else "",
        if (signedUntil != null) "Done" else if (isBusy(busy)) "Signing in\u2026" else "Sign in",
        readProblem(problem),
        isBusy(busy),
        {
            // Once signed in, the main button only leaves the page; before that it submits the
            // code.
            if (readUntil(until) != null) {
                close()
            } else {
                claudeLoginPageFinish(scope, code, opened, problem, busy, later, restartFailed, until)
            }
        },
        {
            // ClaudeLogin.cancel is called only while no sign-in has finished; after success,
            // leaving just pops the page.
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
                claudeLoginPageStepContent(scope, opening, opened, problem)
            }
            // Step two never shows its checkmark, because a successful finish replaces both steps
            // with SignedIn.
            LoginStep(2, "Paste the code", false) {
                // These argument types match the ColumnScope LoginStep overload that draws the
                // code field, not the card overload.
                LoginStep(opened, scope, code, busy, problem, later, restartFailed, until)
            }
        }
    }
}

// Numbered step card: a round badge (step number, or a checkmark once done)
// beside the step's title and its content.
@Composable
private fun LoginStep(n: Int, title: String, done: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MS.field, RoundedCornerShape(sdp(16f)))
            .padding(sdp(18f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
        verticalAlignment = Alignment.Top,
    ) {
        // A 28-unit scaled circle: green-toned Look.good when done, accent otherwise.
        Box(
            Modifier
                .size(sdp(28f))
                .background(if (done) Look.good else Look.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (done) {
                SF("checkmark", 12f * s, Color.White)
            } else {
                T(n.toString(), Look.inter(13f, W.Bold), Look.onAccent, maxLines = 1)
            }
        }
        // weight(1f) gives the title and content all the width left beside the badge, so long text
        // wraps there.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(sdp(4f)),
        ) {
            T(title, Look.inter(15f, W.Bold), Look.ink)
            content()
        }
    }
}

// The sign-in is two requests with a human between them: start, go read a page in a
// browser, come back with one thing pasted.
private fun claudeLoginPageOpenPage(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    problem: MutableState<String?>,
    opened: MutableState<Boolean>,
) {
    // Both writes happen before launch, so the button disables and any old error disappears on the
    // same frame.
    setClaudeLoginPageOpening(opening, true); setClaudeLoginPageProblem(problem, null)
    scope.launch {
        try {
            val url = ClaudeLogin.begin()
            // With a sample set the browser is skipped, yet the step is still marked opened.
            if (ClaudeLogin.sample == null) {
                // A browse failure becomes an HttpError with code 0, so it reaches the catch below
                // and opened stays false.
                runCatching { Desktop.getDesktop().browse(URI(url)) }
                    .onFailure { throw HttpError(0, "The browser couldn't open. Try again.") }
            }
            setClaudeLoginPageOpened(opened, true)
        } catch (e: Exception) { setClaudeLoginPageProblem(problem, e.message ?: e.toString()) }
        // Runs after both success and failure, so the button always re-enables.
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
    // Trimming means a paste of only spaces or newlines counts as empty.
    val c = claudeLoginPageCode(code).trim()
    // The opened check comes first, so an empty field before opening reports the missing step, not
    // the missing code.
    if (!claudeLoginPageOpened(opened)) { setClaudeLoginPageProblem(problem, "Open the sign-in page first."); return }
    if (c.isEmpty()) { setClaudeLoginPageProblem(problem, "Paste the code from the sign-in page."); return }

    setClaudeLoginPageBusy(busy, true); setClaudeLoginPageProblem(problem, null)
    scope.launch {
        try {
            // The result carries restart and expiresAt; restart values other than "waiting" and
            // "failed" leave both flags false.
            val f = ClaudeLogin.finish(c)
            setClaudeLoginPageLater(later, f.restart == "waiting")
            setClaudeLoginPageRestartFailed(restartFailed, f.restart == "failed")
            // Without expiresAt the expiry falls back to now plus 365 × 86,400,000 ms, one year.
            setClaudeLoginPageUntil(until, f.expiresAt
                ?: (System.currentTimeMillis().toDouble() + 365 * 86_400_000.0),
            )
            setClaudeLoginPageCode(code, "")
        } catch (e: Exception) {
            setClaudeLoginPageProblem(problem, e.message ?: e.toString())
            // A failed finish clears the code and resets opened, which locks the field again until
            // the sign-in page is reopened.
            setClaudeLoginPageOpened(opened, false); setClaudeLoginPageCode(code, "")
        }
        // Cleared after either outcome, so Enter submits again.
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
                // Opening wins over opened, so a repeat open shows "Opening…" rather than "Open it
                // again".
                claudeLoginPageOpening(opening) -> "Opening…"
                claudeLoginPageOpened(opened) -> "Open it again"
                else -> "Open sign-in page"
            },
            icon = "arrow.up.right",
            main = !claudeLoginPageOpened(opened),
            off = claudeLoginPageOpening(opening),
            onClick = remember(scope) { { claudeLoginPageOpenPage(scope, opening, problem, opened) } },
        )
        // With Motion.calm the note appears and disappears without fading.
        AnimatedVisibility(
            claudeLoginPageOpened(opened),
            enter = if (Motion.calm) EnterTransition.None else fadeIn(),
            exit = if (Motion.calm) ExitTransition.None else fadeOut(),
        ) { T("Opened.", Look.inter(12f), Look.ok) }
    }
}

// Swallows every touch so the code field can't be used before the sign-in page has been opened.
private val ClaudeLoginPageTapHandler = PointerInputEventHandler {
    // For each gesture, the first press and every later event are consumed until no pointer is
    // pressed. This uses the Main pass, so the field underneath sees no tap.
    awaitEachGesture {
        awaitFirstDown(pass = PointerEventPass.Main).also { it.consume() }
        do {
            val e = awaitPointerEvent(PointerEventPass.Main)
            e.changes.forEach { it.consume() }
        } while (e.changes.any { it.pressed })
    }
}

@Composable
private fun ColumnScope.LoginStep(opened: MutableState<Boolean>, scope: CoroutineScope, code: MutableState<String>, busy: MutableState<Boolean>, problem: MutableState<String?>, later: MutableState<Boolean>, restartFailed: MutableState<Boolean>, until: MutableState<Double?>) {
    T("After you sign in, the page shows a code. Copy it and paste it here.", Look.inter(13f), Look.ink2)
    // Half opacity shows the field is locked until step one succeeds.
    Box(Modifier.padding(top = sdp(10f)).alpha(if (opened.value) 1f else 0.5f)) {
        // Edits are dropped until opened. Submitting while busy is ignored, so one finish runs at
        // a time.
        HouseField("Paste the code", code.value, { if (opened.value) code.value = it }, "key.fill", submit = { if (!busy.value) claudeLoginPageFinish(scope, code, opened, problem, busy, later, restartFailed, until) })
        // The overlay covers exactly the field's bounds; the Unit key installs the handler once
        // and keeps it for the overlay's life.
        if (!opened.value) Box(Modifier.matchParentSize().pointerInput(Unit, ClaudeLoginPageTapHandler))
    }
}

@Composable
fun ClaudeLoginBar() {
    val s = ClaudeLogin.status
    // Keeps the last status that needed a sign-in so the bar still has content while it animates out.
    val last = remember { mutableStateOf<ClaudeLoginStatus?>(s) }
    // Written during composition, so last always holds the newest status that needed a sign-in.
    if (s != null && s.needsSignIn) last.value = s
    val calm = Motion.calm
    AnimatedVisibility(
        visible = s != null && s.needsSignIn,
        enter = if (calm) EnterTransition.None
        else expandVertically(expandFrom = Alignment.Top) + fadeIn(),
        exit = if (calm) ExitTransition.None
        else shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut(),
    ) {
        // Nothing is drawn if no needing status has been seen yet.
        val st = last.value ?: return@AnimatedVisibility
        // Stopped means refused, or neither signed in nor an upgrade. For example, signedIn false
        // with upgrade true is not stopped and shows the upgrade text with the warning tint.
        val stopped = st.refused || (!st.signedIn && !st.upgrade)
        val tint = if (stopped) Look.bad else Look.warn
        // A missing daysLeft reads as 0, which the message below shows as "0 days".
        val days = st.daysLeft ?: 0
        // End padding keeps the content clear of the custom window controls.
        val clear = if (WinChrome.mode == WinChrome.Mode.System)
            18f
        else
            kotlin.math.max(18f, WinChrome.rightInset - 12f + 10f)
        Row(
            Modifier.fillMaxWidth().background(tint.copy(alpha = if (st.upgrade) 0.08f else 0.11f))
                .padding(start = 18.dp, top = 11.dp, end = clear.dp, bottom = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SF(
                when {
                    stopped -> "person.crop.circle.badge.exclamationmark.fill"
                    st.upgrade -> "calendar.badge.clock"
                    else -> "clock.badge.exclamationmark.fill"
                },
                16f,
                tint
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                T(
                    when {
                        stopped -> "Agents can't reply"
                        st.upgrade -> "Make the agents' sign-in last a year"
                        else -> "Sign in again soon"
                    },
                    Look.inter(13f, W.Bold),
                    Look.ink
                )
                T(
                    when {
                        stopped -> "${ClaudeLogin.serviceCapitalised} signed the agents out. Sign in to bring them back. It takes a minute."
                        st.upgrade -> "Their sign-in can run out without warning. Sign in once more and it lasts a year."
                        else -> "The agents' sign-in runs out in $days day${if (days == 1) "" else "s"}. Sign in again so they don't stop."
                    },
                    Look.inter(12.5f),
                    Look.ink2
                )
            }
            Spacer(Modifier.width(8.dp))
            MBtn("Sign in", "arrow.right.circle.fill", true, true) { ClaudeLogin.open() }
        }
    }
}

/**
 * These readers run during composition, so reading .value here still subscribes the caller to
 * later changes.
 */
private fun isOpened(opened: MutableState<Boolean>): Boolean = opened.value

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun readProblem(problem: MutableState<String?>): String? = problem.value

private fun readUntil(until: MutableState<Double?>): Double? = until.value

private fun isLater(later: MutableState<Boolean>): Boolean = later.value

private fun isRestartFailed(restartFailed: MutableState<Boolean>): Boolean = restartFailed.value

/** Leaves the sign-in page. */
private fun close() {
    PageStack.back()
}

/**
 * Readers for the non-composable helpers; from a coroutine they return the value at call time.
 */
private fun claudeLoginPageOpened(opened: MutableState<Boolean>): Boolean = opened.value

private fun claudeLoginPageOpening(opening: MutableState<Boolean>): Boolean = opening.value

private fun claudeLoginPageCode(code: MutableState<String>): String = code.value

/**
 * Writes to snapshot state; any composition that read the holder recomposes. This holds whether
 * the write comes from a click or from a coroutine.
 */
private fun setClaudeLoginPageOpened(opened: MutableState<Boolean>, z: Boolean) {
    opened.value = z
}

private fun setClaudeLoginPageOpening(opening: MutableState<Boolean>, z: Boolean) {
    opening.value = z
}

private fun setClaudeLoginPageBusy(busy: MutableState<Boolean>, z: Boolean) {
    busy.value = z
}

private fun setClaudeLoginPageLater(later: MutableState<Boolean>, z: Boolean) {
    later.value = z
}

private fun setClaudeLoginPageRestartFailed(restartFailed: MutableState<Boolean>, z: Boolean) {
    restartFailed.value = z
}

private fun setClaudeLoginPageProblem(problem: MutableState<String?>, s: String?) {
    problem.value = s
}

private fun setClaudeLoginPageUntil(until: MutableState<Double?>, d: Double?) {
    until.value = d
}

private fun setClaudeLoginPageCode(code: MutableState<String>, s: String) {
    code.value = s
}

/** [FormPage] with a mark above it, that drops Cancel once the work is [done]. */
@Composable
private fun FormPage(
    title: String,
    about: String,
    saveTitle: String,
    problem: String?,
    busy: Boolean,
    save: () -> Unit,
    cancel: () -> Unit,
    icon: @Composable () -> Unit,
    done: Boolean,
    fields: @Composable ColumnScope.() -> Unit,
) {
    // The icon slot sits above the form. ClaudeLoginPage passes an empty icon, so nothing appears
    // above its form.
    Column {
        icon()
        // Delegates to the FormPage overload that takes hidesCancel; done hides Cancel once the
        // sign-in has finished.
        FormPage(title, about, saveTitle, problem, busy, save, cancel, hidesCancel = done, fields = fields)
    }
}
