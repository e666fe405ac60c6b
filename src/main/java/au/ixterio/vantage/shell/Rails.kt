package au.ixterio.vantage.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Session state of the collapsible rails, held in process memory only.
 */
object Rails {
    /**
     * Starts open on every launch, since nothing stores it.
     */
    var moneyOpen by mutableStateOf(true)
}
