package au.ixterio.vantage.pages

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

// Lays out the page's back bar, title, actions, main and side content, and the header bar
// shown once the page has scrolled past the title.
@Composable
fun MPage(
    backWord: String,
    onBack: () -> Unit,
    eyebrow: String,
    title: @Composable () -> Unit,
    barTitle: @Composable RowScope.() -> Unit,
    small: String = "",
    actions: @Composable RowScope.() -> Unit = {},
    foot: (@Composable RowScope.() -> Unit)? = null,
    scroll: ScrollState = rememberScrollState(),
    above: @Composable ColumnScope.() -> Unit = {},
    main: @Composable ColumnScope.() -> Unit,
    side: @Composable ColumnScope.() -> Unit,
) {
    // The threshold is 78 dp times s, converted to pixels because scroll.value counts pixels. The
    // header bar appears once the page scrolls past it.
    val stuckAt = with(LocalDensity.current) { (78f * s).dp.toPx() }
    val stuck = scroll.value > stuckAt
    // bar runs from 0 (hidden) to 1 (shown). When Motion.calm is set it jumps straight there with
    // no tween.
    val bar by animateFloatAsState(
        if (stuck) 1f else 0f,
        if (Motion.calm) snap() else tween(280, easing = CubicBezierEasing(0.22f, 0.90f, 0.24f, 1f))
    )
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the scroll area whatever height the footer leaves.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f), bottom = sdp(40f))
            ) {
                // The inline back control fades out as the header bar fades in, so only one is
                // fully visible at a time.
                MBack(backWord, onBack, Modifier.padding(bottom = sdp(10f)).alpha(1f - bar))
                // The inline eyebrow, title and actions fade in step with the back control.
                Row(
                    Modifier.fillMaxWidth().alpha(1f - bar),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
                        T(
                            eyebrow, Look.inter(12.5f, W.Medium), Look.ink3,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        title()
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                        verticalAlignment = Alignment.CenterVertically
                    ) { actions() }
                }
                above()
                Row(
                    Modifier.fillMaxWidth().padding(top = sdp(22f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(44f)),
                    verticalAlignment = Alignment.Top
                ) {
                    Column(Modifier.weight(1f), content = main)
                    // The side column has a fixed scaled width, and main takes the rest of the
                    // row.
                    Column(Modifier.width(sdp(376f)), verticalArrangement = Arrangement.spacedBy(sdp(10f)), content = side)
                }
            }
            // The bar is not composed while fully hidden. As a later child of the Box, it draws
            // over the scrolled content.
            if (bar > 0f) {
                // As bar rises, the row slides down into place. It starts at -10 dp times s, and
                // at bar = 0.5 it is at -5 dp times s.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(sdp(60f))
                        .graphicsLayer { alpha = bar; translationY = -10.dp.toPx() * s * (1f - bar) }
                        .softShadow(0.14f, 24f, 8f, 0.dp)
                        .background(Look.sheet)
                        .padding(horizontal = sdp(30f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MBack(backWord, onBack)
                    // The bar title rises from 9 dp times s below to its resting place as bar
                    // reaches 1.
                    Row(
                        Modifier.graphicsLayer { translationY = 9.dp.toPx() * s * (1f - bar) },
                        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
                        verticalAlignment = Alignment.CenterVertically,
                        content = barTitle
                    )
                    T(
                        small, Look.inter(12.5f, W.Medium), Look.ink3,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // The footer sits outside the scrolled Box, so it stays put while the content scrolls. It
        // is only added when foot is given.
        foot?.let { footContent ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .softShadow(0.10f, 20f, -6f, 0.dp)
                    .background(Look.sheet)
                    .padding(horizontal = sdp(30f), vertical = sdp(14f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f), Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                content = footContent
            )
        }
    }
}
