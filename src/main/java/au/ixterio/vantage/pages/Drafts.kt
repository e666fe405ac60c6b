/*
 * Keeps text drafts per id in one JSON object file, read once into a cached map and rewritten
 * whole on each set.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.net.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Your chat drafts, kept on this machine in the app's own files. */
object Drafts {
    private val file get() = Files.dir.resolve("chat-drafts.json")
    private var all: MutableMap<String, String>? = null

    /**
     * The file is read only on first use; a missing or unparsable file becomes an empty map,
     * cached all the same.
     */
    private fun load(): MutableMap<String, String> = all ?: runCatching {
        Json.parseToJsonElement(file.readText()).jsonObject
            .mapValues { it.value.jsonPrimitive.content }.toMutableMap()
    }.getOrElse { mutableMapOf() }.also { all = it }

    fun get(id: String): String = load()[id] ?: ""

    fun set(id: String, text: String) {
        val m = load()
        // Blank text deletes the entry, so get then falls back to its default.
        if (text.isBlank()) m -= id else m[id] = text
        runCatching {
            Files.writeKeepingOld(file, JsonObject(m.mapValues { JsonPrimitive(it.value) }).toString())
        }
    }
}
