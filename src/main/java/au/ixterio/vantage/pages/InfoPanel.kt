package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared open/closed state of the info panel. */
object InfoPanel {
    /**
     * Compose state, so readers recompose when `open` flips; starts closed.
     */
    var open by mutableStateOf(false)
}
