package au.ixterio.vantage.pages

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

// Swallows every touch so the code field can't be used before the sign-in page has been opened.
private val ClaudeLoginPageTapHandler = PointerInputEventHandler {
    awaitEachGesture {
        // The first press is consumed so the code field underneath never starts a focus or tap
        // from it.
        awaitFirstDown(pass = PointerEventPass.Main).also { it.consume() }
        // Keep consuming every move and release until all pointers are up, so no later part of the
        // gesture reaches the field.
        do {
            val e = awaitPointerEvent(PointerEventPass.Main)
            e.changes.forEach { it.consume() }
        } while (e.changes.any { it.pressed })
    }
}

@Composable
private fun ColumnScope.LoginStep(opened: MutableState<Boolean>, scope: CoroutineScope, code: MutableState<String>, busy: MutableState<Boolean>, problem: MutableState<String?>, later: MutableState<Boolean>, restartFailed: MutableState<Boolean>, until: MutableState<Long>) {
    T("After you sign in, the page shows a code. Copy it and paste it here.", Look.inter(13f), Look.ink2)
    Box(Modifier.padding(top = sdp(10f)).alpha(if (opened.value) 1f else 0.5f)) {
        // Typing is ignored until the page is opened, and submit is ignored while busy so finish
        // isn't started twice.
        HouseField("Paste the code", code.value, { if (opened.value) code.value = it }, "key.fill", submit = { if (!busy.value) scope.finish(code, opened, problem, busy, later, restartFailed, until) })
        // Declared after the field so it sits on top, and matchParentSize makes it cover the field
        // exactly.
        if (!opened.value) Box(Modifier.matchParentSize().pointerInput(Unit, ClaudeLoginPageTapHandler))
    }
}
