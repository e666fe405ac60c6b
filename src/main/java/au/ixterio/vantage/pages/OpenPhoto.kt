/*
 * Reads id, name and size from a photo's JSON, falling back to defaults, and opens it as an image
 * attachment.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

private suspend fun openPhoto(f: JsonObject) {
    val id = str(f, "id") ?: ""
    val name = str(f, "name") ?: "photo"
    val size = int_(f, "size") ?: 0
    saveAndOpen(Att(id, name, "image", size))
}
