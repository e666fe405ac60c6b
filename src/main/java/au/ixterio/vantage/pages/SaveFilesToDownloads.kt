/*
 * Fetches each upload, writes it into a folder named after the room, then reports how many were
 * saved.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.str
import java.awt.Desktop
import java.io.File
import kotlinx.serialization.json.JsonObject

// Save the given files into ~/Downloads/<RoomName>/ and open the folder.
internal suspend fun saveFilesToDownloads(room: Room, files: List<JsonObject>, saved: MutableState<String?>) {
    val base = File(System.getProperty("user.home"), "Downloads")
    val dirName = room.title.replace(Regex("[\\\\/:*?\"<>|]"), " ").trim()
    val dir = File(base, dirName).apply { mkdirs() }
    var n = 0
    for (f in files) {
        // Uploads whose download returns null are skipped and not counted.
        val bytes = ChatApi.bytes("uploads/${str(f, "id")}") ?: continue
        // Strip path separators so a server-supplied name cannot escape the folder
        val name = (str(f, "name") ?: "file").replace(Regex("[\\\\/:*?\"<>|]"), " ")
        var out = File(dir, name)
        var i = 2
        // Adds a counter before the extension until the name is free, e.g. report.pdf becomes
        // report (2).pdf.
        while (out.exists()) { out = File(dir, "${name.substringBeforeLast('.')} ($i)${if (name.contains('.')) "." + name.substringAfterLast('.') else ""}"); i++ }
        // Failed writes are ignored and not counted.
        runCatching { out.writeBytes(bytes); n++ }
    }
    saved.value = "Saved ${n} to Downloads"
    runCatching { Desktop.getDesktop().open(dir) }
}
