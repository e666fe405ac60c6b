package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Holds the states, not the jobs, so jobs started after composition are still cancelled.
 */
internal class MoneySendPageDisposable(
    private val pollJob: MutableState<Job?>,
    private val tJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        // Cancel the poll and timer jobs when the page leaves composition.
        pollJob.value?.cancel()
        tJob.value?.cancel()
    }
}
