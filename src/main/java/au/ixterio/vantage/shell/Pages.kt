package au.ixterio.vantage.shell

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BSheetFrame
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.Motion

/**
 * Sub-page layer. The base shell is always composed; when pages are open it
 * fades to 0 and its clicks are blocked. Pass [framed]=true to wrap the base
 * shell in a sheet frame. Each open page is drawn in a sheet frame above it;
 * only the TOP page takes clicks, older ones render with [blockClicks].
 */
@Composable
fun PagesHost(framed: Boolean, base: @Composable () -> Unit) {
    val hasPages = PageStack.pages.isNotEmpty()
    Box(Modifier.fillMaxSize()) {
        // The base shell: hidden and inert while a page is on top.
        Box(
            Modifier.fillMaxSize()
                .alpha(if (hasPages) 0f else 1f)
                .then(if (hasPages) Modifier.blockClicks() else Modifier),
        ) {
            // The base stays composed while hidden at alpha 0, so its state survives a page being
            // opened.
            if (framed) BSheetFrame { base() } else base()
        }

        // Pages: only the TOP page takes clicks; older ones are inert.
        PageStack.pages.forEachIndexed { i, p ->
            val topP = i == PageStack.pages.lastIndex
            // calm: crossfade instantly; otherwise a 250ms crossfade.
            val a by animateFloatAsState(
                if (topP) 1f else 0f,
                tween(if (Motion.calm) 0 else 250),
            )
            // Keying by id keeps each page's remembered state with that page when pages above it
            // are pushed or popped.
            key(p.id) {
                Box(
                    Modifier.fillMaxSize()
                        .alpha(a)
                        .then(if (topP) Modifier else Modifier.blockClicks())
                ) {
                    // Pages are always framed, whatever [framed] is.
                    BSheetFrame { PageScreen(p) }
                }
            }
        }
    }
}

/** Consume every pointer event so it never reaches content beneath. */
private fun Modifier.blockClicks(): Modifier = this.pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // Initial pass runs before children see the event, so consuming here stops taps on
            // anything inside this box; the loop ends only when the modifier leaves composition
            // and its coroutine is cancelled.
            awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
        }
    }
}

@Composable
fun PageScreen(p: Page) {
    Box(
        Modifier.fillMaxSize().background(Look.sheet).verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width is capped at 1480×s dp and centred by TopCenter; with s = 1, a 2000dp window
        // leaves 260dp either side.
        Column(
            Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth()
                .padding(start = sdp(44f), top = sdp(30f), end = sdp(44f), bottom = sdp(32f))
        ) {
            // Tapping the back row pops the top page.
            Row(
                Modifier.press { PageStack.back() }.padding(bottom = sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SF("chevron.left", 13.5f * s, Look.ink3)
                T(p.back, Look.inter(13.5f, W.Medium), Look.ink3)
            }
            p.content()
        }
    }
}
