/*
 * Holds the screen's mutable states and done callback so a key listener can pass an Enter release
 * to accessKeyScreenGo, which reads and updates those same states.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import au.ixterio.vantage.net.Failure

import kotlinx.coroutines.CoroutineScope

/** Releasing Enter on the access-key screen runs the same action as its Continue button. */
internal class AccessKeyEnterHandler(
	private val ready: Boolean,
	private val scope: CoroutineScope,
	private val address: MutableState<String>,
	private val connecting: MutableState<Boolean>,
	private val failure: MutableState<Failure?>,
	private val done: () -> Unit,
	private val key: MutableState<String>,
) : (KeyEvent) -> Boolean {
	override fun invoke(it: KeyEvent): Boolean {
		// Only KeyUp counts, so the Enter press itself returns false and is passed on; the action
		// runs once per release.
		return if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) {
			accessKeyScreenGo(ready, scope, address, connecting, failure, done, key)
			true
		} else {
			false
		}
	}
}
