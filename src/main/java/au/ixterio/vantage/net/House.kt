/*
 * Keeps the house connection address and key in memory, mirroring files under house/ in the data
 * folder; save writes both and then reloads, while signOut sets both files aside and clears them,
 * so on becomes false.
 */
package au.ixterio.vantage.net

import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.io.resolve

object House {
    var address: String? = null; private set
    var key: String? = null; private set
    val on: Boolean get() = address != null && key != null

    fun load() {
        address = Files.readText("house/connection.json")?.let {
            // JSON that fails to parse leaves address null instead of throwing.
            runCatching { Json.parseToJsonElement(it).obj.str("address") }.getOrNull()
        }
        // A blank key file counts as no key.
        key = Files.readText("house/key")?.takeIf { it.isNotBlank() }
    }

    fun save(address: String, key: String) {
        val conn = buildJsonObject {
            put("address", address); put("connectedAt", Instant.now().toString())
        }
        Files.writeKeepingOld(Files.dir.resolve("house/connection.json"), conn.toString())
        Files.writeKeepingOld(Files.dir.resolve("house/key"), key)
        // Reload so the fields come from disk, not from the arguments.
        load()
    }

    fun signOut() {
        Files.setAside(Files.dir.resolve("house/key"))
        Files.setAside(Files.dir.resolve("house/connection.json"))
        address = null; key = null
    }
}
