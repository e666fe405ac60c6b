/*
 * Keeps the app's business list as Compose state, saves it to a JSON file and syncs user-added
 * entries from the server. `all` puts the added entries between the built-in ixterio and personal
 * entries, then reorders them by `order`. The move and reset methods rewrite `order` and save
 * straight away. `load` restores both lists from disk, and `refresh` replaces `added` with the
 * server's non-built-in entries, fetching changed logos first. `toJson` and `fromJson` convert
 * entries to and from the file format.
 */
package au.ixterio.vantage.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.net.Marks
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import au.ixterio.vantage.theme.Theme

import java.io.File

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The set of businesses the app surfaces.
 */
object Businesses {

    /**
     * Entries other than the two built-ins; `refresh` replaces it as a whole.
     */
    var added by mutableStateOf<List<Business>>(emptyList())

    /** The user's chosen front-to-back order, by id. */
    var order by mutableStateOf<List<String>>(emptyList())

    /**
     * Built-in ixterio always starts and personal always ends the list before the user's order
     * is applied.
     */
    val all: List<Business> get() = sorted(listOf(Business.ixterio) + added + listOf(Business.personal))

    /** Selectable businesses (excludes Personal). */
    val tagged: List<Business> get() = all.filter { it.id != "personal" }

    /**
     * Ids listed in `order` come first, by their position there; unlisted ones follow in their
     * original relative order, using the index as tie-break. Example: order [b] with [ixterio, a,
     * b, personal] gives [b, ixterio, a, personal].
     */
    private fun sorted(list: List<Business>): List<Business> =
        if (order.isEmpty()) list
        else list.withIndex().sortedWith { a, b ->
            val x = order.indexOf(a.value.id)
            val y = order.indexOf(b.value.id)
            when {
                x >= 0 && y >= 0 -> x - y
                x >= 0 -> -1
                y >= 0 -> 1
                else -> a.index - b.index
            }
        }.map { it.value }

    /**
     * The path is resolved again on each access.
     */
    private val file: File get() = Files.dir.resolve("businesses.json")

    fun load() {
        // Any failure to read or parse the file returns early and leaves the current state
        // untouched.
        val root = runCatching { Json.parseToJsonElement(file.readText()).obj }.getOrNull() ?: return
        order = strings(root, "order")
        added = list(root, "added").map { fromJson(it) }
    }

    private fun save() {
        val root = buildJsonObject {
            put("order", JsonArray(order.map { JsonPrimitive(it) }))
            put("added", JsonArray(added.map { toJson(it) }))
        }
        // Write errors are swallowed, so the in-memory state can run ahead of the file.
        runCatching { Files.writeKeepingOld(file, root.toString()) }
    }

    /**
     * The order is rebuilt from the full current list, so every id gets an explicit slot. For
     * example, moveToFront("a") on [ixterio, a, personal] gives [a, ixterio, personal].
     */
    fun moveToFront(id: String) { order = listOf(id) + all.map { it.id }.filter { it != id }; save() }
    fun moveToEnd(id: String) { order = all.map { it.id }.filter { it != id } + id; save() }
    fun resetOrder() { order = emptyList(); save() }
    fun keepOrder(ids: List<String>) { order = ids; save() }

    /** Pull the server's business list. */
    suspend fun refresh() {
        // Does nothing when the API isn't ready, and a failed fetch also returns without changes.
        if (!AgentsApi.ready) return
        val json = runCatching { list(AgentsApi.get("businesses").obj, "businesses") }
            .getOrNull() ?: return
        // Entries flagged builtIn are dropped. Missing fields fall back to empty strings, false or
        // default colours, and the symbol is always briefcase.fill.
        val remote = json.filter { bool(it, "builtIn") != true }.map {
            val c = it.o("colours")
            val id = str(it, "id") ?: ""
            Business(
                id = id,
                name = str(it, "name") ?: "",
                line = str(it, "line") ?: "",
                symbol = "briefcase.fill",
                quotes = bool(it, "quotes") ?: false,
                theme = if (c != null) Theme(
                    str(c, "accent") ?: "#163300",
                    str(c, "paper") ?: "#F4F4F2",
                    str(c, "ink") ?: "#141414",
                ) else null,
                addedByUser = true,
                kind = str(it, "kind"),
                tools = if (it["tools"] != null) strings(it, "tools") else null,
                logoVersion = dbl(it, "logoVersion"),
                storeApi = str(it.o("store"), "api"),
                storeKey = str(it.o("store"), "key"),
            )
        }
        for (b in remote) {
            val had = added.firstOrNull { it.id == b.id }
            // A new or changed version fetches once; otherwise it is
            // already on disk.
            if (b.logoVersion != null && (had?.logoVersion != b.logoVersion || Marks.file(b.id) == null)) {
                val bytes = AgentsApi.bytes("businesses/${b.id}/logo")
                if (bytes != null) { Marks.save(b.id, bytes); Images.forget(b.id) }
            }
        }
        // Compares with Business equality, so the file is rewritten only when something changed.
        if (remote != added) { added = remote; save() }
    }

    /**
     * Optional fields are written only when non-null; a store object always carries kind "medusa"
     * and an empty key if none is set.
     */
    private fun toJson(b: Business): JsonObject = buildJsonObject {
        put("id", b.id); put("name", b.name); put("line", b.line); put("quotes", b.quotes)
        b.symbol?.let { put("symbol", it) }
        b.kind?.let { put("kind", it) }
        b.tools?.let { put("tools", JsonArray(it.map { tool -> JsonPrimitive(tool) })) }
        b.theme?.let {
            put("colours", buildJsonObject {
                put("accent", it.accent); put("paper", it.paper); put("ink", it.ink)
            })
        }
        b.logoVersion?.let { put("logoVersion", it) }
        if (b.storeApi != null) {
            put("store", buildJsonObject {
                put("kind", "medusa"); put("api", b.storeApi); put("key", b.storeKey ?: "")
            })
        }
    }

    /**
     * Reads the same shape `toJson` writes, keeping the stored symbol, and marks every entry as
     * added by the user.
     */
    private fun fromJson(r: JsonObject): Business {
        val c = r.o("colours")
        return Business(
            id = str(r, "id") ?: "",
            name = str(r, "name") ?: "",
            line = str(r, "line") ?: "",
            symbol = str(r, "symbol"),
            quotes = bool(r, "quotes") ?: false,
            theme = if (c != null) Theme(
                str(c, "accent") ?: "#163300",
                str(c, "paper") ?: "#F4F4F2",
                str(c, "ink") ?: "#141414",
            ) else null,
            addedByUser = true,
            kind = str(r, "kind"),
            tools = if (r["tools"] != null) strings(r, "tools") else null,
            logoVersion = dbl(r, "logoVersion"),
            storeApi = str(r.o("store"), "api"),
            storeKey = str(r.o("store"), "key"),
        )
    }
}
