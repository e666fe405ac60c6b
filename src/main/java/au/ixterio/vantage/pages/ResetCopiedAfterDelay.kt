/*
 * Resets a copied flag to false after a 1.6-second pause.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    delay(1600); copied.value = false
}
