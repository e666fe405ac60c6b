/*
 * A key callback that passes an Enter press to connectBoxCardGo with all of the card's shared
 * state (address, key, licence, connecting, failure, step), the keyFocus requester and the
 * connected callback, so keyboard and button submits follow one path.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import au.ixterio.vantage.net.BoxFound
import au.ixterio.vantage.net.BoxSignIn

import kotlinx.coroutines.CoroutineScope

/** Pressing Enter submits the connect-box card, like its connect button. */
internal class ConnectBoxSubmitKeyHandler(
	private val scope: CoroutineScope,
	private val address: MutableState<String>,
	private val needsKey: MutableState<Boolean>,
	private val key: MutableState<String>,
	private val licence: MutableState<String>,
	private val connecting: MutableState<Boolean>,
	private val failure: MutableState<BoxSignIn.Failure?>,
	private val step: MutableState<Int>,
	private val connected: (BoxFound) -> Unit,
	private val keyFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
	override fun invoke(it: KeyEvent): Boolean {
		// Acts on KeyDown, unlike the access-key handler's KeyUp; any other key or event type
		// returns false so other handlers still see it.
		return if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
			connectBoxCardGo(scope, address, needsKey, key, licence, connecting, failure, step, connected, keyFocus)
			true
		} else {
			false
		}
	}
}
