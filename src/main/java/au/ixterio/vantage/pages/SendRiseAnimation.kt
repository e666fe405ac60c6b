package au.ixterio.vantage.pages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// springs k softly up to 1 after a send

class SendRiseAnimation(
    private val k: Animatable<Float, AnimationVector1D>,
) {
    suspend fun run() {
        // a damping ratio under 1 lets k overshoot slightly before settling at 1
        k.animateTo(1f, spring(0.68f, 420f))
    }
}
