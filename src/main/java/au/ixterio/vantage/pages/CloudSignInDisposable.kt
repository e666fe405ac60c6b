/*
 * Cancels whatever job the shared state holds when the effect is disposed; a null job is skipped.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class CloudSignInDisposable(
    private val signIn: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        signIn.value?.cancel()
    }
}
