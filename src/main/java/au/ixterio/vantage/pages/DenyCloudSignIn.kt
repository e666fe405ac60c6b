package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.CloudWaiting

/** Turn the waiting sign-in away and drop it from the list. */
internal suspend fun denyCloudSignIn(
    w: CloudWaiting,
    note: MutableState<String?>,
    waiting: MutableState<List<CloudWaiting>>,
) {
    // No name is sent when turning away. A thrown error leaves the entry in the list.
    val s = CloudAccount.answer(w.id, false, null) ?: "Turned away."
    note.value = s
    waiting.value = waiting.value.filter { it.id != w.id }
}
