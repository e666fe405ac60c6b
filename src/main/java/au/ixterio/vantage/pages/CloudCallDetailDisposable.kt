/*
 * Ties the recording player's lifetime to the call detail composable: the effect returns a result
 * object whose dispose closes the player.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult

import au.ixterio.vantage.net.CloudCall
import au.ixterio.vantage.net.CloudCalls

private class CloudCallDetailDisposable(private val player: RecordingPlayer) : DisposableEffectResult {
    override fun dispose() = player.close()
}

@Composable
fun CloudCallDetail(store: CloudCalls, player: RecordingPlayer, call: CloudCall, onBack: () -> Unit) {
    // Release the player when the page leaves composition.
    DisposableEffect(call.id) {
        // Because the effect is keyed on call.id, switching to another call disposes this result
        // and closes the player before the effect runs again.
        CloudCallDetailDisposable(player)
    }
}
