package au.ixterio.vantage.ui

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look

// The toggle drawn as a pill with a sliding knob that animates between its
// on and off positions.
@Composable fun B3Toggle(on: Boolean, flip: () -> Unit) {
    // Damping 1 stops the knob without overshoot. Damping 0.72 lets it bounce, so k can briefly
    // pass 1 or drop below 0.
    val k by animateFloatAsState(if (on) 1f else 0f, if (Motion.calm) spring(dampingRatio = 1f, stiffness = 10_000f) else spring(dampingRatio = 0.72f, stiffness = 400f))
    Box(modifier = Modifier.size(sdp(44f), sdp(26f)).background(if (on) Look.accent else Look.rule2, CircleShape).press { flip() }.padding(sdp(3f))) {
        // Travel of 18 is the 44 track minus 3 padding on each side minus the 20 knob; k scales it
        // from 0 (off) to 18 (on).
        Box(modifier = Modifier.offset(x = (18f * s * k).dp).size(sdp(20f)).softShadow(0.14f, 1.5f, 1f, sdp(10f)).background(if (on) Look.onAccent else Look.sheet, CircleShape))
    }
}
