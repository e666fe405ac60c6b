/*
 * Saves changed cloud phone settings, updating busy, error and note state around the call, then
 * quietly refetches the line.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Cloud
import au.ixterio.vantage.net.CloudLine
import au.ixterio.vantage.net.CloudPhone
import au.ixterio.vantage.net.CloudSettings
import kotlinx.serialization.json.JsonObject

/** Save the changed cloud phone settings, then refresh the line. */
internal suspend fun saveCloudSettings(
    b: Business,
    changes: JsonObject,
    saving: MutableState<Boolean>,
    problem: MutableState<String?>,
    note: MutableState<String?>,
    d: MutableState<CloudSettings?>,
    saved: MutableState<CloudSettings?>,
    line: MutableState<CloudLine?>,
) {
    saving.value = true
    problem.value = null
    note.value = null
    try {
        // If save returns null, the current draft becomes the saved copy, so both states still
        // match.
        val fresh = CloudPhone.save(b, changes) ?: d.value
        saved.value = fresh
        d.value = fresh
        note.value = "Saved. Used from the next call."
        // A failed or empty refresh leaves the old line in place and does not undo the save.
        runCatching { CloudPhone.get(b).first }.getOrNull()?.let { line.value = it }
    } catch (e: Exception) {
        problem.value = Cloud.words(e)
    } finally {
        saving.value = false
    }
}
