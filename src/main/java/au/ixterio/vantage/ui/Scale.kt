/*
 * Holds the text scale and the helpers that turn design units into Dp by multiplying by it, so
 * every sdp measure changes together. JvmName keeps the upper-case getter and the receiver
 * function apart from s's getter and the top-level sdp on the JVM.
 */
package au.ixterio.vantage.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look

/** The text scale every measure follows: Look.scale, read fresh so a change applies at once. */
val s: Float get() = Look.scale

/** The same scale, as the older files spell it. */
@get:JvmName("getScaleUpper")
val S: Float get() = s

/** [v] units at the current text scale, as Dp: at s = 1.08, sdp(20f) is 21.6dp. */
fun sdp(v: Float): Dp = (v * s).dp

/** The receiver forms of [sdp]: 12f.sdp(), 12f.sdp and 12.sdp. */
@JvmName("sdpOf")
fun Float.sdp(): Dp = sdp(this)
/**
 * 12.sdp turns the Int into a Float first, so it gives the same Dp as 12f.sdp.
 */
val Float.sdp: Dp get() = sdp(this)
val Int.sdp: Dp get() = sdp(this.toFloat())

/** "No colour given": the caller's default applies. */
val unset: Color = Color.Unspecified
