/*
 * Handles key presses for the code boxes. On key-down, Enter runs the supplied callback and the
 * paste shortcuts call codeBoxesPaste, and both consume the event. Any other key, and every
 * key-up, returns false and passes on.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * busy is a plain Boolean fixed when the handler is built, while tell and now stay State holders
 * so later reads see their current values.
 */
private class CodeBoxKeys(
    private val enter: () -> Unit,
    private val busy: Boolean,
    private val focus: FocusRequester,
    private val tell: State<(String) -> Unit>,
    private val now: State<String>
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.Enter) {
            enter()
            return true
        }
        if ((event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed)) ||
            (event.key == Key.Insert && event.isShiftPressed)
        ) {
            codeBoxesPaste(busy, focus, tell, now)
            return true
        }

        return false
    }
}
