/*
 * Waits 280 ms, then springs the named value to 1, suspending the caller throughout.
 */
package au.ixterio.vantage.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

private suspend fun animateNamed(named: Animatable<Float, AnimationVector1D>) {
    delay(280)
    // Damping under 1 gives a slight overshoot past 1.
    named.animateTo(1f, spring(dampingRatio = 0.85f, stiffness = 109.7f))
}
