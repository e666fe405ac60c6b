/*
 * Supplies chat bubble and text colours that follow the dark-mode setting.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

import au.ixterio.vantage.theme.AppSettings

/** iMessage bubble palette, adaptive to the light/dark theme. */
internal object Im {
    /**
     * Getters reread AppSettings.dark on each access, so colours follow theme changes.
     */
    val blue: Color get() = if (AppSettings.dark) Color(0xFF0A84FF) else Color(0xFF007AFF)
    val grey: Color get() = if (AppSettings.dark) Color(0xFF262628) else Color(0xFFE9E9EB)
    val greyInk: Color get() = if (AppSettings.dark) Color.White else Color.Black
}
