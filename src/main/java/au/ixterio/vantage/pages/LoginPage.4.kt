package au.ixterio.vantage.pages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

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
                        paste(busy, focus, tell, now)
                    }
                )
            },
            content = { codeBoxesContent(code, focus, enter, busy, tell, now, change, shake, focused, on, wrong, dark, blink) },
        )

    }

}
