package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.net.BoxClient
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The setup call: reading the offered times from the box and booking the one picked,
 * plus the date and time formatting used to show them.
 */
object ConnectCall {
    /** A slot, by its absolute start and end time in ms. */
    data class Slot(val start: Double, val end: Double)

    /** A day with its free slots, keyed by its date. */
    data class Day(val date: String, val slots: List<Slot>)

    /** The offered days, plus the slot already booked, if any. */
    data class Slots(val days: List<Day>, val booked: Slot?)

    /**
     * Read on every call, so a change to the device's zone shows in the next formatted time.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /**
     * toLong drops any fraction of a millisecond, so 1.5 and 1.9 both land on the same instant.
     */
    private fun at(ms: Double): ZonedDateTime = Instant.ofEpochMilli(ms.toLong()).atZone(zone)

    /**
     * A slot start as a clock time in the device's own zone: 9:00 am.
     *
     * Returned lowercase.
     */
    fun time(ms: Double): String = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH)
        .format(at(ms)).lowercase()

    /** A slot start as a date and time: Wed 22 Jul, 9:00 am. */
    fun `when`(ms: Double): String =
        DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH).format(at(ms)) + ", " + time(ms)

    /** The day a slot is on, short: "Wed". */
    fun weekday(ms: Double): String =
        DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH).format(at(ms))

    /** The date a slot is on: "22". */
    fun dayNumber(ms: Double): String = at(ms).dayOfMonth.toString()

    /** The month a slot is in, short: "Jul". */
    fun month(ms: Double): String =
        DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH).format(at(ms))

    /** The `error` the box wrote, or the fallback if there is none or the body can't be read. */
    private fun problem(bytes: ByteArray, fallback: String): String = runCatching {
        val body = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        body["error"]?.jsonPrimitive?.content
    }.getOrNull() ?: fallback

    /** The times offered for the call, as read by the box. */
    suspend fun slots(): Result<Slots> {
        val got = runCatching { BoxClient.get("/setup/connect-slots", 40L) }.getOrNull()
            ?: return Result.failure(Exception("This computer cannot reach your box. Check Tailscale is on, then try again."))
        val (status, bytes) = got
        // Only 200 counts; any other status, including other 2xx codes, is a failure.
        if (status != 200) {
            return Result.failure(
                Exception(problem(bytes, "IxteRio's calendar can't be read just now. Try again in a minute."))
            )
        }
        // Only the status is checked above, so a 200 body that isn't a JSON object throws here
        // rather than giving a failure.
        val body = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
        // No days, or days that aren't an array, gives an empty list; each day present must have a
        // date and a slots array.
        val days = (body["days"] as? JsonArray).orEmpty().map { day ->
            val d = day.jsonObject
            Day(
                date = d["date"]!!.jsonPrimitive.content,
                slots = (d["slots"] as JsonArray).map { it.jsonObject.slot() },
            )
        }
        // The slot already booked, if any.
        val booked = (body["booked"] as? JsonObject)?.slot()
        return Result.success(Slots(days, booked))
    }

    /** Books the slot picked, along with the chosen tools and rate. */
    suspend fun book(s: Slot, tools: List<String>, free: Boolean, price: Int): Result<Slot> {
        // A failure while building the body or while posting both give the same can't-reach
        // message.
        val got = runCatching {
            val body = buildJsonObject {
                // Only the start identifies the slot; its end is not sent.
                put("start", s.start)
                put("tools", JsonArray(tools.map { JsonPrimitive(it) }))
                put("free", free)
                put("price", price)
            }
            BoxClient.post("/setup/connect-book", body, 40L)
        }.getOrNull()
            ?: return Result.failure(Exception("This computer cannot reach your box. Check Tailscale is on, then try again."))
        val (status, bytes) = got
        if (status != 200) {
            return Result.failure(Exception(problem(bytes, "That did not book just now. Try again.")))
        }
        // The slot returned is the one passed in; the reply body is not read on success.
        return Result.success(s)
    }

    /** One offered slot, as the box wrote it: a start and end in ms. */
    private fun JsonObject.slot(): Slot = Slot(
        start = this["start"]!!.jsonPrimitive.double,
        end = this["end"]!!.jsonPrimitive.double,
    )
}

/**
 * Reads the offered times into [loaded]. The first load opens on the day with this person's
 * booked time, else the first day; a failure leaves its reason in [problem].
 */
suspend fun loadSlots(
    loaded: MutableState<ConnectCall.Slots?>,
    problem: MutableState<String?>,
    day: MutableState<String?>,
) {
    ConnectCall.slots().onSuccess {
        loaded.value = it
        problem.value = null
        if (day.value == null) {
            day.value = it.booked?.let { b ->
                it.days.firstOrNull { d -> d.slots.any { s -> s.start == b.start } }?.date
            } ?: it.days.firstOrNull()?.date
        }
    }.onFailure { problem.value = it.message }
}
