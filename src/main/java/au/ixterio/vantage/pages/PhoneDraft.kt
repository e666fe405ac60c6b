package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Editable phone settings read from one JSON object; body() rebuilds the object to send back. */
internal class PhoneDraft(j: JsonObject?) {
    var on by mutableStateOf(j.bool("on") ?: true)
    var about by mutableStateOf(j.str("about").orEmpty())
    var sales by mutableStateOf(j.str("sales").orEmpty())
    var ownerName by mutableStateOf(j.str("ownerName").orEmpty())
    var assistantName by mutableStateOf(j.str("assistantName").orEmpty())
    /** Shown as spokenNumber gives it; body() strips the whitespace */
    var transferTo by mutableStateOf(j.str("transferTo")?.spokenNumber().orEmpty())
    /**
     * Absent keys fall back to 30-minute slots and a ring backup.
     */
    var slotMinutes by mutableStateOf(j.int_("slotMinutes") ?: 30)
    var backup by mutableStateOf(j.str("backup") ?: "ring")
    var backupTo by mutableStateOf(j.str("backupTo")?.spokenNumber().orEmpty())
    /** Not editable here; sent back as read */
    val maxMinutes = j.int_("maxMinutes") ?: 10
    /** day id -> first window as (from, to); null when there is none */
    val hours = mutableStateMapOf<String, Pair<String, String>?>()
    private val start: String

    init {
        val h = j.o("hours")
        for ((code, _) in days) {
            // Only each day's first window is kept, and body() writes back just that one.
            val window = (h?.get(code) as? JsonArray)?.firstOrNull() as? JsonArray
            hours[code] = window?.let {
                val from = (it.getOrNull(0) as? JsonPrimitive)?.content
                val to = (it.getOrNull(1) as? JsonPrimitive)?.content
                // A window missing either end counts as no window.
                if (from != null && to != null) from to to else null
            }
        }
        // Taken after hours is filled, so a fresh draft is unchanged; edits that only add
        // whitespace to numbers also compare equal.
        start = body().toString()
    }

    fun body(): JsonObject = buildJsonObject {
        put("on", on)
        put("about", about)
        put("slotMinutes", slotMinutes)
        put("transferTo", transferTo.filterNot { it.isWhitespace() })
        put("maxMinutes", maxMinutes)
        // every day is written; a day without a window gets an empty array
        put("hours", buildJsonObject {
            // Day codes outside days are dropped when the body is rebuilt.
            for ((code, _) in days) put(code, JsonArray(hours[code]?.let {
                listOf(JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.second))))
            }.orEmpty()))
        })
        put("sales", sales)
        put("ownerName", ownerName)
        put("assistantName", assistantName)
        put("backup", backup)
        put("backupTo", backupTo.filterNot { it.isWhitespace() })
    }

    /**
     * Rebuilds the body on every read; body() fixes key order, so comparing strings is reliable.
     */
    val changed: Boolean get() = body().toString() != start
}
