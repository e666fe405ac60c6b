package au.ixterio.vantage.net

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Theme
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * What a box connection was made with.
 */
object BoxConnection {

    /**
     * A getter, so each use follows the shelf open at that moment.
     */
    private val file get() = BoxShelf.open.resolve("connection.json")

    /**
     * Which business this saved connection is to, read without deciding anything
     * else about it.
     */
    fun idIn(f: File): String? = runCatching {
        val o = Json.parseToJsonElement(f.readText()).obj
        o.o("business")?.str("id")
    }.getOrNull()

    /**
     * Which account a saved connection belonged to, read without deciding
     * anything about it. A saved connection with no account at all answers null.
     */
    fun accountIn(f: File): String? = runCatching {
        Json.parseToJsonElement(f.readText()).obj.str("account")
    }.getOrNull()

    /**
     * Stamp a saved connection with the account now running. Nothing else about
     * the connection is touched; an unreadable file is left alone.
     */
    fun claim(f: File, account: String) {
        val o = runCatching { Json.parseToJsonElement(f.readText()).obj }.getOrNull() ?: return
        // Adding the pair replaces any account already stamped, and every other key is kept as it
        // was.
        Files.writeKeepingOld(f, JsonObject(o + ("account" to JsonPrimitive(account))).toString())
    }

    /**
     * The saved connection in [f], or null when it cannot be read.
     *
     * connectedAt falls back to the empty string when it is missing.
     */
    fun read(f: File): Saved? = runCatching {
        val obj = Json.parseToJsonElement(f.readText()).obj
        // runCatching is inline, so this return leaves read itself with null, as a missing or
        // unreadable business does.
        val business = obj.o("business")?.let { parse(it) } ?: return null
        Saved(business, obj.str("connectedAt").orEmpty())
    }.getOrNull()

    class Saved(val business: Business, val connectedAt: String)

    /** Null when the business has no id or cannot be read. */
    private fun parse(b: JsonObject): Business? = runCatching {
        // A missing id throws here, and runCatching turns that into null rather than a business
        // with no id.
        Business(
            id = b.str("id")!!,
            name = b.str("name") ?: "Your business",
            domain = "",
            glyph = "shippingbox",
            theme = Theme(
                accent = b.str("accent") ?: "#163300",
                paper = b.str("paper") ?: "#F3F1EC",
                ink = b.str("ink") ?: "#161614",
            ),
            box = true,
            tools = b.strings("tools"),
        )
    }.getOrNull()

    fun save(b: Business, address: String) {
        // Read the old file before it is overwritten, so a save with no running account keeps the
        // account stamped earlier instead of dropping it.
        val account = BoxShelf.account ?: accountIn(file)
        val o = buildJsonObject {
            put("address", address)
            put("connectedAt", Instant.now().toString())
            if (account != null) put("account", account)
            putJsonObject("business") {
                put("id", b.id)
                put("name", b.name)
                // With no theme, no colours are written, and parse later falls back to its
                // defaults.
                b.theme?.let {
                    put("accent", it.accent)
                    put("paper", it.paper)
                    put("ink", it.ink)
                }
                // Null tools still write an empty array.
                putJsonArray("tools") { b.tools?.forEach { add(it) } }
            }
        }
        Files.writeKeepingOld(file, o.toString())
    }

    fun business(): Business? = read(file)?.business

    /**
     * Set the connection file aside rather than deleting it.
     */
    fun setAside() {
        Files.setAside(file)
    }
}
