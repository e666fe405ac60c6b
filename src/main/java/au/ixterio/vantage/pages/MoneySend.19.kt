package au.ixterio.vantage.pages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** A mono track with an ink sheet that slides home when on. */
@Composable
private fun InkSwitch(on: Boolean) {
    // When Motion.calm is set, a critically damped, very stiff spring moves k almost at once with
    // no bounce. Otherwise 0.72 damping lets k overshoot 1 slightly before settling.
    val k by animateFloatAsState(
        if (on) 1f else 0f,
        if (Motion.calm) spring(1f, 10_000f) else spring(0.72f, 400f),
    )
    // In sdp units, 42 wide less 3 padding each side leaves 36, and the 20 knob fits it with 16 to
    // spare, which is the travel used below.
    Box(
        Modifier
            .size(sdp(42f), sdp(26f))
            .background(if (on) Look.ink else Look.plate, CircleShape)
            .padding(sdp(3f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The knob travels 16 scaled dp across the track as k goes from 0 to 1.
        Box(
            Modifier
                .offset(x = (16f * s * k).dp)
                .size(sdp(20f))
                .background(if (on) Look.sheet else Look.ink3.copy(alpha = .9f), CircleShape),
        )
    }
}
