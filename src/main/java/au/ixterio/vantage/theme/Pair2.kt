package au.ixterio.vantage.theme

import androidx.compose.ui.graphics.Color

/** A colour as a light/dark pair of hex strings. */
data class Pair2(val light: String, val dark: String) {
    /**
     * A string of the wrong length paints black, but six non-hex characters throw.
     */
    fun pick(dark: Boolean): Color = RGB.hex(if (dark) this.dark else light).color
}
