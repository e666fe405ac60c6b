/*
 * Page colors and an easing. field and blue read AppSettings.dark on every access, so they follow
 * a theme switch, and plate defers to Look.plate.
 */
package au.ixterio.vantage.pages

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.ui.graphics.Color

import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look

object MS {

    val field: Color
        get() = if (AppSettings.dark) Color(0xFF20211E) else Color(0xFFF2EFE9)

    val plate: Color
        get() = Look.plate

    val blue: Color
        get() = if (AppSettings.dark) Color(0xFF7DB3EA) else Color(0xFF2F6FB0)

    /** Platform fee on an amount: 1.7% plus 0.30, rounded to the cent. */
    fun fee(amount: Double): Double = (Math.round((amount * 0.0170 + 0.30) * 100.0) / 100.0)

    /**
     * Its control points give a fast start that settles gently.
     */
    val slide: Easing = CubicBezierEasing(0.30f, 0.75f, 0.25f, 1.00f)
}
