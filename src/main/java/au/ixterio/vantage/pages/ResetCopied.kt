package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Lets the copied state fade back to the resting label on its own after a short pause. */
suspend fun resetCopied(copied: MutableState<Boolean>) {
    // If this coroutine is cancelled during the pause, copied stays true.
    delay(1600)
    copied.value = false
}
