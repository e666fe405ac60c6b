/*
 * Keeps each business's list of claimed project names, read from a JSON file in Files.dir on first
 * use and cached in memory; add updates the cache and then rewrites the whole file.
 */
package au.ixterio.vantage.model

import au.ixterio.vantage.net.Files
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Projects claimed by each business, persisted to claimed-projects.json. */
object Claims {
    private var all: MutableMap<String, List<String>>? = null
    private val file get() = Files.dir.resolve("claimed-projects.json")

    private fun load(): MutableMap<String, List<String>> {
        all?.let { return it }
        // An unreadable, missing or wrongly shaped file yields an empty map rather than an error.
        val map = runCatching {
            (Json.parseToJsonElement(file.readText()) as JsonObject).mapValues { (_, v) ->
                (v as JsonArray).map { (it as JsonPrimitive).content }
            }.toMutableMap()
        }.getOrDefault(mutableMapOf())
        all = map
        return map
    }

    fun of(business: String): List<String> = load()[business] ?: emptyList()

    fun add(business: String, project: String) {
        // The "personal" business never records claims.
        if (business == "personal") return
        val a = load()
        // Names are lowercased and deduplicated, so adding "Alpha" after "alpha" leaves one entry.
        a[business] = (of(business) + project.lowercase()).distinct()
        // A failed write is ignored, and the cache keeps the new entry anyway.
        runCatching { Files.writeKeepingOld(file, JsonObject(a.mapValues { (_, v) -> JsonArray(v.map { JsonPrimitive(it) }) }).toString()) }
    }
}
