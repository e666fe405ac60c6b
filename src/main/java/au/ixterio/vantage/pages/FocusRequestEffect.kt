package au.ixterio.vantage.pages

import androidx.compose.ui.focus.FocusRequester

/** Requests focus for the price field once launched. */
private class FocusRequestEffect(private val focus: FocusRequester) {
    /**
     * Suspends so it can run from a coroutine once the price field has been composed.
     */
    suspend operator fun invoke() {
        focus.requestFocus()
    }
}
