package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/**
 * Saves [n] and returns what the save gave back; when that is null, the
 * [changing] flag is cleared as well.
 */
internal suspend fun saveAndSettle(n: Int, save: suspend (Int) -> String?, changing: MutableState<Boolean>): String? {
    // A non-null reply leaves changing set; only null clears it.
    val reply = save(n)
    if (reply == null) changing.value = false
    return reply
}
