/*
 * After a short pause, fills the ring value to 1 over one second.
 */
package au.ixterio.vantage.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

private suspend fun animateRing(ring: Animatable<Float, AnimationVector1D>) {
    delay(100)
    // This easing starts fast and slows into 1, with no overshoot.
    ring.animateTo(1f, tween(1000, easing = LinearOutSlowInEasing))
}
