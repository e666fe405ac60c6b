package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

object MoneySend {

    class Every(val every: String?, val until: String? = null, val count: Int? = null)

    // The state of one payment, with its time.
    class PayState(val state: String?, val at: String?)

    val transferKinds: Set<String>

    val SYD: ZoneId

    private fun every(o: JsonObject?) = o?.let {
        Every(it.str("every"), it.str("until"), it.int("count"))
    }

    fun tint(status: String?): Color = when (status) {
        "sent" -> Look.good
        "held", "returned", "failed" -> Look.warn
        "cancelled" -> Look.ink3
        else -> Look.ink2
    }

    // Today's date in the SYD zone.
    fun today(): LocalDate = LocalDate.now(SYD)

    // Formats the first ten characters as a date, or gives the input back if they don't parse.
    fun day(ymd: String?): String = ymd?.let {
        // Locale.US keeps weekday and month names in English whatever the device locale.
        runCatching { LocalDate.parse(it.take(10)).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)) }.getOrDefault(it)
    } ?: ""

    fun day(d: LocalDate): String = day(d.toString())

    /**
     * Null or unknown values fall back to "monthly".
     */
    fun often(every: String?) = mapOf("week" to "weekly", "fortnight" to "fortnightly", "month" to "monthly")[every] ?: "monthly"

    // The recurrence line for a schedule.
    fun whenLine(s: Schedule): String {
        val rep = s.every ?: return "Scheduled for ${day(s.next)}"
        // An end date wins over a count; with neither, the line just stops after the next date.
        val tail = rep.until?.let { ", until ${day(it)}" }
            ?: rep.count?.let { ", $it payments" } ?: ""
        return "Repeats ${often(rep.every)}, next ${day(s.next)}$tail"
    }

    suspend fun schedules(): List<Schedule>? {
        if (sample) { delay(120); return Sample.schedules.toList() }
        return runCatching {
            // runCatching is inline, so this return leaves schedules() itself with null rather
            // than only the lambda.
            val (code, body) = call("GET", "connectors/schedules") ?: return null
            val j = json(body)
            if (code != 200 || j == null) return null
            j.list("schedules").map {
                Schedule(
                    it.str("id").orEmpty(), it.str("kind"), it.str("toolName"), it.str("name"),
                    it.dbl("amount"), it.str("currency"), it.str("fromName"), it.str("reference"),
                    it.str("next"), every(it.o("repeat")), it.bool("remit") == true,
                    it.bool("paused") == true, it.str("skipping")
                )
            }.filter { it.id.isNotEmpty() }
        }.getOrElse { if (it is CancellationException || it !is Exception) throw it; null }
    }

    // Reads the state of one payment.
    suspend fun payment(kind: String, id: String): PayState? {
        if (sample) {
            // The shared poll counter makes the first sample poll report "on its way" and every
            // later one "paid".
            delay(100); Sample.polls += 1
            return PayState(if (Sample.polls >= 2) "paid" else "on its way", Instant.now().toString())
        }
        return runCatching {
            // URL-encoding keeps an id containing "/" or "?" as one path segment; note that spaces
            // become "+".
            val path = "connectors/$kind/money/payment/${URLEncoder.encode(id, "UTF-8")}"
            val (code, body) = call("GET", path) ?: return null
            val j = json(body)
            if (code != 200 || j == null) null else PayState(j.str("state"), j.str("at"))
        }.getOrElse { if (it is CancellationException || it !is Exception) throw it; null }
    }

    private fun transfer(x: JsonObject) = Transfer(
        x.str("id").orEmpty(), x.str("kind"), x.str("toolName"), x.str("name"),
        x.dbl("amount") ?: x.str("amount")?.toDoubleOrNull(), x.str("currency"),
        x.str("at"), x.str("reference"), x.str("status"),
        x.str("statusWords"), x.str("reason")
    )

    suspend fun transfers(): List<Transfer>? {
        if (sample) { delay(120); return Sample.transfers }
        return runCatching {
            val (code, body) = call("GET", "connectors/transfers") ?: return null
            val j = json(body)
            if (code != 200 || j == null) return null
            // A missing id becomes empty through orEmpty, and such entries are dropped here.
            j.list("transfers").map(::transfer).filter { it.id.isNotEmpty() }
        }.getOrElse { if (it is CancellationException || it !is Exception) throw it; null }
    }
}
