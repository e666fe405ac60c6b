/*
 * Key-event callback that runs the given close action on Escape and marks that event consumed.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Closes the popup when Escape is pressed.
private class ThinkMenuPopupKeyHandler(
    private val close: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        // Only key-down counts, so the matching key-up passes through unhandled.
        if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { close(); return true }
        return false
    }
}
