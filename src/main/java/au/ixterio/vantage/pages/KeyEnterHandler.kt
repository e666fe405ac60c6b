/*
 * Handles key events for the price field: an Enter key-down hands the typed text, the setter and
 * the open flag to usePrice and consumes the event, while every other event passes through.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Key handler for the price field: Enter applies the typed price. */
private class KeyEnterHandler(
    private val typed: MutableState<String>,
    private val set: (Double) -> Unit,
    private val open: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Checking for KeyDown makes one Enter press apply the price once, not again on its KeyUp.
        if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) {
            usePrice(typed, set, open)
            return true
        }
        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false
    }
}
