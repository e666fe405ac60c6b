package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

/**
 * A label/value pair to show on a panel.
 *
 * @param label  what it is
 * @param value  the headline number or phrase
 * @param sub    the small line under the value, if any
 * @param valueColor  set when the value itself carries meaning
 */
class MKv(val label: String, val value: String, val sub: String? = null, val valueColor: Color? = null)
