package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/**
 * Fetch the transfer list. A null result leaves [transfers] as it was.
 */
internal suspend fun loadTransfers(
    transfers: MutableState<List<MoneySend.Transfer>?>,
) {
    // Only a non-null result is written, so the last list stays shown.
    MoneySend.transfers()?.let { transfers.value = it }
}
