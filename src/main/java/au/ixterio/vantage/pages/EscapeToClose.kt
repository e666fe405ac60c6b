/*
 * A shared key handler that, on an Escape key-down, calls LogInAsk.close() and consumes the event;
 * every other key, and any key-up, passes through.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private object EscapeToClose : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean =
        if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
            LogInAsk.close()
            true
        } else false
}
