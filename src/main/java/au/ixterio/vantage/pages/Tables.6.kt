package au.ixterio.vantage.pages

import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.getObj
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

object Tables {
    /** The venue's time zone. */
    private val zone: ZoneId = ZoneId.of("Australia/Brisbane")

    /** Posts [body] to the box and turns its reply into a result. A missing connection or a
     *  failed call comes back as a failure with a message to show. */
    private suspend fun <T> post(path: String, body: JsonObject, parse: (JsonObject) -> T): Result<T> = try {
        BoxClient.post(path, body, 15)?.let { (code, data) -> answer(code, data, parse) }
            ?: Result.failure(Exception("This device is not connected to a box."))
    } catch (e: Exception) {
        Result.failure(Exception("Can't reach your box. Check Tailscale, then try again."))
    }

    /** A parsed value for a 200 reply that parses; otherwise a failure whose message comes from
     *  the status code or the box's error code. */
    private fun <T> answer(code: Int, data: ByteArray, parse: (JsonObject) -> T): Result<T> {
        val body = runCatching { getObj(Json.parseToJsonElement(String(data))) }.getOrNull()
        if (code == 200 && body != null) {
            // A 200 whose body fails [parse], by throwing or returning null, falls through to the
            // error mapping below.
            val value = runCatching { parse(body) }.getOrNull()
            if (value != null) return Result.success(value)
        }
        val err = BoxClient.code(data)
        return Result.failure(
            when {
                // Checked first so a missing café wins over the plain-code cases.
                code == 404 && err == "no-cafe" ->
                    Exception("This box has no caf\u00e9.")
                code == 403 ->
                    Exception("Only the owner or a manager can change this.")
                // Box error codes outside this list are shown as the message itself, first letter
                // capitalised with a full stop, e.g. "tables busy" becomes "Tables busy."; listed
                // codes get the wording below.
                err != null && err !in listOf("cafe-unreachable", "cafe-refused", "not-found", "bad-request") ->
                    Exception("${err.replaceFirstChar { it.uppercase() }}.")
                err == "cafe-unreachable" ->
                    Exception("The caf\u00e9 is not answering. Trying again.")
                else ->
                    Exception("Your box did not answer. Try again.")
            },
        )
    }

    /** "HH:MM" on the date of [local], in the venue's zone, or null when it does not parse. */
    private fun openAt(local: ZonedDateTime, hm: String): ZonedDateTime? {
        // Non-numeric parts are dropped, so "9:x" or "9:30:00" do not give exactly two parts and
        // yield null.
        val parts = hm.split(":").mapNotNull { it.toIntOrNull() }
        return if (parts.size == 2) local.toLocalDate().atTime(parts[0], parts[1]).atZone(zone) else null
    }

    /** Spreads the tables evenly down a column at [x] between [top] and [bottom], rounded to
     *  half units. */
    private fun walkwayColumn(list: List<Table>, x: Double, top: Double, bottom: Double): Map<String, Pos> {
        if (list.isEmpty()) return emptyMap()
        // Each table sits at the middle of its share: top 0, bottom 10, four tables gives 1.25,
        // 3.75, 6.25, 8.75, rounded to 1.5, 4.0, 6.5, 9.0.
        val gap = (bottom - top) / list.size
        return list.mapIndexed { i, t ->
            t.id to Pos(x, Math.round((top + gap * (i + 0.5)) * 2) / 2.0)
        }.toMap()
    }

    /** A booking as the caf\u00e9 reports it. */
    data class Booking(
        val id: String,
        val name: String,
        val size: Int,
        val at: String,
        val minutes: Int,
        val status: String,
        val tables: List<String>,
        val tableNames: List<String>? = null,
        val phoneEnd: String? = null,
        val phone: String? = null,
        val notes: String? = null,
        val source: String? = null,
        val deposit: DepositInfo? = null,
        val seatedAt: String? = null,
    )

}
