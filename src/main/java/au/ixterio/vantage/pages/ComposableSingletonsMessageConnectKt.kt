/*
 * Keeps one row-content lambda that draws nothing, held once in an object so callers share it.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMessageConnectKt {
    // Empty row content.
    val `lambda$140733368`: @Composable RowScope.() -> Unit = {}
}
