package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult

/** Run when the cards page leaves composition: hides the state and clears its undo history. */
internal class CardsPageDisposable(private val st: CS) : DisposableEffectResult {
    /**
     * Clearing undo means a returning page starts with no undo steps.
     */
    override fun dispose() { st.hide(); st.undo.clear() }
}
