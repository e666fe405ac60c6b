package au.ixterio.vantage.pages

import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.o
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bookings for the tables page. Served from [Sample] when sample mode is on, and from the box
 * otherwise.
 */
object Tables {

    private var lastSettings: JsonObject? = null

    /**
     * Books a party. A blank phone or notes is left out of the body.
     */
    suspend fun book(
        name: String,
        phone: String?,
        size: Int,
        at: String,
        notes: String?,
        tables: List<String>?,
    ): Result<Booking> {
        if (Sample.on) return Result.success(Sample.book(name, size, at, notes, tables))

        val body = buildJsonObject {
            put("name", name)
            put("size", size)
            put("at", at)
            // Only null or empty values are left out, so a phone or notes of spaces alone is still
            // sent.
            if (!phone.isNullOrEmpty()) put("phone", phone)
            if (!notes.isNullOrEmpty()) put("notes", notes)
            // A null list leaves the key out, but an empty list is still sent as an empty array.
            tables?.let { put("tables", buildJsonArray { it.forEach { table -> add(table) } }) }
        }
        // the booking comes back nested under `booking`, not flat on the response
        return post("/cafe/bookings", body) { booking(o(it, "booking")!!) }
    }

    /**
     * Seats a party without notice. In sample mode this fails when no table is free.
     */
    suspend fun walkIn(size: Int, name: String?, tables: List<String>?): Result<Booking> {
        if (Sample.on)
            // Sample.walkIn gives null when nothing fits, and that becomes a failure with a
            // readable message.
            return Sample.walkIn(size, tables)?.let(Result.Companion::success)
                ?: Result.failure(java.lang.Exception("No table is free for $size right now."))

        val body = buildJsonObject {
            put("size", size)
            if (!name.isNullOrEmpty()) put("name", name)
            tables?.let { put("tables", buildJsonArray { it.forEach { table -> add(table) } }) }
        }
        return post("/cafe/bookings/walk-in", body) { booking(o(it, "booking")!!) }
    }

    /** Posts [action] for the booking. Returns the error message, or null on success. */
    suspend fun tap(id: String, action: String): String? {
        // Sample mode reports success for every action.
        if (Sample.on) { Sample.tap(id, action); return null }

        // The action travels in the path, so the body is an empty JSON object and the response is
        // ignored.
        return post("/cafe/bookings/$id/$action", JsonObject(emptyMap())) {}.exceptionOrNull()?.message
    }

    /**
     * Moves the booking to [at]. Returns the error message, or null on success.
     */
    suspend fun move(id: String, at: String): String? {
        if (Sample.on) { Sample.move(id, at); return null }

        val body = buildJsonObject { put("at", at) }
        return post("/cafe/bookings/$id/move", body) {}.exceptionOrNull()?.message
    }

    /**
     * Saves [st] merged over the last settings read. Returns the error message, or null on success.
     */
    suspend fun save(st: Settings): String? {
        if (Sample.on) { Sample.settings = st; return null }

        // lastSettings may still be null here, so st can be sent without anything to merge over.
        val body = json(st, lastSettings)
        return post("/cafe/bookings/settings", body) {}.exceptionOrNull()?.message
    }

    // Any failure, parsing included, is reported as the box being unreachable.
    private suspend fun <T> get(path: String, parse: (JsonObject) -> T): Result<T> {
        return try {
            val got = BoxClient.get(path, 12L)
                ?: return Result.failure(Exception("This device is not connected to a box."))
            answer(got.first.toInt(), got.second, parse)
        } catch (e: Exception) {
            Result.failure(Exception("Can't reach your box. Check Tailscale is on."))
        }
    }
}
