package au.ixterio.vantage.pages

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls the requester's content into view. */
suspend fun bringToTop(toTop: BringIntoViewRequester) {
    // Suspends until the scroll finishes, so callers resume only afterwards.
    toTop.bringIntoView()
}
