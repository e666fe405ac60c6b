/*
 * Immutable label and value pair with optional context text and colour, both null by default.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

internal class JFigure(val label: String, val value: String, val context: String? = null, val color: Color? = null)
