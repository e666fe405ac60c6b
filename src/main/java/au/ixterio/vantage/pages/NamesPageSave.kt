/*
 * Saves the edited address rows and the only flag in one POST, calling done on success and storing
 * any exception's message in problem.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import au.ixterio.vantage.net.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun namesPageSave(q: String, done: () -> Unit, rows: SnapshotStateList<Pair<String, String>>, only: MutableState<Boolean>, problem: MutableState<String?>, working: MutableState<Boolean>) {
    try {
        Route.request("POST", "mail/addresses?$q", buildJsonObject {
            // Rows with a blank address are skipped, and addresses are trimmed while names go as
            // typed.
            put("addresses", JsonArray(rows.filter { it.first.isNotBlank() }.map { (a, n) -> buildJsonObject { put("address", a.trim()); put("name", n) } }))
            put("only", only.value)
        }, 60L)
        done()
    } catch (e: Exception) { problem.value = e.message }
    // Cleared after both success and failure.
    working.value = false
}
