package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The connector the marketplace should open on. */
object ConnectorsFocus {
    /**
     * Snapshot state, so composables reading it recompose whenever it changes.
     */
    var name: String? by mutableStateOf(null)
}
