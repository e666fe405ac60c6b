/*
 * Posts an empty body to mail/disconnect; only when that post reports success does it clear the
 * disconnecting flag and increment round.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject

internal suspend fun emailSettingsDisconnect(q: String, problem: MutableState<String?>, disconnecting: MutableState<Boolean>, round: MutableState<Int>) {
    if (emailSettingsPagePost(q, problem, "mail/disconnect", buildJsonObject { })) {
        disconnecting.value = false
        round.value = round.value + 1
    }
}
