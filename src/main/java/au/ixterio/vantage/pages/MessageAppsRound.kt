package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Leave one app: a success bumps the round, a failure records the problem. */
suspend fun sendMessageAppsRound(
    businessId: String,
    acc: MsgAccount,
    round: MutableState<Int>,
    problem: MutableState<String?>,
) {
    Messages.targetId = businessId
    // On failure round stays unchanged and problem gets the error message.
    Messages.disconnect(acc.id).onFailure { problem.value = it.message }
        .onSuccess { round.value = round.value + 1 }
}
