/*
 * Wraps a callback as a Compose disposable result, calling it each time dispose runs.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult

internal class OnDisposeResult(val onDisposeEffect: () -> Unit) : DisposableEffectResult
{
    override fun dispose()
    {
        onDisposeEffect()
    }
}
