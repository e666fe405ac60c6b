/*
 * Suspends while springing the land value up to 1.
 */
package au.ixterio.vantage.shell

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

private suspend fun animateLand(land: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 lets the value overshoot 1 before settling.
    land.animateTo(1f, spring(dampingRatio = 0.62f, stiffness = 130.5f))
}
