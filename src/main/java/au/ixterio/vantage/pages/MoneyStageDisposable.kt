/*
 * Resets the shared MoneyBack.back to null whenever this disposable effect result is disposed.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult

class MoneyStageDisposable : DisposableEffectResult {
	override fun dispose() {
		MoneyBack.back = null
	}
}
