/*
 * Smoothly scrolls the pane to its maximum offset, the bottom end.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.ScrollState

internal suspend fun chatPaneScrollToEnd(scroll: ScrollState) {
    scroll.animateScrollTo(scroll.maxValue)
}
