package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.CloudWaiting

/** Approve the waiting sign-in and drop it from the list. */
internal suspend fun approveCloudSignIn(
    w: CloudWaiting,
    n: String,
    note: MutableState<String?>,
    waiting: MutableState<List<CloudWaiting>>,
) {
    // Server text is shown when given, else the fixed text. If answer throws, the entry stays
    // listed.
    val s = CloudAccount.answer(w.id, true, n) ?: "Done. That device is signed in."
    note.value = s
    waiting.value = waiting.value.filter { it.id != w.id }
}
