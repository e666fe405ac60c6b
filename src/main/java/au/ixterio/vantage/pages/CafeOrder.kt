/*
 * Fetches one café order from the box and turns its JSON into plain value classes, then shapes its
 * times and status for display. read either returns a built-in demo order when CafeHome.sampleOn
 * is set, or calls BoxClient.get and hands a 200 body to parse. Every failure, whether transport,
 * HTTP or JSON shape, comes back as a failed Result carrying a user-facing message, never as a
 * thrown exception. time and status are pure helpers that lean on CafeHome for date parsing and
 * for the wording of most statuses.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import au.ixterio.vantage.theme.Look
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// The detail of one order, from GET /cafe/orders/<id> on the box.
object CafeOrder {
    class Line(val name: String, val options: List<String>, val qty: Int, val unit: Double, val total: Double)

    class Caller(val name: String?, val phone: String?, val spoken: String?, val otherOrders: Int)

    class Totals(val food: Double, val courier: Double, val total: Double, val gst: Double)

    class Paid(val at: String, val via: String?, val confirmed: String?)

    // kind is a short tag such as "taken", "link", "text", "paid" or "start".
    class Step(val at: String, val what: String, val who: String, val kind: String? = null)

    class Detail(
        val id: String,
        val status: String,
        val mode: String?,
        val caller: Caller,
        val lines: List<Line>,
        val totals: Totals,
        val paid: Paid?,
        val createdAt: String?,
        val quotedMinutes: Int?,
        val readyMinutes: Int?,
        val readyBy: String?,
        val startedAt: String?,
        val finishedAt: String?,
        val receipt: String?,
        val history: List<Step>,
    )

    /**
     * Only id is required: a missing id throws on !!, and the catch below turns that into null. A
     * lines or history element that is not a JsonObject fails its cast the same way. Other missing
     * strings become empty, counts become 0 and money becomes 0.0, and paid stays null unless the
     * paid object has an at string.
     */
    private fun parse(o: JsonObject): Detail? {
        return try {
            val c = o(o, "caller")
            val t = o(o, "totals")
            Detail(
                id = str(o, "id")!!,
                status = str(o, "status") ?: "",
                mode = str(o, "mode"),
                caller = Caller(str(c, "name"), str(c, "phone"), str(c, "spoken"), int_(c, "otherOrders") ?: 0),
                lines = list(o, "lines").map { l ->
                    val m = l as JsonObject
                    // qty defaults to 1, not 0, so a line that omits it still counts once.
                    Line(str(m, "name") ?: "", strings(m, "options"), int_(m, "qty") ?: 1, dbl(m, "unit") ?: 0.0, dbl(m, "total") ?: 0.0)
                },
                totals = Totals(dbl(t, "food") ?: 0.0, dbl(t, "courier") ?: 0.0, dbl(t, "total") ?: 0.0, dbl(t, "gst") ?: 0.0),
                paid = o(o, "paid")?.let { p -> str(p, "at")?.let { at -> Paid(at, str(p, "via"), str(p, "confirmed")) } },
                createdAt = str(o, "createdAt"), quotedMinutes = int_(o, "quotedMinutes"), readyMinutes = int_(o, "readyMinutes"), readyBy = str(o, "readyBy"),
                startedAt = str(o, "startedAt"), finishedAt = str(o, "finishedAt"), receipt = str(o, "receipt"),
                history = list(o, "history").map { s -> val m = s as JsonObject; Step(str(m, "at") ?: "", str(m, "what") ?: "", str(m, "who") ?: "", str(m, "kind")) },
            )
        } catch (_: Throwable) { null }
    }

    suspend fun read(id: String): Result<Detail> {
        if (CafeHome.sampleOn) return Result.success(sample(id))
        // URLEncoder does form encoding, which writes spaces as plus signs, so they are swapped
        // for %20 to suit a path: "A 1" becomes "A%201". A literal plus sign in the id is already
        // %2B, so the swap leaves it alone.
        val enc = URLEncoder.encode(id, Charsets.UTF_8).replace("+", "%20")
        try {
            // A null reply from BoxClient.get is reported as not connected, before any body is
            // read.
            val (code, body) = BoxClient.get("/cafe/orders/$enc", 10) ?: return Result.failure(Exception("This device is not connected to a box."))
            // An unparsable or non-object body leaves o null, so a 200 with bad JSON falls through
            // to the else branch.
            val o = try { getObj(Json.parseToJsonElement(String(body, Charsets.UTF_8))) } catch (_: Throwable) { null }
            return when {
                code == 200 && o != null -> parse(o)?.let { Result.success(it) }
                    ?: Result.failure(Exception(Kitchen.words(null)))
                // 404 is matched on the code alone, whatever the body says.
                code == 404 -> Result.failure(Exception("The café has no order $id."))
                else -> Result.failure(Exception(Kitchen.words(BoxClient.code(body))))
            }
        } catch (_: Exception) {}
        // Reached only when the request or the decoding above threw an Exception.
        return Result.failure(Exception("This device cannot reach your box. Check Tailscale is on, then try again."))
    }

    // -- demo ---------------------------------------------------------------------

    private fun ago(min: Double): String = Instant.now().minusSeconds((min * 60).toLong()).toString()
    /**
     * All times are relative to now, so the demo order always looks about 21 minutes old and 12
     * minutes into cooking. Amounts are in cents: the history text shows 2750.0 as $27.50.
     */
    fun sample(id: String): Detail {
        val caller = Caller("Jordan Hale", "+61491570110", "0491 570 110", 6)
        val lines = listOf(
            Line("Double cheeseburger", listOf("Make it a meal (fries and a can)", "Meal drink: Fanta"), 1, 2750.0, 2750.0),
        )
        val totals = Totals(2750.0, 0.0, 2750.0, 250.0)
        val paid = Paid(ago(20.0), "Square", "Square sandbox, confirmed by asking Square")
        val created = ago(21.0)
        val history = listOf(
            Step(ago(21.0), "Order taken on the phone: Double cheeseburger (Make it a meal (fries and a can), Meal drink: Fanta), $27.50. Told about 20 minutes", "Vee", "taken"),
            Step(ago(21.0), "Pay link made, Square", "Vee", "link"),
            Step(ago(21.0), "Pay link text queued to 0491 570 110", "Vee", "text"),
            Step(ago(21.0), "Pay link text delivered to 0491 570 110 by SMS", "the café", "text"),
            Step(ago(20.0), "Paid $27.50: Square sandbox, confirmed by asking Square", "the café", "paid"),
            Step(ago(20.0), "Ready time given: about 20 minutes, by 4:28 pm", "the café", "ready-time"),
            Step(ago(20.0), "Receipt text queued to 0491 570 110", "the café", "text"),
            Step(ago(20.0), "Receipt text delivered to 0491 570 110 by SMS", "the café", "text"),
            Step(ago(12.0), "Kitchen started it", "the kitchen", "start"),
        )
        // finishedAt is null because the order is still "making", and readyBy is the current
        // instant.
        return Detail(id, "making", "pickup", caller, lines, totals, paid, created, 20, 20, ago(0.0), ago(12.0), null, "https://order.cafe.example/xhbEgy/receipt", history)
    }

    // -- shape --------------------------------------------------------------------

    fun time(s: String?): String {
        // A null or unparsable time gives an empty string.
        val d = CafeHome.date(s) ?: return ""
        val today = d.toLocalDate() == LocalDate.now()
        // A time from today shows as just "4:28 pm". Any other day puts the weekday, day and short
        // month first.
        val fmt = DateTimeFormatter.ofPattern(if (today) "h:mm a" else "EEE d MMM, h:mm a", Locale.ENGLISH)
        // The English locale prints AM or PM, which are lowered to match the app's text.
        return d.format(fmt).replace("AM", "am").replace("PM", "pm")
    }

    /**
     * Only these two codes get local wording and colour; every other code goes to CafeHome.word.
     */
    fun status(s: String): Pair<String, Color> = when (s) {
        "awaiting_payment" -> "Waiting for payment" to Look.warn
        "released" -> "Not paid, let go" to Look.ink3
        else -> CafeHome.word(s)
    }
}
