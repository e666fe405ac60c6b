package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Whether the app window is active, shared app-wide as compose state.
 */
object Focus {
  /**
   * Starts true, so the window counts as active before any focus change.
   */
  var active by mutableStateOf(true)
}
