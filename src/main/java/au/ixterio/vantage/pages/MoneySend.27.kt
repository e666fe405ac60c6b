package au.ixterio.vantage.pages

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cancels a scheduled send. Does nothing while the page is busy; otherwise marks it busy, clears the
 * messages and runs the cancellation. On refusal the refusal is shown; on success the schedule is dropped
 * from the list, the completion note (or "Cancelled.") is shown and the schedules are reloaded.
 */
private fun cancel(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    said: androidx.compose.runtime.MutableState<String?>,
    told: androidx.compose.runtime.MutableState<String?>,
    tool: MoneyAccounts.Tool,
    cancelling: androidx.compose.runtime.MutableState<MoneySend.Schedule?>,
    schedules: androidx.compose.runtime.MutableState<List<MoneySend.Schedule>?>,
    sc: MoneySend.Schedule
) {
    if (busy.value) return
    // Set before launching, so a second tap arriving before the coroutine starts returns early.
    busy.value = true
    said.value = null
    told.value = null
    // The request runs in a non-cancellable context so it completes even if the launching scope is cancelled.
    scope.launch {
        val q = withContext(kotlinx.coroutines.NonCancellable) {
            MoneySend.cancelRequest(sc, tool)
        }
        // Cleared on both outcomes, so the pending cancellation ends even when refused.
        cancelling.value = null
        when (q) {
            is MoneySend.Answer.No -> {
                said.value = q.words
                busy.value = false
            }
            is MoneySend.Answer.Ok -> {
                val done = q.value
                // Removed by id at once, so the list drops it before the reload answers.
                schedules.value = schedules.value?.filter { it.id != sc.id }
                told.value = done.note ?: "Cancelled."
                // A null reload keeps the locally filtered list.
                MoneySend.schedules()?.let { schedules.value = it }
                busy.value = false
            }
        }
    }
}
