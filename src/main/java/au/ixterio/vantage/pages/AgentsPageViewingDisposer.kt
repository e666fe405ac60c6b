package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult

import au.ixterio.vantage.data.AgentWatch

/** Clears the currently viewed room when the page leaves composition. */
class AgentsPageViewingDisposer : DisposableEffectResult {
    override fun dispose() {
        // After leaving the page, no room counts as being viewed.
        AgentWatch.viewing = null
    }
}
