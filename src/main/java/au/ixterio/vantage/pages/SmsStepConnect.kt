package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

// connects the picked number over sms, then reports done or the problem
class SmsStepConnect(
    private val picked: MutableState<String?>,
    private val done: () -> Unit,
    private val problem: MutableState<String?>,
    private val working: MutableState<Boolean>,
) {
    suspend fun run() {
        // picked must be set before run is called, or this throws
        val n = picked.value!!
        Messages.connect("sms", mapOf("number" to n)).onSuccess { done() }
            .onFailure { problem.value = it.message }
        // cleared after either outcome, so success and failure both stop the working state
        working.value = false
    }
}
