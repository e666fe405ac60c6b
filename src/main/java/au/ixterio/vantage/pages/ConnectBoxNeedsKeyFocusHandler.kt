package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Pressing Enter moves focus to the key field when a key is needed, otherwise to the
 * licence field. Focus failures are ignored. */
internal class ConnectBoxNeedsKeyFocusHandler(
	private val boxScope: BoxScope,
	private val keyFocus: FocusRequester,
	private val licenceFocus: FocusRequester,
	private val needsKey: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
	override fun invoke(it: KeyEvent): Boolean {
		// Acts on key-down and always reports Enter as handled, even when the focus request fails.
		return if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
			// needsKey is read at press time, so later changes to it take effect.
			boxScope.runCatching { if (needsKey.value) keyFocus.requestFocus() else licenceFocus.requestFocus() }
			true
		} else {
			false
		}
	}
}
