package au.ixterio.vantage.net

import java.io.File

/** PNG marks stored as files under `marks/<id>.png`. */
object Marks {
    fun file(id: String): File? = Files.find("marks/$id.png")
    fun save(id: String, png: ByteArray) {
        // Saving always writes under Files.dir, while lookup goes through Files.find.
        Files.writeBytes(Files.dir.resolve("marks/$id.png"), png)
    }
}
