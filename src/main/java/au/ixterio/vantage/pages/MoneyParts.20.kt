package au.ixterio.vantage.pages

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

// ---------- MStage : list + sheet over it ------------------------------------

/**
 * Slide-over stage: the list sits underneath; an open [screen] slides in as a
 * sheet from the right over a light scrim, and a [toast] pill shows at the bottom.
 * While a screen is open, the phone BACK is routed through [MoneyBack] to [back].
 */
@Composable
fun <K> MStage(
    screen: K?,
    back: () -> Unit,
    toast: String?,
    list: @Composable () -> Unit,
    page: @Composable (K) -> Unit,
) {
    // Hold the LAST open key so the page stays composed through the exit.
    var last by remember { mutableStateOf(screen) }
    // Never reset to null, so last outlives the screen during the exit.
    if (screen != null) last = screen
    val targetProgress = if (screen != null) 1f else 0f
    val progress by animateFloatAsState(
        targetValue = targetProgress,
        // Calm: snap straight to the target, no slide.
        animationSpec = if (Motion.calm) snap() else tween(380, easing = MS.slide),
    )
    // Phone BACK closes this layer while a screen is open. rememberUpdatedState so the
    // handler never reads a stale `back`.
    val currentBack by rememberUpdatedState(back)
    // Keyed on the open/closed state only, so moving from one open screen to another keeps the
    // same handler registration.
    DisposableEffect(screen != null) {
        MoneyBack.setBack(if (screen != null) ({ currentBack(); true }) else null)
        onDispose {}
    }
    var width by remember { mutableStateOf(0) }
    // width is in pixels. The sheet's offset is width × (1 − progress), e.g. 1080 × (1 − 0.25) =
    // 810 px at a quarter of the way in.
    Box(Modifier.fillMaxSize().clipToBounds().onSizeChanged { width = it.width }) {
        // The list, pushed back a little as the sheet comes in.
        Box(Modifier.fillMaxSize().graphicsLayer { translationX = -48.dp.toPx() * s * progress }) {
            list()
            // The scrim also swallows touches, so the list cannot be used while a sheet covers it.
            // Its alpha peaks at 0.05.
            if (progress > 0f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.05f * progress)).blockAll())
        }
        // The sheet itself, sliding in from the right edge.
        val shown = last
        // The sheet is composed only while progress is above zero, and uses the held key so the
        // closing page stays visible. key(shown) gives each screen its own state.
        if (progress > 0f && shown != null) Box(
            Modifier.fillMaxSize().graphicsLayer { translationX = width * (1f - progress) }
                .softShadow(0.22f * progress, 34f, 0f, 0.dp).background(Look.sheet).blockAll(),
        ) { key(shown) { page(shown) } }
        // A toast — accent pill at the bottom.
        var said by remember { mutableStateOf("") }
        // Keeps the last non-null text so the pill still shows its words while it animates out
        // after toast turns null.
        if (toast != null) said = toast
        AnimatedVisibility(toast != null, Modifier.align(Alignment.BottomCenter).padding(bottom = sdp(92f)),
            // Calm: cut in and out without sliding.
            enter = if (Motion.calm) fadeIn(tween(0)) else fadeIn(tween(220)) + slideInVertically(tween(300)) { it },
            exit  = if (Motion.calm) fadeOut(tween(0)) else fadeOut(tween(200)) + slideOutVertically(tween(250)) { it }) {
            T(said, Look.inter(13f, W.Medium), Look.onAccent,
                Modifier.softShadow(0.18f, 12f, 6f, 12.dp)
                    .background(Look.accent, RoundedCornerShape(12.dp))
                    .padding(horizontal = sdp(16f), vertical = sdp(10f)))
        }
    }
}
