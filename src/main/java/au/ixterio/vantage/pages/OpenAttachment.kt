package au.ixterio.vantage.pages

import au.ixterio.vantage.net.int
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonObject

private suspend fun openAttachment(f: Att) {
    // any problem text returned by saveAndOpen is dropped here.
    saveAndOpen(f)
}

// Builds an attachment from the file's JSON, then saves and opens it.
internal suspend fun openAttachment(f: JsonObject) {
    // Missing fields fall back to defaults, so an attachment is always built.
    val meta = Att(id = str(f, "id") ?: "", name = str(f, "name") ?: "file",
        kind = str(f, "kind") ?: "", size = int(f, "size") ?: 0)
    saveAndOpen(meta)
}
