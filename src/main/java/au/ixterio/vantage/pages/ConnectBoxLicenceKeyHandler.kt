/*
 * A key callback that turns an Enter press into a focus request on the licence field; boxScope
 * serves only as the receiver for runCatching.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Pressing Enter moves focus to the licence field. Focus failures are ignored.
 */
internal class ConnectBoxLicenceKeyHandler(
	private val boxScope: BoxScope,
	private val licenceFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
	override fun invoke(it: KeyEvent): Boolean {
		return if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
			// Enter is still consumed below even when requestFocus throws.
			boxScope.runCatching { licenceFocus.requestFocus() }
			true
		} else {
			false
		}
	}
}
