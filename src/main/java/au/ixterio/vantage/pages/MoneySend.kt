/*
 * Serves the screen that sends money. The MoneySend object reads PayIDs, payees, schedules,
 * transfers, clients and BSB lookups through call(), which appends the business id, and turns
 * replies and error codes into display types and plain sentences. Each fetch and act() first
 * checks the sample flag; when it is on, they answer from the in-memory Sample object after a
 * short delay, and act() edits Sample so later reads in the same run show the change. The
 * composables draw transfers, old payees, check results and pickers from those types. The
 * top-level functions take the screen's MutableState holders, launch the check, save, cancel and
 * polling coroutines, and run most server calls under NonCancellable so that a started save, check
 * or cancel can finish.
 */
@file:JvmName("MoneySendKt")
@file:JvmMultifileClass

package au.ixterio.vantage.pages

import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.time.ZoneId
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int
import au.ixterio.vantage.net.list
import au.ixterio.vantage.theme.Look
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import au.ixterio.vantage.net.int_
import java.io.File
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.getObj
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import au.ixterio.vantage.net.obj
import java.net.URLDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.s
import androidx.compose.foundation.layout.height
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.softShadow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import au.ixterio.vantage.ui.Motion
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import java.time.YearMonth
import kotlin.Pair
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.pages.MoneySend.Bank
import au.ixterio.vantage.pages.MoneySend.Done
import au.ixterio.vantage.pages.MoneySend.Payee
import au.ixterio.vantage.pages.MoneySend.Schedule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.snapshots.SnapshotStateList
import au.ixterio.vantage.pages.MoneySend.Acct
import au.ixterio.vantage.pages.MoneySend.Answer
import au.ixterio.vantage.pages.MoneySend.Attach
import au.ixterio.vantage.pages.MoneySend.Leftover
import au.ixterio.vantage.pages.MoneySend.PayID
import au.ixterio.vantage.pages.MoneySend.To
import au.ixterio.vantage.pages.MoneySend.Way
import java.util.UUID
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.setValue

/**
 * Groups the send page's network reads, its wording helpers, the Sample data and the value types
 * these pass between them. When the connector can't be reached or answers badly, fetches return
 * null, or Answer.No with a sentence, rather than throwing, so callers branch on the result
 * instead of catching.
 */
object MoneySend {
    // Transfer kinds that skip the payee-name check.
    val noNameCheck = setOf("wise")

    // A way's PayID: its type and value, either of which may be missing.
    class PayID(val type: String?, val value: String?)

    // Words shown for each transfer status.
    val STATUS_WORDS = mapOf(
        "processing" to "Processing", "held" to "Held for review",
        "sent" to "Sent", "returned" to "Returned to your account",
        "failed" to "Didn't go", "cancelled" to "Cancelled",
    )

    private val transferKinds = setOf("airwallex", "revolutcards", "wise")
    /**
     * A fixed zone for today(), stamp() and clock(), so dates and times come out the same whatever
     * zone the machine is set to.
     */
    private val SYD = ZoneId.of("Australia/Sydney")

    const val MAX_FILES = 3

    /**
     * 8 × 1024 × 1024 bytes, the limit that the TOO_BIG sentence describes as 8 MB.
     */
    const val MAX_BYTES = 8388608

    const val TOO_BIG = "That's more than 8 MB. Try a smaller file."

    private val emailShape = "^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$".toRegex()

    private const val samplePdf = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF"

    /** Short display name for a transfer kind, or [name] when the kind is not a known one. */
    fun short(kind: String, name: String): String =
        when (kind) { "airwallex" -> "Airwallex"; "wise" -> "Wise"; "revolutcards" -> "Revolut"; else -> name }

    /**
     * Looser than emailShape, because one character after the dot is enough. readPayID lowercases
     * the address and caps it at 254 characters before matching.
     */
    private val emailPayID = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    // Reads an email, ABN or Australian phone number as a PayID; null when it is none of these.
    fun readPayID(raw: String): ReadPayID? {
        // Because the input is trimmed first, surrounding spaces never decide the kind, and an
        // input of only spaces gives null.
        val t = raw.trim()
        if (t.isEmpty()) return null
        // Any @ commits the input to email. An address that fails the length cap or the pattern
        // gives null and is never tried as a phone number or an ABN.
        if ('@' in t) {
            val e = t.lowercase(Locale.ROOT)
            if (e.length <= 254 && emailPayID.matches(e)) return ReadPayID("email", e, shown = e, words = "Email")
            return null
        }
        // Removes spaces, dashes, brackets and dots but keeps a leading +, so '(04) 1234-5678'
        // becomes '0412345678'. Any other non-digit that remains makes the input unreadable at the
        // digit test below.
        val digits = t.filter { !it.isWhitespace() && it !in "-()." }
        val hadPlus = digits.startsWith("+")
        var d = if (hadPlus) digits.drop(1) else digits
        if (d.isEmpty()) return null
        if (!d.all { it in '0'..'9' }) return null
        // Eleven digits with no plus are read as an ABN unless they start with 614, which is left
        // for a mobile written with the 61 country code. '51 824 753 556' gives the value
        // '51824753556' and the shown form 'ABN 51 824 753 556'.
        if (!hadPlus && d.length == 11 && !d.startsWith("614")) {
            val a = d
            return ReadPayID("abn", d, "ABN ${a.substring(0,2)} ${a.substring(2,5)} ${a.substring(5,8)} ${a.substring(8)}", "ABN")
        }
        // core ends up as the digits after any country or trunk prefix. inAU records that such a
        // prefix was seen, and landlines below need it.
        var core = d
        var inAU = false
        // With a plus, only 61 is accepted as the country code. A single trunk 0 after it is also
        // dropped, so '+61 0412 345 678' and '+61 412 345 678' give the same core '412345678'.
        if (hadPlus) {
            if (!core.startsWith("61")) return null
            core = core.drop(2).removePrefix("0")
            inAU = true
        } else if (core.startsWith("61") && core.length >= 11) {
            core = core.drop(2).removePrefix("0")
            inAU = true
        } else if (core.startsWith("0")) {
            core = core.drop(1)
            inAU = true
        }
        // An empty core, as from '+61' alone, gives null here before the length test.
        val lead = core.firstOrNull() ?: return null
        // Exactly nine digits must remain after any prefix. Anything longer or shorter is not read
        // as a PayID.
        if (core.length != 9) return null
        // A core starting with 4 is a mobile and is accepted even without a prefix. '412345678'
        // and '0412 345 678' both give the value '+61-412345678' and the shown form '0412 345
        // 678', which splits the ten-digit national form 4-3-3.
        if (lead == '4') {
            val nat = "0$core"
            val g = { a: Int, b: Int -> nat.substring(a, b) }
            return ReadPayID("phone", "+61-$core", "${g(0,4)} ${g(4,7)} ${g(7,10)}", "Mobile")
        }
        // A core starting with 2, 3, 7 or 8 counts as a landline only when a 0, 61 or +61 prefix
        // was seen. A bare nine digits such as '255501234' therefore gives null.
        val geo = inAU && "2378".contains(lead)
        if (geo) {
            val nat = "0$core"
            val g = { a: Int, b: Int -> nat.substring(a, b) }
            // Landlines are split 2-4-4. '+61 2 5550 1234' gives the value '+61-255501234' and the
            // shown form '02 5550 1234'.
            return ReadPayID("phone", "+61-$core", "${g(0,2)} ${g(2,6)} ${g(6,10)}", "Phone")
        }
        // Any other leading digit, such as 5 or 9, falls through to here.
        return null
    }

    // Clients not yet in the payee book, matched by name or company and by PayID.
    fun notPayees(list: List<Client>, book: List<Payee>?): List<Client> {
        // A null book is treated as empty, so every client passes the filter.
        val have = book ?: emptyList()
        // Names and PayID values are compared in lowercase. The client's side goes through
        // readPayID, so a phone written '0412 345 678' matches a way whose PayID value is stored
        // as '+61-412345678'.
        val names = have.map { it.name.lowercase(Locale.ROOT) }.toSet()
        val ids = have.flatMap { it.ways.mapNotNull { w -> w.payid?.value?.lowercase(Locale.ROOT) } }.toSet()
        // A client is dropped when its name or its company equals a payee's name, or when its
        // phone or email PayID is already on one of a payee's ways.
        return list.filter { p ->
            if (listOfNotNull(p.name, p.company).any { it.lowercase(Locale.ROOT) in names }) return@filter false
            !listOfNotNull(p.byPhone?.value, p.byEmail?.value).any { it.lowercase(Locale.ROOT) in ids }
        }
    }

    /**
     * An empty or all-space query returns the list unchanged. Otherwise a client matches when its
     * name, company or email contains the trimmed query, ignoring case. When the query has three
     * or more digits, a match on the phone's digits also counts, so '570 1' looks for '5701' in
     * each phone whatever its spacing.
     */
    fun matching(list: List<Client>, q: String): List<Client> {
        val t = q.trim()
        if (t.isEmpty()) return list
        val dq = t.filter(Char::isDigit)
        return list.filter { c ->
            listOfNotNull(c.name, c.company, c.email).any { it.contains(t, ignoreCase = true) } ||
                (dq.length >= 3 && (c.phone ?: "").filter(Char::isDigit).contains(dq))
        }
    }

    /**
     * Builds a Way from one JSON entry. A missing id or label becomes empty and a missing currency
     * becomes AUD. An empty 'only' list becomes null, so payable() falls back to its PayID rule
     * instead of refusing every kind.
     */
    private fun way(w: kotlinx.serialization.json.JsonObject): Way = Way(
        id = str(w, "id") ?: "",
        currency = str(w, "currency") ?: "AUD",
        label = str(w, "label") ?: "",
        country = str(w, "country"),
        bank = str(w, "bank"),
        bankFull = str(w, "bankFull"),
        kind = str(w, "kind"),
        payid = o(w, "payid")?.let { PayID(str(it, "type"), str(it, "value")) },
        only = strings(w, "only").takeIf { it.isNotEmpty() },
    )

    // A way's label, led by its bank when one is known.
    fun wayShown(label: String, bank: String?): String =
        if (bank.isNullOrBlank()) label
        else "$bank · ${label.replace("BSB ", "").replace(", account ending ", " · ending ")}"



    /**
     * How a schedule repeats. every holds the period word that often() turns into an adverb, and
     * until and count are optional ends; when both are set, whenLine() shows until.
     */
    class Every(val every: String?, val until: String? = null, val count: Int? = null)

    // The state of one payment, with its time.
    class PayState(val state: String?, val at: String?)

    // Your own balances can move between here.
    class Own(val id: String, val name: String, val currency: String, val balance: Double)

    // All a tool lets you send to. `waiting` names the tools that haven't answered a refresh yet.
    class Payees(val accounts: List<Own>, val payees: List<Payee>, val waiting: List<String>)


    /**
     * A null repeat object gives null, which whenLine() treats as a one-off payment.
     */
    private fun every(o: JsonObject?) = o?.let {
        Every(it.str("every"), it.str("until"), it.int("count"))
    }

    /**
     * Colour for a status. Any value not listed, including processing or null, uses the secondary
     * ink.
     */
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
        // Only the first ten characters are parsed, so a full timestamp is read by its date part.
        // Weekday and month come out as US English abbreviations. Text that doesn't parse, such as
        // 'soon', comes back unchanged, and null gives an empty string.
        runCatching { LocalDate.parse(it.take(10)).format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)) }.getOrDefault(it)
    } ?: ""

    /**
     * LocalDate.toString() is ISO yyyy-mm-dd, so this always takes the parsing path of
     * day(String).
     */
    fun day(d: LocalDate): String = day(d.toString())

    /**
     * A null or unknown period word reads as monthly, the same as 'month'.
     */
    fun often(every: String?) = mapOf("week" to "weekly", "fortnight" to "fortnightly", "month" to "monthly")[every] ?: "monthly"

    // The recurrence line for a schedule.
    fun whenLine(s: Schedule): String {
        // A schedule with no repeat reads 'Scheduled for' followed by its next day.
        val rep = s.every ?: return "Scheduled for ${day(s.next)}"
        // An end date wins over a count. With only a count of 4 the line ends ', 4 payments'; with
        // neither, it ends after the next date.
        val tail = rep.until?.let { ", until ${day(it)}" }
            ?: rep.count?.let { ", $it payments" } ?: ""
        return "Repeats ${often(rep.every)}, next ${day(s.next)}$tail"
    }

    /**
     * Reads the connector's schedule list. No target, a non-200 code or a body that isn't JSON
     * gives null. remit and paused are true only when the JSON holds true. getOrElse rethrows
     * cancellation and any Throwable that isn't an Exception, so only ordinary exceptions become
     * null.
     */
    suspend fun schedules(): List<Schedule>? {
        // toList() hands out a copy, so later act() edits to Sample.schedules don't change a list
        // the caller already holds.
        if (sample) { delay(120); return Sample.schedules.toList() }
        return runCatching {
            // The return null inside the runCatching lambda returns from schedules() itself, not
            // just from the lambda.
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
        // In sample mode the first check after start says 'on its way' and every later one says
        // 'paid', because Sample.polls keeps counting across calls and is never reset.
        if (sample) {
            delay(100); Sample.polls += 1
            return PayState(if (Sample.polls >= 2) "paid" else "on its way", Instant.now().toString())
        }
        return runCatching {
            // The id is URL-encoded because it becomes a single path segment. kind is inserted as
            // given.
            val path = "connectors/$kind/money/payment/${URLEncoder.encode(id, "UTF-8")}"
            val (code, body) = call("GET", path) ?: return null
            val j = json(body)
            if (code != 200 || j == null) null else PayState(j.str("state"), j.str("at"))
        }.getOrElse { if (it is CancellationException || it !is Exception) throw it; null }
    }

    /**
     * The amount may come as a JSON number or as a string. A string that isn't a number leaves it
     * null.
     */
    private fun transfer(x: JsonObject) = Transfer(
        x.str("id").orEmpty(), x.str("kind"), x.str("toolName"), x.str("name"),
        x.dbl("amount") ?: x.str("amount")?.toDoubleOrNull(), x.str("currency"),
        x.str("at"), x.str("reference"), x.str("status"),
        x.str("statusWords"), x.str("reason")
    )

    suspend fun transfers(): List<Transfer>? {
        // Sample.transfers is a read-only list, so it is handed out as it is.
        if (sample) { delay(120); return Sample.transfers }
        return runCatching {
            val (code, body) = call("GET", "connectors/transfers") ?: return null
            val j = json(body)
            if (code != 200 || j == null) return null
            // Entries without an id are dropped, and the rest keep the server's order.
            j.list("transfers").map(::transfer).filter { it.id.isNotEmpty() }
        }.getOrElse { if (it is CancellationException || it !is Exception) throw it; null }
    }






    /**
     * One transfer, fetched by its kind and id.
     *
     * @param kind the kind of transfer, used as a path segment.
     */
    suspend fun transfer(kind: String, id: String): Transfer? {
        if (sample) {
            delay(100)
            // Sample mode looks the id up in Sample.transfers and ignores kind.
            return Sample.transfers.firstOrNull { x -> x.id == id }
        }
        return try {
            val r = call("GET", "connectors/transfers/$kind/${java.net.URLEncoder.encode(id, "UTF-8")}") ?: return null
            // A body that isn't JSON gives null before the status code is looked at.
            val body = json(r.second) ?: return null
            if (r.first != 200) return null
            // The reply may wrap the transfer under a 'transfer' key or be the transfer itself,
            // and both forms are read. A result without an id counts as no transfer.
            transfer(o(body, "transfer") ?: body).takeIf { it.id.isNotEmpty() }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that openTransfer's polling job can stop. Any other
            // exception reads as no transfer.
            throw ce
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The organisation's saved clients.
     */
    suspend fun clients(): List<Client>? {
        if (sample) {
            delay(120)
            return Sample.clients
        }
        return try {
            val r = call("GET", "clients") ?: return null
            val o = json(r.second) ?: return null
            if (r.first != 200) return null
            // Entries without a name are dropped, even when they have a company.
            list(o, "clients").map {
                Client(
                    id = str(it, "id") ?: int_(it, "id")?.toString() ?: java.util.UUID.randomUUID().toString(),
                    name = str(it, "name"),
                    company = str(it, "company"),
                    email = str(it, "email"),
                    phone = str(it, "phone"),
                )
            }.filter { it.name != null }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
    }





    /**
     * An ISO-8601 instant read in Sydney time (`null` > ""). Falls back to [day] when it is not an instant.
     */
    fun stamp(iso: String?): String = iso?.let {
        // Formats the weekday, day and month followed by the 12-hour time, with AM and PM
        // lowercased. A value that isn't an instant, such as a plain yyyy-mm-dd, goes to day(),
        // which gives back any text it can't parse.
        runCatching {
            java.time.Instant.parse(it).atZone(SYD)
                .format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM, h:mm a", java.util.Locale.US))
                .replace("AM", "am").replace("PM", "pm")
        }.getOrNull() ?: day(it)
    }.orEmpty()

    /** Just the clock, in Sydney time. */
    fun clock(iso: String?): String = iso?.let {
        // Unlike stamp(), this has no fallback: a value that isn't an instant gives an empty
        // string.
        runCatching {
            java.time.Instant.parse(it).atZone(SYD)
                .format(java.time.format.DateTimeFormatter.ofPattern("h:mm a", java.util.Locale.US))
                .lowercase()
        }.getOrNull()
    }.orEmpty()

    /**
     * Reads a looked-up branch into a tone and one line: what bank and branch this is, and whether it takes a transfer at all.
     */
    fun bankWords(b: Bank?): Pair<String, String> {
        // The first value of the pair is a tone word (looking, muted, warn or good) and the second
        // is the sentence to show.
        if (b == null) return "looking" to "Looking up the bank"
        // Every failure in bank() answers Bank(false) with no BSB, which lands on the muted
        // 'couldn't look up' line. A reply that says not found but carries a BSB gets the warning
        // that no bank uses it.
        if (!b.found) return if (b.bsb == null) "muted" to "Couldn't look up the bank just now."
            else "warn" to "No bank uses this BSB. Check it."
        // A merged branch is described by where it moved, or by nothing when movedTo is missing.
        // Otherwise branch and state are joined, for example 'Branch, NSW'.
        val where = if (b.merged == true) b.movedTo?.let { "merged into $it" }
            else listOfNotNull(b.branch, b.state).filter { it.isNotBlank() }.joinToString(", ")
        // Blank parts are skipped, so the line never starts or ends with a separator. Bank 'X
        // Bank' and where 'merged into 012-019' give 'X Bank · merged into 012-019'.
        val line = listOfNotNull(b.bank, where).filter { it.isNotBlank() }.joinToString(" · ")
        // Only an explicit false gives the warning; null, meaning unknown, still counts as good.
        return if (b.takesTransfers == false) "warn" to "$line. This branch doesn't take bank transfers."
            else "good" to line
    }

    /**
     * Whether this looks like an email address.
     */
    fun validEmail(e: String): Boolean = emailShape.matches(e.trim())

    /**
     * The remittance line for a send that has just happened.
     */
    fun doneRemit(to: String?, state: String?): String? = when (state) {
        "sent" -> "Remittance emailed to ${to ?: "them"}."
        "waiting" -> "We'll email the remittance to ${to ?: "them"} once the money has gone."
        "not sent" -> "The remittance wasn't sent because the payment didn't go through."
        else -> null
    }

    /**
     * The same thing for a transfer that was loaded back from the ledger rather than just sent here.
     */
    fun txRemit(state: String?, to: String?, date: String?): String? = when (state) {
        "sent" -> "Emailed to ${to ?: "them"}" + (date?.let { " on $it" } ?: "")
        "waiting" -> "Sends to ${to ?: "them"} once the money has gone"
        "not sent" -> "Not sent: the payment didn't go through"
        "gave up" -> "Not sent: the payment never went through"
        else -> null
    }


    /**
     * Re-encodes an image file as a JPEG no larger than 2000 px on its longer side.
     * `null` is an image it could not read or write.
     */
    fun jpeg(f: File): ByteArray? = try {
        // ImageIO.read gives null for a format it has no reader for, and this turns that into null
        // rather than an exception.
        val src = javax.imageio.ImageIO.read(f)
        if (src == null) null else {
            // Images are only ever shrunk. A 4000×3000 image scales by 0.5 to 2000×1500, while a
            // 1200×800 one keeps a scale of 1.0.
            val scale = maxOf(src.width, src.height).let { if (it > 2000) 2000.0 / it else 1.0 }
            // Each side is held to at least 1 pixel, so a very thin image still gives a valid
            // canvas.
            val w = maxOf(1, (src.width * scale).toInt()); val h = maxOf(1, (src.height * scale).toInt())
            // The canvas has no alpha channel, which JPEG output needs.
            val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val g = out.createGraphics()
            g.color = java.awt.Color.WHITE; g.fillRect(0, 0, w, h) // transparent areas come out white
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.drawImage(src, 0, 0, w, h, null); g.dispose()
            // next() throws when no JPEG writer is registered. The catch at the end turns that,
            // like any other failure, into null.
            val wr = javax.imageio.ImageIO.getImageWritersByFormatName("jpg").next()
            // The compression mode must be set to explicit before compressionQuality takes effect;
            // 0.80 is the quality used.
            val param = wr.defaultWriteParam.also { it.compressionMode = javax.imageio.ImageWriteParam.MODE_EXPLICIT; it.compressionQuality = 0.80f }
            val bos = java.io.ByteArrayOutputStream()
            // use closes the image stream, which flushes the encoded bytes into bos before
            // toByteArray reads them.
            javax.imageio.stream.MemoryCacheImageOutputStream(bos).use { ios ->
                wr.output = ios; wr.write(null, javax.imageio.IIOImage(out, null, null), param); wr.dispose()
            }
            bos.toByteArray()
        }
    } catch (_: Throwable) { null }

    /**
     * Writes a file out to a temporary folder and opens it with the desktop's default app.
     */
    fun openTemp(name: String, bytes: ByteArray) {
        // Every character outside letters, digits, dot, underscore and dash becomes '_', so 'my
        // invoice (1).pdf' becomes 'my_invoice__1_.pdf'. An empty name becomes 'file'.
        val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "file" }
        // A new directory on each call stops two files with the same name from overwriting each
        // other. deleteOnExit runs in reverse order of registration, so the file registered after
        // the directory is deleted first and the emptied directory can then go.
        val dir = java.nio.file.Files.createTempDirectory("vantage-remit").toFile().apply { deleteOnExit() }
        val f = File(dir, safe).apply { writeBytes(bytes); deleteOnExit() }
        // A failure to open, such as no desktop support or no app for the type, is ignored, and
        // the file stays until exit.
        runCatching { java.awt.Desktop.getDesktop().open(f) }
    }

    /**
     * In-memory data served when sample mode is on. schedules, leftovers, book, stale and polls
     * are mutable because act() and payment() change them, so later reads in the same run see each
     * pause, skip, removal or new payee.
     */
    object Sample {



        /**
         * The own accounts and payees that payees() returns for any kind other than the two with
         * books of their own below.
         */
        val payees = Payees(
            accounts = listOf(Own("acc-aud-main", "Main", "AUD", 6905.12)),
            payees = listOf(
                Payee("cp-1", "Harbour Café", true, listOf(
                    Way("w1", "AUD", "BSB 062-000, account ending 5678", "AU", "CommBank", "Commonwealth Bank of Australia"),
                ), email = "payee1@mail.example"),
                Payee("cp-2", "Jo Citizen", false, listOf(
                    Way("w2", "AUD", "Revolut"),
                )),
                Payee("cp-3", "Northside Physio", true, listOf(
                    Way("w3", "AUD", "BSB 033-001, account ending 9921", "AU", "Westpac", "Westpac Banking Corporation"),
                )),
            ),
            // Nothing left waiting on a refresh.
            waiting = emptyList(),
        )
        // An Airwallex book: its own balances and its own payees.
        val airwallex = Payees(
            accounts = listOf(
                Own("AUD", "AUD balance", "AUD", 18420.55),
                Own("USD", "USD balance", "USD", 3210.40),
            ),
            payees = listOf(
                Payee("ben-1", "Canva Pty Ltd", true, listOf(
                    Way("ben-1", "AUD", "BSB 062-000, account ending 1180", "AU", "CommBank", "Commonwealth Bank of Australia"),
                ), email = "payee2@mail.example"),
                Payee("ben-2", "Rent, Collins St", true, listOf(
                    Way("ben-2", "AUD", "BSB 083-004, account ending 7731", "AU", "NAB", "National Australia Bank"),
                )),
            ),
            waiting = emptyList(),
        )
        // A Wise book: balances only, no payees.
        val wise = Payees(
            accounts = listOf(
                Own("wise-aud", "AUD balance", "AUD", 3120.40),
                Own("wise-usd", "USD balance", "USD", 812.00),
            ),
            payees = emptyList(),
            waiting = emptyList(),
        )
        /**
         * Covers a paused plan, one with a queued skip and a one-off with no repeat, so each
         * schedule state has an example.
         */
        val schedules = mutableListOf(
            Schedule("sch_sample1", "revolutcards", "Revolut Business", "Northside Physio", 180.00, "AUD",
                "Main", "Physio", "2026-12-01", Every("month"), remit = false, paused = true),
            Schedule("sch_sample2", "airwallex", "Airwallex", "Canva Pty Ltd", 250.00, "AUD",
                "AUD balance", "Invoice 1042", "2026-12-01", Every("month"), remit = true,
                skipping = "2026-12-01"),
            Schedule("sch_sample3", "wise", "Wise Business", "Harbour Café", 412.00, "AUD",
                "AUD balance", "Catering", "2026-12-04", every = null, remit = false),
        )
        /**
         * Read and increased by payment(). It is never reset, so from the second check onward
         * every sample payment reads as paid.
         */
        var polls = 0   // demo: counts checks
        // Newest first, one transfer for each state.
        val transfers = listOf(
            Transfer("tr-jo", "revolutcards", "Revolut Business", "Jo Citizen", 120.00, "AUD", ago(0.2), "Dinner", "processing"),
            Transfer("a5", "airwallex", "Airwallex", "Rent, Collins St", 2150.00, "AUD", ago(5.0), "December rent", "held",
                reason = "Airwallex is checking this payment before it goes. They may ask you a question by email."),
            Transfer("a6", "airwallex", "Airwallex", "Canva Pty Ltd", 480.00, "AUD", ago(27.0), "INV-2041", "sent"),
            Transfer("tr-north", "wise", "Wise Business", "Northside Physio", 180.00, "AUD", ago(50.0), "Physio", "returned",
                reason = "The receiving bank sent it back: the account is closed."),
            Transfer("r5", "revolutcards", "Revolut Business", "Harbour Café", 250.00, "AUD", ago(74.0), "INV-311", "failed",
                reason = "The payee's bank didn't answer in time."),
            // A cancelled payment — history, neither active nor lost.
            Transfer("tr-old", "airwallex", "Airwallex", "Jo Citizen", 60.00, "AUD", ago(140.0), "Lunch", "cancelled"),
        )
        /**
         * An ISO instant h hours before now; 0.2 h is 720 seconds. The transfers above are stamped
         * once, when Sample is first used.
         */
        private fun ago(h: Double) = Instant.now().minusSeconds((h * 3600).toLong()).toString()
        /**
         * act() removes from this on a payees/leftovers/ path, and book() lists it.
         */
        val leftovers = mutableListOf(
            Leftover("airwallex", "Airwallex", "ben-old-1", "Canva Pty Ltd", "BSB 062-000, account ending 1108"),
        )
        // Payees across all tools; `via` names the tools that reach each one.
        val book = mutableListOf(
            Payee("vp-harbour", "Harbour Café", true, listOf(
                Way("vw-harbour", "AUD", "BSB 062-000, account ending 5678", "AU", "CommBank", "Commonwealth Bank of Australia"),
            ), email = "payee1@mail.example", held = listOf("revolutcards", "airwallex")),
            Payee("vp-canva", "Canva Pty Ltd", true, listOf(
                Way("vw-canva", "AUD", "BSB 062-000, account ending 1180", "AU", "CommBank", "Commonwealth Bank of Australia"),
            ), email = "payee2@mail.example", held = listOf("airwallex")),
            Payee("vp-jo", "Jo Citizen", false, listOf(
                Way("vw-jo", "AUD", "BSB 082-001, account ending 4410", "AU", "NAB", "National Australia Bank"),
            ), held = listOf("revolutcards")),
            Payee("vp-northside", "Northside Physio", true, listOf(
                Way("vw-northside", "AUD", "BSB 033-001, account ending 9921", "AU", "Westpac", "Westpac Banking Corporation"),
            ), held = listOf("revolutcards", "wise")),
            // Payable by PayID, with no BSB.
            Payee("vp-mia", "Mia Nguyen", false, listOf(
                Way("vw-mia", "AUD", "PayID 0491 570 006", "AU", kind = "payid",
                    payid = PayID("phone", "+61-491570006"), only = listOf("airwallex")),
            ), held = listOf("airwallex")),
        )

        // Payee–tool pairs ("payeeId tool") whose send book has gone stale
        val stale = mutableSetOf("vp-jo revolutcards")

        /**
         * clients() returns these without the real path's name filter, so in sample mode the two
         * without a name are kept.
         */
        val clients = listOf(
            Client("c-jo", "Jo Smith", null, "client1@mail.example", "0491 570 156"),
            Client("c-harbour", null, "Harbour Café", "client2@mail.example", null),
            Client("c-northside", null, "Northside Physio", null, "02 5550 1234"),
        )

        /**
         * Display names by kind, which act() uses to word its sample notes. An unknown kind falls
         * back to the kind itself.
         */
        val names = mapOf(
            "revolutcards" to "Revolut Business",
            "airwallex" to "Airwallex",
            "wise" to "Wise Business",
        )

        /**
         * A PayID way restricted by only to the airwallex kind, with a label built from the shown
         * form, for example 'PayID 0412 345 678'.
         */
        fun payidWay(id: String, r: ReadPayID) = Way(
            id = id, currency = "AUD", label = "PayID ${r.shown}", country = "AU",
            kind = "payid", payid = PayID(r.type, r.value), only = listOf("airwallex"),
        )
}



    data class Fx(val quote: String, val from: String, val to: String, val rate: Double, val fee: Double, val expires: String?)

    private fun Payee.collection(): Way? = ways.firstOrNull { it.kind == "local" } ?: ways.firstOrNull()

    /**
     * Read on every access, so switching sample mode takes effect on the next call.
     */
    val sample: Boolean get() = MoneyAccounts.Sample.on
    /**
     * An environment value that picks other sample answers in act(). 'nokey' refuses the key,
     * while 'check-none', 'check-close', 'check-no' and 'check-backup' change the name-check
     * result. When it is unset, the default answers are used.
     */
    private val step: String? get() = System.getenv("VANTAGE_SEND")

    /** Fetch the remittance file a payment carried as attachment, by the payment's id.
     *  Returns the file's name and bytes, or null when there is none or it could not be read. */
    suspend fun remitFile(kind: String, id: String): Pair<String, ByteArray>? {
        if (sample) {
            // A stand-in file in sample mode.
            delay(150); return "INV-2041.pdf" to "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 300 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF".toByteArray(Charsets.ISO_8859_1)
        }
        // A thrown call and a null reply (no target) both end as null, with no separate message
        // for either.
        val reply = try {
            call("GET", "connectors/$kind/money/remitfile/${URLEncoder.encode(id, "UTF-8")}")
        } catch (e: Exception) {
            return null
        } ?: return null
        return try {
            val (code, body) = reply
            val obj = json(body) ?: return null
            // A reply without 'content' counts as no file, and this is tested before the status
            // code.
            val content = str(obj, "content") ?: return null
            if (code != 200) return null                       // "no file" is not an error to show; there just isn't one
            val name = str(obj, "name") ?: "attachment"
            // The content is base64; a malformed value throws and the catch turns it into null. A
            // missing name becomes 'attachment'.
            name to Base64.getDecoder().decode(content)
        } catch (e: Exception) {
            null
        }
    }

    /** Turns a service error code and detail into a sentence for the user. */
    fun plain(code: String?, detail: String?, kind: String = "revolutcards", name: String = "Revolut Business"): String {
        val c = code ?: ""
        // short is the first word of the tool's name, so 'Acme Pay' gives 'Acme'.
        val short = name.substringBefore(" ")
        // m joins the non-empty code and the trimmed detail with ': '. Most tests below search
        // inside m, so a keyword in either part triggers its branch, and earlier branches win.
        // Code 'missing' with detail '(reference)' gives m 'missing: (reference)', which the
        // missing branch trims to 'Something's missing: reference.'
        val m = listOfNotNull(
            code?.takeIf { it.isNotEmpty() },
            detail?.trim()?.takeIf { it.isNotEmpty() },
        ).joinToString(": ")
        return if ("key-refused" in m || "permission" in m || "forbidden" in m) {
            // Key and permission refusals get instructions for each kind. Any kind other than wise
            // or airwallex gets the third wording.
            if (kind == "wise") "Wise hasn't allowed sending on this token. In Wise Business, make an API token with Full access, connect it again in Settings, Connected tools, then try again."
            else if (kind == "airwallex") "Airwallex hasn't allowed sending on this key yet. In Airwallex, edit this API key's permissions and turn on Transfers and Beneficiaries (write). Then try again."
            else "Revolut hasn't allowed sending on this key yet. In Revolut Business, open Settings, then API, then your key, and turn on Payments, Transfers and Counterparties (write). Then try again."
        } else if ("unknown-action" in m || "not-found" in m) {
            "Your box needs updating before it can send. Nothing was sent."
        } else if ("not-connected" in m) {
            "$name isn't connected any more. Connect it again in Settings, Connected tools."
        } else if ("service-unreachable" in m) {
            "$short isn't answering right now. Nothing was sent. Try again in a minute."
        } else if (c == "not-for-this-business") {
            "Sending isn't set up for this business on your box yet. Nothing was sent."
        } else if (c == "payid-not-in-tool") {
            "Only Airwallex can pay a PayID."
        } else if ("missing" in m) {
            "Something's missing: ${m.substringAfter("missing").trim(' ', ':', '(', ')').ifEmpty { "part of it" }}."
        } else if ("service-said-" in m) {
            // Strips the digits, colons and spaces after the prefix. 'service-said-400: bad
            // reference' leaves 'bad reference', so the sentence reads '<short> said no: bad
            // reference'. With nothing left, it ends 'try again in a moment.'
            val said = m.substringAfter("service-said-").dropWhile { it.isDigit() || it == ':' || it == ' ' }
            "$short said no: ${said.ifEmpty { "try again in a moment." }}"
        } else {
            // Codes that no test above recognises go to BoxConnectors.words with the bare code, or
            // with null when there was no code.
            BoxConnectors.words(c.ifEmpty { null }, kind)
        }
    }

    /**
     * Returns null when no business target is chosen, or when the target is not a box and
     * AgentsApi isn't ready; callers read that null as no box. The business id is added with &
     * when the route already has a query and with ? otherwise, so 'clients' becomes
     * 'clients?business=<id>'.
     */
    private suspend fun call(method: String, route: String, body: JsonElement? = null): Pair<Int, ByteArray>? {
        val target = BoxConnectors.target ?: return null
        if (!target.isBox && !AgentsApi.ready) return null
        return Route.send(method, "$route${if ("?" in route) "&" else "?"}business=${target.id}", body)
    }

    /**
     * The whole parse runs inside runCatching, so bytes that aren't UTF-8 JSON give null instead
     * of throwing.
     */
    private fun json(body: ByteArray): JsonObject? =
        runCatching { getObj(Json.parseToJsonElement(String(body, Charsets.UTF_8))) }.getOrNull()

    /**
     * A getter, so the sentence follows the current BoxConnectors state each time it is read.
     */
    private val noBox: String
        get() = if (BoxConnectors.onBox) "This device is not connected to a box."
        else "There's no key for ${BoxConnectors.target?.name ?: "Brightfield"}'s server on this computer."

    /** A flat balance, else the nested balance's available amount, else zero. */
    private fun balance(obj: JsonObject): Double =
        dbl(obj, "balance") ?: dbl(o(obj, "balance"), "available") ?: 0.0

    /**
     * Missing account fields default to '', 'Account' and AUD. A payee's business flag may be a
     * JSON boolean or the string 'true'. No held list is set, so isIn() counts every payee from
     * here as held by every kind.
     */
    private fun parse(obj: JsonObject): Payees {
        val accounts = list(obj, "accounts").map {
            Own(
                str(it, "id") ?: "",
                str(it, "name") ?: "Account",
                str(it, "currency") ?: "AUD",
                balance(it),
            )
        }
        val payees = list(obj, "payees").map { p ->
            Payee(
                str(p, "id") ?: "",
                str(p, "name") ?: "Payee",
                bool(p, "business") ?: (str(p, "business") == "true"),
                list(p, "ways").map { way(it) },
                str(p, "email")?.takeIf { it.isNotBlank() },
            )
        }
        return Payees(accounts, payees, strings(obj, "waiting"))
    }


    /**
     * Loads one kind's accounts and payees. tool is the display name and is used only to word
     * errors.
     */
    suspend fun payees(kind: String, tool: String): Answer<Payees> {
        // Sample mode picks a book by kind; any kind other than the two named gets Sample.payees.
        if (sample) {
            delay(150)
            return Answer.Ok(
                when (kind) {
                    "airwallex" -> Sample.airwallex
                    "wise" -> Sample.wise
                    else -> Sample.payees
                })
        }
        return try {
            // No target gives the noBox sentence, and a non-200 reply goes through plain().
            val r = call("GET", "connectors/$kind/money/payees/all") ?: return Answer.No(noBox)
            val code = r.first
            val body = json(r.second)
            if (code == 200 && body != null) Answer.Ok(parse(body))
            else Answer.No(plain(body.str("error"), body.str("detail"), kind, tool))
        } catch (_: Exception) {
            // Any exception here, including cancellation since it is an Exception subclass, is
            // answered with the unreachable sentence rather than rethrown.
            Answer.No(AirwallexCards.unreachable("Try again in a moment."))
        }
    }

    /** The connected payee book with the leftovers the server still remembers. */
    suspend fun book(kind: String, tool: String): Answer<Shelf> {
        if (sample) {
            delay(150)
            // The sample answer is the shared book sorted by name, together with a copy of the
            // leftovers.
            return Answer.Ok(Shelf(Sample.book.sortedBy { it.name }, Sample.leftovers.toList()))
        }
        return try {
            // The book route carries no kind; kind and tool only shape error wording through
            // plain().
            val r = call("GET", "connectors/payees") ?: return Answer.No(noBox)
            val code = r.first
            val body = json(r.second)
            if (code == 200 && body != null) {
                // Unlike parse(), each payee's held list comes from the 'in' field, so isIn() can
                // tell which kinds already hold them. A blank email becomes null.
                Answer.Ok(Shelf(
                    payees = body.list("payees").map { p ->
                        Payee(p.str("id") ?: "", p.str("name") ?: "Payee",
                            p.bool("business") ?: (p.str("business") == "true"),
                            p.list("ways").map { w -> way(w) },
                            p.str("email")?.ifBlank { null }, p.strings("in"))
                    },
                    leftovers = body.list("leftovers").mapNotNull { l ->
                        val lk = l.str("kind"); val pid = l.str("payee")
                        // A leftover needs both a kind and a payee id, since takeOut builds its
                        // path from them; entries missing either are skipped.
                        if (lk.isNullOrEmpty() || pid.isNullOrEmpty()) null
                        else Leftover(lk, l.str("toolName"), pid, l.str("name"), l.str("label"))
                    }))
            } else Answer.No(plain(body.str("error"), body.str("detail"), kind, tool))
        } catch (_: Exception) {
            Answer.No(AirwallexCards.unreachable("Try again in a moment."))
        }
    }


    class Shelf(val payees: List<Payee>, val leftovers: List<Leftover>)

    /** Takes a payee off the payee book, and out of every tool that holds them. */
    suspend fun removePayee(t: MoneyAccounts.Tool, py: Payee): Answer<Done> =
        act(t.kind, t.name, "payeedelete", mapOf("payee" to py.id), "payees/${URLEncoder.encode(py.id, "UTF-8")}/delete")

    /** Takes an old payee out of the one tool that still holds it; [bank] names that tool. */
    suspend fun takeOut(l: Leftover, bank: String): Answer<Done> =
        act(l.kind, l.toolName ?: bank, "leftover", emptyMap(),
            "payees/leftovers/${l.kind}/${URLEncoder.encode(l.payee, "UTF-8")}")

    /** Looks a BSB up; any failure answers a bank that was not found. */
    suspend fun bank(bsb: String): Bank {
        /**
         * Sample mode knows two BSBs. Any other is not found and is formatted as ddd-ddd from its
         * first and last three characters.
         */
        if (sample) {
            delay(200)
            return when (bsb) {
                "062000" -> Bank(true, "062-000", "Commonwealth Bank of Australia",
                    "48 Martin Place Sydney", "NSW", takesTransfers = true)
                "012003" -> Bank(true, "012-003",
                    "Australia and New Zealand Banking Group Limited",
                    merged = true, movedTo = "012-019", takesTransfers = true)
                else -> Bank(false, bsb.take(3) + "-" + bsb.takeLast(3))
            }
        }
        return try {
            // Every failure path returns Bank(false) with a null bsb, which bankWords shows as a
            // lookup that couldn't be done rather than as a BSB that doesn't exist.
            val r = call("GET", "connectors/bsb/$bsb") ?: return Bank(false)
            val body = json(r.second)
            if (r.first != 200 || body == null) return Bank(false)
            // found is true only for an explicit true. merged and takesTransfers stay null when
            // absent, and bankWords treats that as not merged and as taking transfers.
            Bank(
                found = body.bool("found") == true,
                bsb = body.str("bsb"), bank = body.str("bank"), branch = body.str("branch"),
                state = body.str("state"), merged = body.bool("merged"),
                movedTo = body.str("movedTo"),
                takesTransfers = body.bool("takesTransfers"))
        } catch (e: CancellationException) {
            // Cancellation is rethrown; any other exception becomes not found.
            throw e
        } catch (_: Exception) {
            Bank(false)
        }
    }



    /**
     * Carries out an action through the connector, or on the sample data in
     * sample mode. When no answer comes back, the outcome is reported as
     * unknown rather than failed: the action may already have gone through.
     */
    suspend fun act(
        kind: String,
        tool: String,
        name: String,
        body: Map<String, String>,
        path: String? = null,
    ): Answer<Done> {
        // Sample mode simulates the action in the order below, and the first branch that matches
        // returns. The path tests therefore come before the tests on name.
        if (sample) {
            delay(550)
            // The sample step "nokey" answers as a refused key.
            if (step == "nokey") {
                return Answer.No(plain("key-refused", null, kind, tool))
            }
            // Change a sample scheduled payment the way the server would.
            if (path != null && path.startsWith("schedules/")) {
                // For a path 'schedules/<id>/<verb>', the id is the second segment and the verb is
                // the last.
                val id = path.split("/").getOrNull(1).orEmpty()
                val i = Sample.schedules.indexOfFirst { it.id == id }
                // An id that is not in the list answers No.
                if (i < 0) return Answer.No("That scheduled payment isn't there any more.")
                val s = Sample.schedules[i]
                // pause sets paused. resume clears both paused and any queued skip. skip queues
                // the current next date. Any other last segment removes the plan.
                when (path.substringAfterLast("/")) {
                    "pause" -> {
                        Sample.schedules[i] = actWith(s, paused = true)
                        return Answer.Ok(Done("paused", id, null, "Paused. Nothing is paid until you resume it.", null))
                    }
                    "resume" -> {
                        Sample.schedules[i] = actWith(s, paused = false, skipping = null)
                        return Answer.Ok(Done("resumed", id, null, "Resumed. Next payment ${day(s.next)}.", null))
                    }
                    "skip" -> {
                        Sample.schedules[i] = actWith(s, skipping = s.next)
                        return Answer.Ok(Done("skipped", id, null, "Skipping ${day(s.next)}. The one after keeps its date.", null))
                    }
                    else -> {
                        Sample.schedules.removeAt(i)
                        return Answer.Ok(Done("cancelled", id, null, "Stopped. Nothing more will be paid.", null))
                    }
                }
            }
            // Remove an old payee that one of the tools still holds.
            if (path != null && path.startsWith("payees/leftovers/")) {
                // For 'payees/leftovers/<kind>/<payee>', the kind falls back to the kind argument,
                // and the payee id is URL-decoded because takeOut encoded it.
                val parts = path.split("/")
                val k = parts.getOrNull(2) ?: kind
                val pid = URLDecoder.decode(parts.getOrNull(3).orEmpty(), "UTF-8")
                Sample.leftovers.removeAll { it.kind == k && it.payee == pid }
                // short() uses its own name for a known kind; otherwise the names entry, or the
                // kind itself, is used.
                val human = Sample.names[k] ?: k
                return Answer.Ok(Done("removed", pid, null, "Taken out of ${short(k, human)}.", null))
            }
            // A payment dated after today, or one that repeats, is scheduled,
            // not made: record it in the sample schedules.
            val whenS = body["when"]
            val repeatS = body["repeat"]
            // ISO dates compare correctly as strings, so whenS > today's string means a later day.
            // A repeat makes even a payment dated today a schedule.
            if (name == "pay" && whenS != null && (whenS > today().toString() || repeatS != null)) {
                // The repeat value is JSON text. Unreadable text leaves ev null, so the sample
                // schedule becomes a one-off.
                val ev = repeatS?.let { runCatching { every(Json.parseToJsonElement(it).obj) }.getOrNull() }
                // The payee's name is looked up by book id. An id not in the book, or no id at
                // all, names them 'them'.
                val payeeName = body["book"]?.let { id -> Sample.book.find { it.id == id }?.name ?: "them" } ?: "them"
                val fromId = body["from"]
                // The source account's name is looked up in the book for this kind, so an id from
                // another kind leaves it null.
                val fromName = when (kind) {
                    "wise" -> Sample.wise.accounts.find { it.id == fromId }?.name
                    "airwallex" -> Sample.airwallex.accounts.find { it.id == fromId }?.name
                    else -> Sample.payees.accounts.find { it.id == fromId }?.name
                }
                // New ids count on from the list size: with three schedules, the next one is
                // 'sch_new4'.
                val newId = "sch_new${Sample.schedules.size + 1}"
                Sample.schedules.add(Schedule(
                    id = newId, kind = kind, toolName = tool, name = payeeName,
                    amount = body["amount"]?.toDoubleOrNull(),
                    currency = body["currency"],
                    fromName = fromName,
                    reference = body["reference"],
                    next = whenS, every = ev,
                    remit = body["remit"] == "yes",
                ))
                // The Done reports the remittance as 'waiting' only when remit was asked for, and
                // the email is taken from the body unchanged.
                val saved = body["remit"] == "yes"
                return Answer.Ok(Done("scheduled", newId, null, null, null,
                    remitTo = if (saved) body["email"] else null,
                    remitState = if (saved) "waiting" else null, next = whenS, every = ev))
            }
            // An edit or a forget of a payee. The sample keeps the book itself,
            // so the next read in the session reflects what was just done.
            if (path != null) {
                // Any remaining path is read as 'payees/<id>/…'. The tools that held the payee are
                // named in the note, joined with 'and'.
                val id = path.split("/").getOrNull(1).orEmpty()
                val gone = Sample.book.find { it.id == id }?.held ?: emptyList()
                val box = gone.map { Sample.names[it] ?: it }.joinToString(" and ")
                // A delete removes the payee from the sample book, and the note names every tool
                // it was held in.
                if (path.endsWith("/delete")) {
                    Sample.book.removeAll { it.id == id }
                    val note = if (box.isEmpty()) "Taken off your payees." else "Taken off your payees and out of $box."
                    return Answer.Ok(Done("payeedelete", id, null, note, null))
                }
                val i = Sample.book.indexOfFirst { it.id == id }
                val bsbS = body["bsb"]
                val accountS = body["account"]
                val idS = body["payid"]
                val pidRead = idS?.let { readPayID(it) }
                // An edit takes the bank branch when both bsb and account are present, and
                // otherwise the PayID branch when payid reads. With neither, or with an unknown
                // id, nothing changes but the answer is still Ok.
                if (i >= 0 && bsbS != null && accountS != null) {
                    val current = Sample.book[i]
                    // The edited payee keeps its first way's id and bank, its email and its held
                    // list, but gets a single way with a rebuilt label: bsb '123456' and account
                    // '00987654' give 'BSB 123-456, account ending 7654'.
                    Sample.book[i] = Payee(
                        id = id,
                        name = body["name"] ?: current.name,
                        business = body["business"] == "true",
                        ways = listOf(
                            Way(
                                id = current.ways.firstOrNull()?.id ?: "vw-$id",
                                currency = "AUD",
                                label = "BSB ${bsbS.take(3)}-${bsbS.takeLast(3)}, account ending ${accountS.takeLast(4)}",
                                country = "AU",
                                bank = current.ways.firstOrNull()?.bank,
                            ),
                        ),
                        email = current.email,
                        held = current.held,
                    )
                } else if (i >= 0 && pidRead != null) {
                    val current = Sample.book[i]
                    // The PayID edit replaces all ways with one PayID way that only the airwallex
                    // kind can pay.
                    Sample.book[i] = Payee(
                        id = id,
                        name = body["name"] ?: current.name,
                        business = body["business"] == "true",
                        ways = listOf(Sample.payidWay(current.ways.firstOrNull()?.id ?: "vw-$id", pidRead)),
                        email = current.email,
                        held = current.held,
                    )
                }
                val note = if (box.isEmpty()) "Changed in your payees." else "Changed in your payees and in $box."
                return Answer.Ok(Done("payeeedit", id, null, note, null))
            }
            // Paying a payee the tool doesn't hold yet asks first; addTo=yes
            // is the yes, and adds them to the tool.
            val bookId = body["book"]
            // A pay to a book payee first checks whether this kind really holds them.
            if (name == "pay" && bookId != null) {
                val payee = Sample.book.find { it.id == bookId }
                val holds = payee?.held ?: emptyList()
                // A kind listed in held still doesn't count when the pair '<payee id> <kind>' is
                // in stale.
                val realHold = kind in holds && ("$bookId $kind" !in Sample.stale)
                if (!realHold) {
                    // Without addTo=yes the answer is No, with notIn naming the tool that lacks
                    // the payee.
                    if (body["addTo"] != "yes") {
                        return Answer.No("${tool} doesn't have them yet.", notIn = tool)
                    }
                    // The yes clears the stale mark and adds the kind to held, so the next pay to
                    // them goes straight through; added in the Done is true.
                    Sample.stale.remove("$bookId $kind")
                    val i = Sample.book.indexOfFirst { it.id == bookId }
                    if (i >= 0 && kind !in holds) {
                        val b = Sample.book[i]
                        Sample.book[i] = Payee(b.id, b.name, b.business, b.ways, b.email, holds + kind)
                    }
                }
                val emailed = body["remit"] == "yes"
                return Answer.Ok(Done("pay", "tx-sample", "on its way", null, null,
                    remitTo = if (emailed) body["email"] else null,
                    remitState = if (emailed) "waiting" else null, added = !realHold))
            }
            val idField = body["payid"]
            val payidInBody = idField?.let { readPayID(it) }
            // Only Airwallex adds a payee by PayID, and only once the user
            // ticked that the PayID is theirs.
            if (name == "payee" && body["name"] != null && payidInBody != null) {
                if (kind != "airwallex") {
                    return Answer.No("Only Airwallex can pay a PayID.")
                }
                if (body["noCheck"] != "confirmed") {
                    return Answer.No("Something's missing: your tick that this PayID is theirs.")
                }
                val paid = "vp-new-${Sample.book.size + 1}"
                Sample.book.add(Payee(paid, body["name"] ?: "", body["business"] == "true",
                    listOf(Sample.payidWay("vw-new-${Sample.book.size + 1}", payidInBody)),
                    null, listOf(kind)))
                return Answer.Ok(Done("payee", "ben-new", null, null, "ben-new", book = paid))
            }
            // A PayID can't be name-checked.
            if (name == "check" && body["payid"] != null) {
                return Answer.Ok(Done("check", "vc_sample1", null, "Airwallex can't show whose name a PayID is in", null,
                    result = "cannot_be_checked", payid = true))
            }
            val detail = body["name"]
            val bsb = body["bsb"]
            val account = body["account"]
            // A payee added by bank details gets a rebuilt label and is held only by this kind.
            // Done.book carries the new book id.
            if (name == "payee" && detail != null && bsb != null && account != null) {
                val paid = "vp-new-${Sample.book.size + 1}"
                Sample.book.add(Payee(paid, detail, body["business"] == "true",
                    listOf(Way("vw-new-${Sample.book.size + 1}", "AUD",
                        "BSB ${bsb.take(3)}-${bsb.takeLast(3)}, account ending ${account.takeLast(4)}",
                        country = "AU")),
                    null, listOf(kind)))
                return Answer.Ok(Done("payee", "cpa-new", null, null, "cpa-new", book = paid))
            }
            // A name check answers according to the sample step.
            if (name == "check") {
                // Without a matching step the result is 'matched'; the step values give the
                // unavailable, close or not-matched answers.
                val r = when (step) {
                    "check-none" -> "temporarily_unavailable"
                    "check-close" -> "close_match"
                    "check-no" -> "not_matched"
                    else -> "matched"
                }
                // "check-backup" reports the check as made through Revolut
                // Business, unless Revolut Business was the one asked.
                val backup = step == "check-backup" && kind != "revolutcards"
                return Answer.Ok(Done("check", "a1b2c3d4-e5f6-7890-abcd-ef1234567890", null, null, null,
                    result = r,
                    reason = if (r == "not_matched") "not_matched" else null,
                    name = if (r == "close_match") "Joanne Smith" else null,
                    by = if (backup) "revolutcards" else null,
                    byName = if (backup) "Revolut Business" else null))
            }
            // Anything else succeeds; a pay may ask for a remittance email.
            val wanted = name == "pay" && body["remit"] == "yes"
            // The fallback Done: payeedelete echoes the payee id, a move reads as arrived, and a
            // payee or edit gets 'cpa-new' as its to.
            return Answer.Ok(Done(name,
                if (name == "payeedelete") body["payee"] else "tx-sample",
                if (name == "move") "arrived" else "on its way",
                null,
                if (name == "payee" || name == "payeeedit") "cpa-new" else null,
                remitTo = if (wanted) body["email"] else null,
                remitState = if (wanted) "waiting" else null))
        }
        // A PayID is sent as its type and value.
        return try {
            // Each form value becomes a JSON string, except a readable payid, which becomes {type,
            // value}; '0412 345 678' goes as {type: phone, value: +61-412345678}. An unreadable
            // payid is still sent as the raw string.
            val elems = body.mapValues { (k, v) ->
                val p = if (k == "payid") readPayID(v) else null
                if (p != null) buildJsonObject {
                    put("type", p.type)
                    put("value", p.value)
                } as JsonElement else JsonPrimitive(v) as JsonElement
            }
            val filtered = JsonObject(elems)
            // An explicit path is posted under connectors/ as it is. Otherwise the action goes to
            // connectors/<kind>/act/<name>.
            val verb = if (path != null) "connectors/$path" else "connectors/$kind/act/$name"
            // A null from call() answers with the noBox sentence and sets lost.
            val (code, b) = call("POST", verb, filtered) ?: return Answer.No(noBox, lost = true)
            val j = json(b)
            // A 200 reply maps field by field onto Done. remit is a nested object, and added and
            // payid are true only when the JSON says true.
            if (code == 200 && j != null) {
                Answer.Ok(Done(
                    done = j.str("done"),
                    id = j.str("id"),
                    state = j.str("state"),
                    note = j.str("note"),
                    to = j.str("to"),
                    result = j.str("result"),
                    reason = j.str("reason"),
                    name = j.str("name"),
                    remitTo = j.o("remit").str("to"),
                    remitState = j.o("remit").str("state"),
                    added = j.bool("added") == true,
                    book = j.str("book"),
                    next = j.str("next"),
                    every = every(j.o("repeat")),
                    by = j.str("by"),
                    byName = j.str("byName"),
                    payid = j.bool("payid") == true,
                ))
            } else if (code == 409 && j.str("error") == "payee-not-in-tool") {
                // A 409 with payee-not-in-tool names the tool from detail, falling back to the
                // tool argument, in both the sentence and notIn.
                Answer.No("${j.str("detail") ?: tool} doesn't have them yet.",
                    notIn = j.str("detail")?.trim()?.takeIf { it.isNotEmpty() } ?: tool)
            } else {
                // Every other reply goes through plain(), including a 200 whose body isn't JSON.
                Answer.No(plain(j.str("error"), j.str("detail"), kind, tool))
            }
        } catch (e: Exception) {
            // No answer came back, so the outcome is unknown: each message
            // says what to look at before trying again.
            if (name == "check") {
                // A check that got no answer changed nothing, and its message says so. The other
                // branches tell the user where to look before retrying.
                Answer.No(AirwallexCards.unreachable("The name wasn't checked. Nothing was saved or paid. Try again in a moment."),
                    lost = true)
            } else if (path != null && path.startsWith("schedules/")) {
                // Turns the path's last segment into a past-tense word for the message; anything
                // other than pause, resume or skip reads as stopped.
                val verb = when (path.substringAfterLast("/")) {
                    "pause" -> "paused"
                    "resume" -> "resumed"
                    "skip" -> "skipped"
                    else -> "stopped"
                }
                Answer.No(AirwallexCards.unreachable("It may or may not have been $verb. "
                    + "Look at your scheduled payments before you try again."), lost = true)
            } else if (name == "pay" && body["when"] != null) {
                Answer.No(AirwallexCards.unreachable("It may or may not have been scheduled. "
                    + "Look at your scheduled payments before you try again."), lost = true)
            } else if (path != null && path.startsWith("payees/leftovers/")) {
                Answer.No(AirwallexCards.unreachable("It may or may not have been removed. "
                    + "Look at your old payees before you try again."), lost = true)
            } else if (name == "payeedelete" || name == "payeeedit") {
                Answer.No(AirwallexCards.unreachable("It may or may not have changed. "
                    + "Look at your payees before you try again."), lost = true)
            } else {
                Answer.No(AirwallexCards.unreachable("It may or may not have gone. "
                    + "Check your transactions before you send it again."), lost = true)
            }
        }
    }



    /** The same plan with its paused or skipping field changed. */
    private fun actWith(
        o: Schedule,
        paused: Boolean = o.paused,
        skipping: String? = o.skipping,
    ) = Schedule(
        o.id, o.kind, o.toolName, o.name, o.amount, o.currency, o.fromName,
        o.reference, o.next, o.every, o.remit, paused, skipping,
    )

    /* ─── Types ─── */

    /** One of the operator's own accounts that can send money. */
    class Acct(
        val kind: String,
        /** The tool this account lives in. */
        val tool: String,
        val own: Own,
    ) {
        /** Key made of the kind and the account's id. */
        val id: String get() = "$kind|${own.id}"

        /** The account's name followed by the tool's short name. */
        val named: String get() = "${own.name}, ${short(kind, tool)}"
    }

    /**
     * An old payee still held by one tool. kind and payee locate it, and id joins them as
     * 'kind|payee' so that two tools' leftovers with the same payee id stay distinct.
     */
    class Leftover(val kind: String, val toolName: String?, val payee: String,
                   val name: String?, val label: String?) {
        val id: String get() = "$kind|$payee"
    }

    /**
     * A payee. `held` lists the kinds whose book holds this payee; `null` means it is in
     * no book.
     */
    class Payee(val id: String, val name: String, val business: Boolean,
                val ways: List<Way>, val email: String? = null,
                val held: List<String>? = null) {
        /**
         * True whenever held is set, even to an empty list.
         */
        val inBook: Boolean get() = held != null
        /**
         * A null held counts as held by every kind; with a list, only the listed kinds count.
         */
        fun isIn(kind: String) = held?.contains(kind) ?: true
    }


    /** Details looked up for a BSB. */
    class Bank(val found: Boolean = false, val bsb: String? = null, val bank: String? = null,
               val branch: String? = null, val state: String? = null,
               val merged: Boolean? = null, val movedTo: String? = null,
               val takesTransfers: Boolean? = null)

    /**
     * A saved client. byPhone, byEmail, first and reach are getters, so readPayID runs again on
     * every read.
     */
    class Client(val id: String, val name: String? = null, val company: String? = null,
                 val email: String? = null, val phone: String? = null) {
        /**
         * Only a phone reading counts, so an 11-digit number that readPayID takes as an ABN gives
         * null here.
         */
        val byPhone: ReadPayID?
            get() = phone?.let { readPayID(it) }?.takeIf { it.type == "phone" }

        /**
         * Only an email reading counts, so a malformed address gives null.
         */
        val byEmail: ReadPayID?
            get() = email?.let { readPayID(it) }?.takeIf { it.type == "email" }

        /**
         * When both read, the phone is preferred over the email.
         */
        val first: ReadPayID? get() = byPhone ?: byEmail

        /** The company, else the name, else a plain fallback. */
        val title: String
            get() = listOfNotNull(company, name).map { it.trim() }
                .firstOrNull { it.isNotEmpty() } ?: "Client"

        /**
         * Empty when neither the phone nor the email reads.
         */
        val reach: String
            get() = listOfNotNull(byPhone?.shown, byEmail?.shown).joinToString(" \u00b7 ")
    }

    /**
     * A file to send with a payment, held as its name and its full contents.
     */
    class Attach(val name: String, val bytes: ByteArray)

    /**
     * The answer to any act(), and which fields are set depends on the action. A check sets
     * result, reason, name, by, byName and payid; a pay sets remitTo, remitState and added; a
     * schedule sets next and every; a new payee sets to and book.
     */
    class Done(val done: String?, val id: String?, val state: String?, val note: String?,
               val to: String?, val result: String? = null, val reason: String? = null,
               val name: String? = null, val remitTo: String? = null,
               val remitState: String? = null, val added: Boolean = false,
               val book: String? = null, val next: String? = null,
               val every: Every? = null, val by: String? = null,
               val byName: String? = null, val payid: Boolean = false)


    /** A result: a value, or the words saying why not. */
    sealed class Answer<out T> {
        class Ok<T>(val value: T) : Answer<T>()
        /**
         * notIn names the tool that doesn't hold the payee yet. lost marks a request whose outcome
         * is unknown because no answer came back.
         */
        class No(val words: String, val notIn: String? = null, val lost: Boolean = false)
            : Answer<Nothing>()
    }




    /**
     * A planned payment as schedules() lists it. next is the next date as text, and every is null
     * for a one-off.
     */
    class Schedule(
        val id: String, val kind: String?, val toolName: String?,
        val name: String?, val amount: Double?, val currency: String?,
        val fromName: String?, val reference: String?,
        val next: String?, val every: Every?,
        val remit: Boolean, val paused: Boolean = false,
        val skipping: String? = null,   // the next occurrence, if a skip is queued
    )


    // ── Prototype sample state ──────────────────────────────────────────────────

    // ── PayID — read a payer-supplied receivable ───────────────────────────────────

    data class ReadPayID(val type: String, val value: String, val shown: String, val words: String)



    /** Payee selected to send to: someone else, or one of the worker's own accounts. */
    sealed class To {
        class ToPayee(val payee: Payee, val way: Way) : To()
        class ToOwn(val own: Acct) : To()

        /**
         * name, currency and detail are each read from whichever kind of recipient this is.
         */
        val name: String get() = when (this) {
            is ToPayee -> payee.name
            is ToOwn -> own.own.name
        }
        val currency: String get() = when (this) {
            is ToPayee -> way.currency
            is ToOwn -> own.own.currency
        }
        /** Secondary detail line: the payee's picked way, or a fixed note for an own account. */
        val detail: String get() = when (this) {
            is ToPayee -> way.shown
            is ToOwn -> "Your own account"
        }
    }


    /** One way a payee can be paid. */
    class Way(
        val id: String,
        val currency: String,
        val label: String,
        val country: String? = null,
        val bank: String? = null,
        val bankFull: String? = null,
        val kind: String? = null,
        val payid: PayID? = null,
        val only: List<String>? = null,
    ) {
        /** A PayID way, by its kind or by an attached PayID. */
        val isPayID: Boolean get() = kind == "payid" || payid != null
        /** An explicit route list wins; otherwise PayID ways go through airwallex only. */
        fun payable(k: String): Boolean =
            only?.contains(k) ?: (if (isPayID) k == "airwallex" else true)
        /** The line that names it: its PayID for PayID ways, else label and bank. */
        val shown: String get() = when {
            // For a PayID way the stored value is read again for display, so '+61-412345678' shows
            // as 'PayID · 0412 345 678'. If it doesn't read, the label without its 'PayID ' prefix
            // is used.
            isPayID -> "PayID · " + (payid?.value?.let { readPayID(it)?.shown } ?: label.replace("PayID ", ""))
            else -> wayShown(label, bank)
        }
    }

    /** One transfer with its status. */
    class Transfer(
        val id: String,
        val kind: String?,
        val toolName: String?,
        val name: String?,
        val amount: Double?,
        val currency: String?,
        val at: String?,
        val reference: String?,
        val status: String?,
        val statusWords: String? = null,  // shown instead of the words derived from status
        val reason: String? = null,
    ) {
        /**
         * Uses the server's wording first, then STATUS_WORDS by status. An unknown or null status
         * reads 'Processing'.
         */
        val words: String get() = statusWords ?: STATUS_WORDS[status ?: ""] ?: "Processing"
        /**
         * A final status stops openTransfer's polling; processing and held are not final.
         */
        val final: Boolean get() = status in setOf("sent", "returned", "failed", "cancelled")
    }
}


/**
 * The Send screen: transfers, clients and the wording shown for them.
 */

/** What you can SEND from: the service's own accounts and the people you can send to. */






/**
 * The recent-transfers list: one row per transfer with the payee's face (badged with the bank's
 * logo when known), when and how it was sent, the amount and its status. Clicking a row opens it.
 */
@Composable
internal fun TransfersPane(transfers: List<MoneySend.Transfer>?, open: (MoneySend.Transfer) -> Unit) {
    Column(
        Modifier
            .widthIn(max = sdp(760f))
            .fillMaxWidth()
            .padding(top = sdp(10f)),
    ) {
        T("Recent transfers", Look.inter(30f, W.Black, -0.9f), Look.ink)
        T(
            "The last 30 days, read from each bank. Click one for where it's up to.",
            Look.inter(15f),
            Look.ink3,
            Modifier.padding(top = sdp(4f), bottom = sdp(18f)),
        )
        // A null list shows the same empty note as a list with no transfers.
        val list = transfers ?: emptyList()
        if (list.isEmpty()) {
            T(
                "No transfers in the last 30 days.",
                Look.inter(14f),
                Look.ink3,
                Modifier.padding(top = sdp(8f)),
            )
        }
        // remember(open, tr) keeps one click lambda per row until the transfer or the handler
        // changes.
        list.forEach { tr ->
            Row(
                Modifier
                    .padding(bottom = sdp(4f))
                    .fillMaxWidth()
                    .background(Look.paper, RoundedCornerShape(sdp(16f)))
                    .press(onClick = remember(open, tr) { { open(tr) } })
                    .padding(horizontal = sdp(14f), vertical = sdp(10f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(13f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Box stacks the tool's logo over the face's bottom-right corner, pushed 4
                // scaled dp past it.
                Box {
                    PayeeFace(tr.name ?: "", 46f)
                    // Bank badge in the corner of the payee's face
                    tr.kind?.let { k ->
                        Box(
                            Modifier
                                .align(Alignment.BottomEnd)
                                .offset(sdp(4f), sdp(4f)),
                        ) {
                            ConnectorLogo(k, sdp(20f))
                        }
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    T(
                        tr.name ?: "Payee",
                        Look.inter(15.5f, W.Bold),
                        Look.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Time and the tool's short name are joined with a middle dot, and an empty
                    // part is dropped, so a transfer with no kind shows only its time.
                    T(
                        listOf(
                            MoneySend.stamp(tr.at),
                            tr.kind?.let { MoneySend.short(it, tr.toolName ?: it) } ?: "",
                        ).filter { it.isNotEmpty() }.joinToString(" \u00b7 "),
                        Look.inter(12.5f),
                        Look.ink3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(sdp(4f)),
                ) {
                    // A missing amount shows as zero and a missing currency as AUD.
                    T(
                        MoneyAccounts.money(tr.amount ?: 0.0, tr.currency ?: "AUD"),
                        Look.inter(15.5f, W.Black, tabular = true),
                        Look.ink,
                        maxLines = 1,
                    )
                    StatusPill(tr)
                }
            }
        }
    }
}

/**
 * Lists the payees a fix or delete left behind at the bank. Each row can ask to be
 * removed; the asked-for row shows a confirm panel with the remove and keep buttons.
 */
@Composable
internal fun LeftoversPane(
    tool: MoneyAccounts.Tool,
    leftovers: List<MoneySend.Leftover>,
    said: String?,
    told: String?,
    busy: Boolean,
    removing: MoneySend.Leftover?,
    ask: (MoneySend.Leftover?) -> Unit,
    remove: (MoneySend.Leftover) -> Unit,
) {
    Column(Modifier.widthIn(max = sdp(760f)).fillMaxWidth().padding(top = sdp(10f))) {
        T("Old payees", Look.inter(30f, W.Black, letterSpacing = -0.9f), Look.ink)
        T(
            "A fix or delete couldn't take these out of the bank. Remove them so the old details aren't paid by mistake.",
            lined(15f), Look.ink3, Modifier.padding(top = sdp(4f), bottom = sdp(18f)),
        )
        // said (an error) and told (a note) can both show, with the error first.
        if (said != null) Note(tool, said, Look.bad, Modifier.padding(bottom = sdp(10f)))
        if (told != null) Note(tool, told, Look.ink2, Modifier.padding(bottom = sdp(10f)))
        if (leftovers.isEmpty()) T("No old payees left.", Look.inter(14f), Look.ink3, Modifier.padding(top = sdp(8f)))
        leftovers.forEach { l ->
            val bank = MoneySend.short(l.kind, l.toolName ?: l.kind)
            Column(
                Modifier
                    .padding(bottom = sdp(4f))
                    .fillMaxWidth()
                    .background(Look.paper, RoundedCornerShape(sdp(16f)))
                    .padding(horizontal = sdp(14f), vertical = sdp(10f)),
            ) {
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(sdp(13f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ConnectorLogo(l.kind, sdp(36f))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        T(
                            l.name ?: "Payee", Look.inter(15.5f, W.Bold), Look.ink,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        T(
                            listOfNotNull(l.label, "in $bank").joinToString(" · "),
                            Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Remove only calls ask(l); the confirm panel below then appears on the row
                    // whose id matches removing.
                    MBtn(
                        "Remove", "trash", small = true, busy = busy,
                        onClick = { ask(l) },
                    )
                }
                // Comparing ids rather than objects keeps the panel open after a reload that
                // builds new Leftover objects with the same kind and payee.
                if (removing?.id == l.id) {
                    MPanel(true) {
                        T(
                            "Remove ${l.name ?: "this payee"} from $bank?",
                            Look.inter(15f, W.Bold), Look.ink,
                        )
                        T(
                            "Only the old payee in $bank goes. Your payees in Vantage stay as they are.",
                            lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)),
                        )
                        Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                            MBtn(if (busy) "Removing…" else "Yes, remove", "trash", danger = true, busy = busy) { remove(l) }
                            // Not yet calls ask(null), which closes the panel without removing
                            // anything.
                            MBtn("Not yet", ghost = true, busy = busy) { ask(null) }
                        }
                    }
                }
            }
        }
    }
}

// Warning shown when no bank could verify the entered payee details.
@Composable
internal fun NoCheckCard(typed: String, on: Boolean, flip: () -> Unit) = AmberTick(
    "No bank could check these details right now. Money sent to a wrong " +
        "account may not come back.",
    "I've confirmed the BSB and account number with ${typed.ifEmpty { "them" }}",
    on, flip,
)

/**
 * A warning block shared by NoCheckCard and PayIDActions: a warning icon and text above a tick box
 * whose state the caller owns through on and flip.
 */
@Composable
private fun AmberTick(words: String, tick: String, on: Boolean, flip: () -> Unit) {
    Column(
        Modifier.padding(top = sdp(14f))
            .fillMaxWidth()
            .background(Look.warn.copy(alpha = .14f), RoundedCornerShape(sdp(16f)))
            .padding(sdp(14f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.Top) {
            SF("exclamationmark.triangle.fill", 18f * s, Look.warn)
            T(words, lined(14f, W.Semibold), Look.ink, Modifier.weight(1f))
        }
        MTick(tick, on, flip = flip)
    }
}

@Composable
internal fun PickClientsRow(open: () -> Unit) {
    // The whole row is the button, and its background changes from paper to plate while hovered.
    val (src, hover) = rememberHover()
    Row(
        Modifier
            .padding(top = sdp(14f))
            .fillMaxWidth()
            .height(sdp(56f))
            .background(if (hover) Look.plate else Look.paper, RoundedCornerShape(sdp(14f)))
            .press(src, open)
            .padding(horizontal = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PayeeFace("", 36f, false, null, "person.2.fill")
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            T("Pick from Clients", Look.inter(14.5f, W.Bold), Look.ink, maxLines = 1)
            T(
                "Their name and phone number or email, filled in",
                Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        SF("chevron.right", 10.5f * s, Look.ink3)
    }
}

/**
 * Has three states, tried in order. same offers Save; a PayID not yet checked offers Continue; a
 * checked one shows the warning tick and a Save that stays disabled until the box is ticked.
 */
@Composable
internal fun PayIDActions(
  typed: String,
  named: Boolean,
  readable: Boolean,
  same: Boolean,
  checked: Boolean,
  ticked: Boolean,
  busy: Boolean,
  flip: () -> Unit,
  cont: () -> Unit,
  save: (Boolean) -> Unit,
) {
  // In the same state, Save passes false to save, and only a missing name or a running save
  // disables it.
  if (same) {
    Box(Modifier.padding(top = sdp(18f))) {
      MBtn(
        label = if (busy) "Saving…" else "Save", dark = true,
        disabled = !named || busy, onClick = remember(save) { { save(false) } },
      )
    }
    T("Nothing is paid yet.", Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f)))
    return
  }
  // Continue also needs a readable PayID.
  if (!checked) {
    Box(Modifier.padding(top = sdp(18f))) {
      MBtn(
        label = "Continue", dark = true,
        disabled = !named || !readable || busy, onClick = cont,
      )
    }
    T("Nothing is saved or paid yet.", Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f)))
    return
  }
  // After a check the tick is required. A typed name N makes the line read 'I've confirmed this
  // PayID is N's', and an empty one makes it 'theirs'.
  AmberTick(
    "Airwallex can't show whose name this PayID is in. Money sent to the wrong PayID may not come back.",
    "I've confirmed this PayID is " + (if (typed.isEmpty()) "theirs" else "$typed's"),
    ticked, flip,
  )
  Box(Modifier.padding(top = sdp(14f))) {
    // Here Save passes true to save, against false in the same state.
    MBtn(
      label = if (busy) "Saving…" else "Save", dark = true,
      disabled = busy || !ticked, onClick = remember(save) { { save(true) } },
    )
  }
  T("Nothing is paid yet.", Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f)))
}

@Composable
internal fun ClientMatches(
  list: List<MoneySend.Client>,
  enabled: Boolean,
  pick: (MoneySend.Client) -> Unit,
) {
  // Nothing is shown when no clients match.
  if (list.isEmpty()) return
  T(
    "From Clients",
    Look.inter(13f, W.Bold),
    Look.ink3,
    Modifier.padding(start = sdp(10f), top = sdp(16f), bottom = sdp(4f)),
  )
  // Each row shows the client's title and first PayID; a client with no readable PayID shows just
  // 'PayID '.
  list.forEach { c ->
    WhoRow(
      null,
      c.title,
      "PayID " + (c.first?.shown ?: ""),
      face = { PayeeFace(c.title, 46f) },
      enabled = enabled,
      pick = remember(pick, c) { { pick(c) } },
    )
  }
}

@Composable
internal fun TransfersCard(tl: List<MoneySend.Transfer>, open: () -> Unit) {
  Row(
    modifier =
      Modifier.padding(top = sdp(12f))
        .fillMaxWidth()
        .softShadow(0.08f, 36f, 10f, sdp(18f))
        .background(Look.sheet, RoundedCornerShape(sdp(18f)))
        .padding(sdp(18f)),
    horizontalArrangement = Arrangement.spacedBy(sdp(16f)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    PayeeFace("", 52f, icon = "arrow.up.right")
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
      T(
        "Recent transfers",
        Look.inter(16f, W.Bold),
        Look.ink,
      )
      // transfersLine puts the held count first, then the processing count, then a plain note.
      T(
        "Where each payment is up to, read from the bank. " + transfersLine(tl) + ".",
        lined(12.5f),
        Look.ink3,
      )
    }
    MBtn("Open") { open() }
  }
}

// Row warning about old payees still set up in the user's banks.
@Composable
private fun LeftoverRow(
    leftovers: List<MoneySend.Leftover>,
    on: Boolean,
    enabled: Boolean,
    open: () -> Unit,
) {
    // Each tool is named once, however many leftovers it holds, and MoneyAccounts.list joins the
    // names.
    val banks = leftovers.map { MoneySend.short(it.kind, it.toolName ?: it.kind) }.distinct()
    Row(
        Modifier.padding(bottom = sdp(14f)).fillMaxWidth().height(sdp(40f))
            .background(Look.warn.copy(if (on) 0.22f else 0.14f), RoundedCornerShape(sdp(12f)))
            .press(enabled, onClick = open)
            .padding(horizontal = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SF("exclamationmark.circle", 13f * s, Look.warn)
        // Plural wording follows the count: 1 gives '1 old payee' and 3 gives '3 old payees'.
        T(
            "${leftovers.size} old payee" +
                (if (leftovers.size == 1) "" else "s") + " still in " +
                MoneyAccounts.list(banks),
            Look.inter(13.5f, W.Semibold), Look.ink, Modifier.weight(1f),
            1, TextOverflow.Ellipsis,
        )
        SF("chevron.right", 11f * s, Look.ink3)
    }
}

/** Who checked the transfer. */
@Composable
internal fun CheckedBy(by: String, byName: String?) {
    Row(
        Modifier.padding(start = sdp(4f), top = sdp(8f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(7f))
    ) {
        // by is a kind, so the logo and the short name come from it. byName, when given, replaces
        // the kind as the fallback name.
        ConnectorLogo(by, sdp(18f))
        T(
            "Checked by " + MoneySend.short(by, byName ?: by),
            Look.inter(12.5f, W.Semibold), Look.ink2
        )
    }
}

/** Summary line for a list of transfers. */
private fun transfersLine(list: List<MoneySend.Transfer>): String {
    val held = list.count { it.status == "held" }
    val going = list.count { it.status == "processing" }
    // Held outranks processing, so two held and one processing reads '2 held for review'.
    return when {
        held > 0 -> "$held held for review"
        going > 0 -> "$going processing"
        // 'Last 30 days' covers a non-empty list with nothing held or processing.
        list.isEmpty() -> "None in the last 30 days"
        else -> "Last 30 days"
    }
}

@Composable
fun StatusPill(t: MoneySend.Transfer, big: Boolean = false) {
    // Text and background share tint(status), with the background at 13% alpha. big raises the
    // height from 24 to 30 scaled dp.
    val c = MoneySend.tint(t.status)
    Box(
        modifier = Modifier
            .height(sdp(if (big) 30f else 24f))
            .background(c.copy(alpha = 0.13f), CircleShape)
            .padding(horizontal = sdp(if (big) 12f else 9f)),
        contentAlignment = Alignment.Center
    ) {
        T(t.words, Look.inter(if (big) 14f else 12f, W.Bold), c, maxLines = 1)
    }
}

@Composable
private fun RoundAct(icon: String, title: String, onClick: () -> Unit) {
    // The whole column, both the 52 dp circle and its caption, takes the click.
    Column(
        modifier = Modifier.press(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(sdp(7f)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(sdp(52f))
                .background(Look.plate, CircleShape),
            contentAlignment = Alignment.Center
        ) { SF(icon, 18f * s, Look.ink) }
        T(title, Look.inter(12.5f, W.Semibold), Look.ink2, maxLines = 1)
    }
}

/**
 * A pill of text in colour c over the same colour at 12% alpha.
 */
@Composable
internal fun Tag(t: String, c: Color) = Box(
    modifier = Modifier
        .background(c.copy(alpha = 0.12f), CircleShape)
        .padding(horizontal = sdp(8f), vertical = sdp(3f)),
    contentAlignment = Alignment.TopStart
) {
    T(t, Look.inter(12f, W.Bold), c, maxLines = 1)
}

/** A mono track with an ink sheet that slides home when on. */
@Composable
private fun InkSwitch(on: Boolean) {
    // Calm motion uses a critically damped, very stiff spring, so the knob settles almost at once;
    // otherwise a bouncier, softer spring is used.
    val k by animateFloatAsState(
        if (on) 1f else 0f,
        if (Motion.calm) spring(1f, 10_000f) else spring(0.72f, 400f),
    )
    // A 42-wide track with 3 dp padding leaves 36 inside, so the 20-wide knob can move 16, which
    // the offset below uses.
    Box(
        Modifier
            .size(sdp(42f), sdp(26f))
            .background(if (on) Look.ink else Look.plate, CircleShape)
            .padding(sdp(3f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The knob travels 16 scaled dp across the track as k goes from 0 to 1.
        Box(
            Modifier
                .offset(x = (16f * s * k).dp)
                .size(sdp(20f))
                .background(if (on) Look.sheet else Look.ink3.copy(alpha = .9f), CircleShape),
        )
    }
}


// ─────────────────────────────────────────────────────────────────────
//  0.  UTILITIES
// ─────────────────────────────────────────────────────────────────────

private fun cents(v: String): String {
    // Keeps only digits and dots, then caps the whole part at 9 digits and the fraction at 2.
    // '12,345.678' gives '12345.67', '1.2.3' gives '1.23' because later dots are dropped from the
    // fraction, and '5.' stays '5.'.
    val d = v.filter { it.isDigit() || it == '.' }
    val i = d.indexOf('.')
    return if (i < 0) d.take(9) else d.substring(0, i).take(9) + "." + d.substring(i + 1).filter { it.isDigit() }.take(2)
}

@Composable internal fun Head(t: String) = T(t, Look.inter(13f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(20f), bottom = sdp(6f), start = sdp(4f)))

// A person row with an avatar or icon, a name, an optional detail and extra
// line, and an optional pop-up menu.
@Composable
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun WhoRow(
    initials: String?,
    name: String,
    detail: String?,
    modifier: Modifier = Modifier,
    plus: Boolean = false,
    menu: List<MItem> = emptyList(),
    extra: String? = null,
    icon: String? = null,
    face: (@Composable () -> Unit)? = null,  // Replaces the round avatar when given
    on: Boolean = false,
    enabled: Boolean = true,
    pick: () -> Unit,
) {
    val (src, hover) = rememberHover()
    // at holds where a right-click landed, and a non-null value means the pop-out menu is open.
    val at = remember { mutableStateOf<Offset?>(null) }
    // more is true while the ellipsis button's dropdown is open.
    val more = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    Box(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    when {
                        // A selected row uses the sheet colour. Hover, or either menu being open,
                        // tints the row.
                        on -> Look.sheet
                        hover || at.value != null || more.value -> Look.plate.copy(alpha = 0.6f)
                        else -> Color.Transparent
                    },
                    RoundedCornerShape(sdp(14f)),
                )
                // A right-click opens a pop-out menu with the same
                // items as the `...` button's dropdown.
                .onPointerEvent(PointerEventType.Press) {
                    // Only a press with the secondary button opens the pop-out, and only when
                    // there are menu items.
                    if (menu.isNotEmpty() && it.buttons.isSecondaryPressed) {
                        at.value = it.changes.first().position
                    }
                }
                .press(enabled, src, pick)
                .padding(horizontal = sdp(10f), vertical = sdp(8f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (face != null) {
                face()
            } else {
                Box(
                    Modifier.size(sdp(36f)).background(if (plus) Look.accent else Look.plate, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (plus) SF("plus", 12f * s, Look.onAccent)
                    // An icon, when given, is shown instead of the initials.
                    else if (icon != null) SF(icon, 12f * s, Look.ink2)
                    else T(initials ?: "", Look.inter(12f, W.Bold), Look.ink2, maxLines = 1)
                }
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                T(
                    name,
                    if (face != null) Look.inter(15.5f, W.Bold) else Look.inter(14.5f, W.Semibold),
                    Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (detail != null) {
                    T(detail, Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (extra != null) {
                    T(extra, Look.inter(12f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Without a menu, a plain row ends in a chevron; with one, an ellipsis button replaces
            // it.
            if (menu.isEmpty()) {
                // Rows with a face show no arrow.
                if (face == null) SF("chevron.right", 10.5f * s, Look.ink3)
            } else {
                Box {
                    val (mSrc, mHover) = rememberHover()
                    Box(
                        Modifier.size(sdp(30f))
                            .background(if (mHover || more.value) Look.rule2 else Look.plate, CircleShape)
                            .press(src = mSrc) { more.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        SF("ellipsis", 12f * s, Look.ink2)
                    }
                    if (more.value) {
                        // The dropdown is placed 196 scaled dp left of the button and 26 below it,
                        // converted to pixels with the current density.
                        MMenu(menu, with(density) { IntOffset(sdp(-196f).roundToPx(), sdp(26f).roundToPx()) }) {
                            more.value = false
                        }
                    }
                }
            }
        }

        // The pop-out menu opens at the click point.
        at.value?.let { o ->
            MMenu(menu, IntOffset(o.x.roundToInt(), o.y.roundToInt())) { at.value = null }
        }
    }
}

/** A label/value row; [tint] overrides the value's colour when given. */
@Composable
private fun Fact(label: String, value: String, tint: Color? = null) {
    Row(
        Modifier.padding(horizontal = sdp(16f), vertical = sdp(10f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The label column is fixed at 110 scaled dp so values line up across rows.
        T(label, Look.inter(13.5f), Look.ink3, Modifier.width(sdp(110f)))
        T(value, lined(14f, W.Semibold), tint ?: Look.ink, Modifier.weight(1f))
    }
}

/** Compact picker of the user's money tools, one button per tool. */
@Composable
internal fun ToolPicker(tools: List<MoneyAccounts.Tool>, picked: String, modifier: Modifier, pick: (String) -> Unit) {
    // FlowRow wraps the buttons onto further lines when they don't fit in one.
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        for (t in tools) {
            // A tool counts as picked when its kind equals picked, and each button gets its own
            // hover source.
            val on = t.kind == picked
            val (hmod, hover) = rememberHover()
            val bg = when { on -> Look.accent; hover -> Look.rule2; else -> Look.paper }
            Row(
                Modifier.height(sdp(38f)).background(bg, RoundedCornerShape(sdp(11f))).press(interaction = hmod, onClick = remember(pick, t) { { pick(t.kind) } }).padding(horizontal = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ConnectorLogo(t.kind, sdp(20f))
                // softWrap off keeps a long name on one line.
                T(MoneySend.short(t.kind, t.name), Look.inter(14f, W.Semibold), if (on) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false)
            }
        }
    }
}

// Draws the result of a payee name check as a card with an icon, a heading and a short explanation.
@Composable
internal fun CheckCard(
    c: MoneySend.Done, typed: String, modifier: Modifier,
    kind: String = "",
    name: String = "",
) {
    // The tool name's first word, so 'Acme Pay' gives 'Acme'; an empty name stays empty.
    val shortName = name.substringBefore(" ").ifEmpty { name }
    // Any result not listed, including null and 'cannot_be_checked', takes the last branch, which
    // words itself by whether the kind is in noNameCheck.
    val (icon, tint, head, body) = when (c.result) {
        "matched" -> CheckSaid("checkmark.circle.fill", Look.good,
            "Name matches", "$typed is the name on this account.")
        "close_match" -> CheckSaid("exclamationmark.circle", Look.warn,
            "Close, but not exact",
            "The account is in the name ${c.name ?: "someone slightly different"}. Use their name so the payment isn't held up.")
        "not_matched" ->
            if (c.reason == "account_does_not_exist")
                // A not_matched with reason account_does_not_exist is worded as no such account
                // rather than as a name mismatch.
                CheckSaid("xmark.circle.fill", Look.bad, "No such account",
                    "There's no account with that BSB and number. Check them with $typed.")
            else CheckSaid("xmark.circle.fill", Look.bad,
                "Name doesn't match",
                "The account isn't in the name $typed. Check the details with them before you pay: money sent to the wrong account may not come back.")
        "temporarily_unavailable" -> CheckSaid("clock.fill", Look.warn,
            "Couldn't check right now",
            "Their bank isn't answering the name check. You can save them anyway, or go back and try again soon.")
        else ->
            // Unchecked: say so rather than implying the name did not match.
            if (kind in MoneySend.noNameCheck)
                CheckSaid("info.circle", Look.warn, "$shortName can't check names",
                    "$shortName doesn't check the name against the account. Make sure the BSB and account number are right with ${typed.ifEmpty { "them" }}.")
            else CheckSaid("info.circle", Look.warn, "Couldn't be checked",
                "Their bank doesn't check names yet. Make sure the BSB and account number are right.")
    }
    Row(
        modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(sdp(16f))).padding(sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.Top
    ) {
        SF(icon, 18f * s, tint)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
            T(head, Look.inter(15f, W.Bold), Look.ink)
            T(body, lined(13.5f), Look.ink2)
        }
    }
}

// Small helpers that read and write the remembered state values of the money send page.

private fun getLaterDay(laterDay: MutableState<LocalDate>): LocalDate = laterDay.value

private fun setLaterDay(laterDay: MutableState<LocalDate>, value: LocalDate) {
    laterDay.value = value
}

/**
 * These pairs only read or write .value, so calling one has the same effect as using the state
 * directly.
 */
fun getRepeatOn(repeatOn: MutableState<Boolean>): Boolean = repeatOn.value

private fun setRepeatOn(repeatOn: MutableState<Boolean>, value: Boolean) {
    repeatOn.value = value
}

fun getEvery(every: MutableState<String>): String = every.value

private fun setEvery(every: MutableState<String>, value: String) {
    every.value = value
}

fun getUntil(until: MutableState<String>): String = until.value

private fun setUntil(until: MutableState<String>, value: String) {
    until.value = value
}

fun getUntilDay(untilDay: MutableState<LocalDate>): LocalDate = untilDay.value

private fun setUntilDay(untilDay: MutableState<LocalDate>, value: LocalDate) {
    untilDay.value = value
}

fun getCount(count: MutableState<String>): String = count.value

private fun setCount(count: MutableState<String>, value: String) {
    count.value = value
}

private fun getSentWhen(sentWhen: MutableState<String>): String = sentWhen.value

fun setSentWhen(sentWhen: MutableState<String>, value: String) {
    sentWhen.value = value
}

private fun getSchedules(schedules: MutableState<List<MoneySend.Schedule>>): List<MoneySend.Schedule> = schedules.value

fun setSchedules(schedules: MutableState<List<MoneySend.Schedule>>, value: List<MoneySend.Schedule>) {
    schedules.value = value
}

private fun getCancelling(cancelling: MutableState<MoneySend.Schedule?>): MoneySend.Schedule? = cancelling.value

private fun setCancelling(cancelling: MutableState<MoneySend.Schedule?>, value: MoneySend.Schedule?) {
    cancelling.value = value
}

fun getNewName(newName: MutableState<String>): String = newName.value

private fun setNewName(newName: MutableState<String>, value: String) {
    newName.value = value
}

fun getNewBusiness(newBusiness: MutableState<Boolean>): Boolean = newBusiness.value

private fun setNewBusiness(newBusiness: MutableState<Boolean>, value: Boolean) {
    newBusiness.value = value
}

private fun getNewBsb(newBsb: MutableState<String>): String = newBsb.value

private fun setNewBsb(newBsb: MutableState<String>, value: String) {
    newBsb.value = value
}

private fun getNewAccount(newAccount: MutableState<String>): String = newAccount.value

private fun setNewAccount(newAccount: MutableState<String>, value: String) {
    newAccount.value = value
}

private fun getBankFor(bankFor: MutableState<Pair<String, MoneySend.Bank?>?>): Pair<String, MoneySend.Bank?>? = bankFor.value

private fun setBankFor(bankFor: MutableState<Pair<String, MoneySend.Bank?>?>, value: Pair<String, MoneySend.Bank?>?) {
    bankFor.value = value
}

private fun getChecked(checked: MutableState<MoneySend.Done?>): MoneySend.Done? = checked.value

private fun setChecked(checked: MutableState<MoneySend.Done?>, value: MoneySend.Done?) {
    checked.value = value
}

fun getCheckId(checkId: MutableState<String?>): String? = checkId.value

private fun setCheckId(checkId: MutableState<String?>, value: String?) {
    checkId.value = value
}

fun getCheckedPayee(checkedPayee: MutableState<String?>): String? = checkedPayee.value

private fun setCheckedPayee(checkedPayee: MutableState<String?>, value: String?) {
    checkedPayee.value = value
}

private fun getAskingSave(askingSave: MutableState<Boolean>): Boolean = askingSave.value

private fun setAskingSave(askingSave: MutableState<Boolean>, value: Boolean) {
    askingSave.value = value
}

private fun getSeeded(seeded: MutableState<Boolean>): Boolean = seeded.value

private fun setSeeded(seeded: MutableState<Boolean>, value: Boolean) {
    seeded.value = value
}

fun getRemitOn(remitOn: MutableState<Boolean>): Boolean = remitOn.value

private fun setRemitOn(remitOn: MutableState<Boolean>, value: Boolean) {
    remitOn.value = value
}

fun getRemitEmail(remitEmail: MutableState<String>): String = remitEmail.value

private fun setRemitEmail(remitEmail: MutableState<String>, value: String) {
    remitEmail.value = value
}

fun getRemitMessage(remitMessage: MutableState<String>): String = remitMessage.value

private fun setRemitMessage(remitMessage: MutableState<String>, value: String) {
    remitMessage.value = value
}

private fun getFileNote(fileNote: MutableState<String?>): String? = fileNote.value

private fun setFileNote(fileNote: MutableState<String?>, value: String?) {
    fileNote.value = value
}

private fun getEditing(editing: MutableState<MoneySend.Payee?>): MoneySend.Payee? = editing.value

private fun setEditing(editing: MutableState<MoneySend.Payee?>, value: MoneySend.Payee?) {
    editing.value = value
}

private fun getDeleting(deleting: MutableState<MoneySend.Payee?>): MoneySend.Payee? = deleting.value

internal fun setDeleting(deleting: MutableState<MoneySend.Payee?>, value: MoneySend.Payee?) {
    deleting.value = value
}

private fun getBook(book: MutableState<List<MoneySend.Payee>>): List<MoneySend.Payee> = book.value

private fun setBook(book: MutableState<List<MoneySend.Payee>>, value: List<MoneySend.Payee>) {
    book.value = value
}

private fun getTold(told: MutableState<String?>): String? = told.value

private fun setTold(told: MutableState<String?>, value: String?) {
    told.value = value
}

private fun getAdding(adding: MutableState<String?>): String? = adding.value

fun setAdding(adding: MutableState<String?>, value: String?) {
    adding.value = value
}

fun getAddTo(addTo: MutableState<Boolean>): Boolean = addTo.value

private fun setAddTo(addTo: MutableState<Boolean>, value: Boolean) {
    addTo.value = value
}

private fun getAddAfterNo(addAfterNo: MutableState<Boolean>): Boolean = addAfterNo.value

fun setAddAfterNo(addAfterNo: MutableState<Boolean>, value: Boolean) {
    addAfterNo.value = value
}

private fun getPanel(panel: MutableState<String?>): String? = panel.value

internal fun setPanel(panel: MutableState<String?>, value: String?) {
    panel.value = value
}

private fun getTab(tab: MutableState<String>): String = tab.value

internal fun setTab(tab: MutableState<String>, value: String) {
    tab.value = value
}

private fun getClock(clock: MutableState<RingClock>): RingClock = clock.value

fun setClock(clock: MutableState<RingClock>, value: RingClock) {
    clock.value = value
}

private fun getTick(tick: MutableState<Double>): Double = tick.value

// editing anything after a check means the check has to run again
internal fun edited(checked: MutableState<MoneySend.Done?>, busy: MutableState<Boolean>, askingSave: MutableState<Boolean>, noCheckOK: MutableState<Boolean>) {
  // Acts only when a check result is held and no request is running. An edit made during a check
  // is left to checkPayID's own comparison.
  if (checked.value == null || busy.value) return
  // Clearing the result also drops the save prompt and the no-check tick, so the user must check
  // or tick again.
  checked.value = null
  askingSave.value = false
  noCheckOK.value = false
}

// a client row already has the name and maybe a pay id on it - the new payee
// is filled from it and has to be checked again
internal fun fill(p: PayIDNew, newBusiness: MutableState<Boolean>, newName: MutableState<String>, checked: MutableState<MoneySend.Done?>, noCheckOK: MutableState<Boolean>, c: MoneySend.Client) {
  val person = c.name?.trim().orEmpty()
  val business = c.company?.trim().orEmpty()
  // A client with only a company switches the form to business. One with a person's name leaves
  // the flag as it was.
  if (person.isEmpty() && business.isNotEmpty()) newBusiness.value = true
  // The name follows the flag, with the other name as fallback: a business form for a client with
  // person N and no company gets N.
  newName.value = if (newBusiness.value) business.ifEmpty { person } else person.ifEmpty { business }
  // Turns PayID entry on and fills it with the client's phone, or else the email, in shown form;
  // with no readable PayID the field is left empty.
  p.on = true
  p.text = c.first?.shown.orEmpty()
  p.fromClient = c
  p.picking = false
  p.search = ""
  checked.value = null
  noCheckOK.value = false
}

// looks the pay id up with the money tool; the answer only counts if the name,
// the pay id and the business flag are still what was sent
internal fun checkPayID(air: MoneyAccounts.Tool?, p: PayIDNew, scope: CoroutineScope, busy: MutableState<Boolean>, said: MutableState<String?>, newName: MutableState<String>, newBusiness: MutableState<Boolean>, checked: MutableState<MoneySend.Done?>, noCheckOK: MutableState<Boolean>) {
  val a = air ?: return
  // Needs a tool, no running request and a readable PayID in p.read; otherwise nothing happens.
  if (busy.value || p.read == null) return
  busy.value = true
  said.value = null
  // A snapshot of the name, the PayID text and the business flag at send time, compared again when
  // the answer arrives.
  val sent = listOf(newName.value, p.text, newBusiness.value.toString())
  scope.launch {
    // NonCancellable lets the check finish even if scope is cancelled in the meantime.
    val answer = withContext(NonCancellable) { checkPayId(a, p, newName, newBusiness) }
    // busy is cleared before the answer is looked at, whatever the answer is.
    busy.value = false
    when (answer) {
      is MoneySend.Answer.Ok -> if (sent == listOf(newName.value, p.text, newBusiness.value.toString())) {
        checked.value = answer.value
        noCheckOK.value = false
      }
      is MoneySend.Answer.No -> said.value = answer.words
    }
  }
}

// opens a transfer and polls it every 3 seconds, up to 200 times, until it is final;
// opening another transfer or closing it cancels the polling
internal fun openTransfer(scope: CoroutineScope, tJob: MutableState<Job?>, opened: MutableState<MoneySend.Transfer?>, openedFrom: MutableState<String>, openedLive: MutableState<Boolean>, said: MutableState<String?>, told: MutableState<String?>, step: MutableState<String>, transfers: MutableState<List<MoneySend.Transfer>?>, t: MoneySend.Transfer, back: String) {
  // Cancels the previous poll first, so only one transfer is polled at a time.
  tJob.value?.cancel()
  opened.value = t
  openedFrom.value = back
  // openedLive stays false until the first fresh read arrives.
  openedLive.value = false
  said.value = null
  told.value = null
  step.value = "transfer"
  // A transfer without a kind is shown but never polled.
  val kind = t.kind ?: return
  tJob.value = scope.launch {
    // The first read is made at once, then one every 3 s. Across 200 reads that is 199 waits, 597
    // s in all, plus the time the requests take.
    repeat(200) {
      if (it > 0) delay(3000L)
      val now = MoneySend.transfer(kind, t.id)
      // only applied while the same transfer is still the one opened
      if (now != null && opened.value?.id == t.id) {
        opened.value = now
        openedLive.value = true
        // The fresh copy also replaces the list entry with the same id and kind, so the list shows
        // the new status.
        transfers.value = transfers.value?.map { if (it.id == t.id && it.kind == kind) now else it }
      }
      // Polling stops at a final status. A failed read leaves opened unchanged, and the loop
      // carries on.
      if (opened.value?.final == true) return@launch
    }
  }
}

/**
 * Cancels a scheduled send. Does nothing while the page is busy; otherwise marks it busy, clears the
 * messages and runs the cancellation. On refusal the refusal is shown; on success the schedule is dropped
 * from the list, the completion note (or "Cancelled.") is shown and the schedules are reloaded.
 */
internal fun cancel(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    said: androidx.compose.runtime.MutableState<String?>,
    told: androidx.compose.runtime.MutableState<String?>,
    tool: MoneyAccounts.Tool,
    cancelling: androidx.compose.runtime.MutableState<MoneySend.Schedule?>,
    schedules: androidx.compose.runtime.MutableState<List<MoneySend.Schedule>?>,
    sc: MoneySend.Schedule
) {
    // A call made while another is running is ignored.
    if (busy.value) return
    busy.value = true
    said.value = null
    told.value = null
    // The request runs in a non-cancellable context so it completes even if the launching scope is cancelled.
    scope.launch {
        val q = withContext(kotlinx.coroutines.NonCancellable) {
            cancelSchedule(sc, tool)
        }
        // The confirm state is cleared whatever the answer.
        cancelling.value = null
        when (q) {
            is MoneySend.Answer.No -> {
                said.value = q.words
                busy.value = false
            }
            is MoneySend.Answer.Ok -> {
                val done = q.value
                // The schedule is dropped locally first, then the list is replaced by a fresh
                // load. If that load gives null, the filtered list stays.
                schedules.value = schedules.value?.filter { it.id != sc.id }
                told.value = done.note ?: "Cancelled."
                MoneySend.schedules()?.let { schedules.value = it }
                busy.value = false
            }
        }
    }
}

// Saves a new or edited payee, reloads the address book afterwards and moves on
// to choosing the transfer.
internal fun addPayee(
  airwallex: MoneyAccounts.Tool?, saveTool: MoneyAccounts.Tool, scope: CoroutineScope,
  busy: MutableState<Boolean>, noCheckOK: MutableState<Boolean>,
  said: MutableState<String?>, askingSave: MutableState<Boolean>,
  newName: MutableState<String>, editing: MutableState<MoneySend.Payee?>,
  newBusiness: MutableState<Boolean>, pid: PayIDNew, tools: List<MoneyAccounts.Tool>,
  got: MutableState<Map<String, MoneySend.Payees>>, book: MutableState<List<MoneySend.Payee>>,
  leftovers: MutableState<List<MoneySend.Leftover>>, newBsb: MutableState<String>,
  newAccount: MutableState<String>, checked: MutableState<MoneySend.Done?>, tJob: MutableState<Job?>,
  told: MutableState<String?>, removing: MutableState<MoneySend.Leftover?>,
  asking: MutableState<Boolean>, deleting: MutableState<MoneySend.Payee?>,
  adding: MutableState<String?>, addTo: MutableState<Boolean>, addAfterNo: MutableState<Boolean>,
  choosing: MutableState<Boolean>, cancelling: MutableState<MoneySend.Schedule?>,
  step: MutableState<String>, checkId: MutableState<String?>,
  checkedPayee: MutableState<String?>, noCheckPayee: MutableState<String?>,
  to: MutableState<MoneySend.To?>, fromChosen: MutableState<Boolean>, later: MutableState<Boolean>,
  repeatOn: MutableState<Boolean>, number: Double?, from: MutableState<MoneySend.Acct?>,
  files: SnapshotStateList<MoneySend.Attach>, remitEmail: MutableState<String>,
  remitOn: MutableState<Boolean>, remitMessage: MutableState<String>,
  fileNote: MutableState<String?>, bsb: String, account: String, check: String?,
  noCheck: Boolean, payid: String?
) {
  // Returns without doing anything while busy, or when the details are unchecked and the user
  // hasn't ticked the no-check box.
  if (busy.value || (noCheck && !noCheckOK.value)) return
  // A PayID payee can only be saved through the airwallex tool, and with none connected nothing
  // happens. Bank details go through saveTool.
  val tool = if (payid != null) airwallex ?: return else saveTool
  val t = tool
  setBusy(busy, true); setSaid(said, null); setAskingSave(askingSave, false)
  val name = getNewName(newName).trim()
  val old = getEditing(editing)
  // business travels as the string 'true' or 'false', which act() compares against 'true'.
  val body = if (payid != null) mutableMapOf("name" to name, "business" to
    if (getNewBusiness(newBusiness)) "true" else "false",
    "payid" to payid)
  else mutableMapOf("name" to name, "business" to
    if (getNewBusiness(newBusiness)) "true" else "false",
    "bsb" to bsb, "account" to account)
  // noCheck=confirmed and a check id never travel together; with neither, the body carries no
  // check field.
  if (noCheck) body["noCheck"] = "confirmed" else if (check != null) body["check"] = check
  scope.launch {
    //Finish saving even if this scope is cancelled meanwhile.
    when (val answer = withContext(NonCancellable) { savePayee(old, t, body) }) {
      is Answer.Ok -> {
        // The book is reloaded before anything else, so the saved payee can be found in it below.
        loadBook(tools, got, book, leftovers)
        setBusy(busy, false)
        if (old != null) {
          /* An existing payee was edited: clear the form and go back to the "who" step. */
          setEditing(editing, null)
          setNewName(newName, ""); setNewBsb(newBsb, ""); setNewAccount(newAccount, "")
          setNewBusiness(newBusiness, false); setChecked(checked, null); pid.on = false
          pid.text = ""; pid.edited = null
          go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "who")
          setTold(told, answer.value.note); return@launch
        }
        val rp = payid?.let { MoneySend.readPayID(it) }
        //Build the way to pay from the details just saved.
        val way = if (payid != null) Way(answer.value.to ?: "", "AUD", "PayID " + (rp?.shown ?: payid), "AU",
          kind = "payid",
          payid = rp?.let { PayID(it.type, it.value) }, only = listOf("airwallex"))
        else Way(answer.value.to ?: "", "AUD", "BSB " + bsb.take(3) + "-" + bsb.takeLast(3) + ", account ending " + account.takeLast(4), "AU")
        //Prefer the address book's copy of the payee when it has a way to pay.
        val bookId = answer.value.book
        // The reloaded book's copy is used only when it has at least one way. Otherwise a Payee is
        // built from the form and this way, with the Done's id.
        val bp = bookId?.let { b -> book.value?.firstOrNull { p -> p.id == b } }
        val bw = bp?.ways?.firstOrNull()
        val p = if (bp != null && bw != null) bp else Payee(answer.value.id ?: "", name, newBusiness.value, listOf(way))
        val w = if (bp != null && bw != null) bw else way
        //Remember which check this payee passed, or that it was confirmed without one.
        setCheckId(checkId, if (noCheck) null else check)
        // checkId is null when noCheck is set, and noCheckPayee is set only when noCheck is set.
        setCheckedPayee(checkedPayee, p.id); setNoCheckPayee(noCheckPayee, if (noCheck) p.id else null)
        // Moves straight on to paying, with this payee and way chosen.
        pickTo(to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files, remitEmail, remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, cancelling, step, To.ToPayee(p, w), p)
      }
      is Answer.No -> { setBusy(busy, false); setSaid(said, answer.words) }
    }
  }
}

// Opens the new-payee step filled in from a saved payee and the way chosen on it.
internal fun startEdit(
    pid: PayIDNew,
    editing: MutableState<MoneySend.Payee?>,
    deleting: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    newAccount: MutableState<String>,
    newBsb: MutableState<String>,
    checked: MutableState<MoneySend.Done?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
    py: MoneySend.Payee,
    w: MoneySend.Way,
) {
    // Setting editing marks the step as an edit, which addPayee checks after a save to choose its
    // path.
    editing.value = py
    deleting.value = null
    newName.value = py.name
    newBusiness.value = py.business
    // The account number is never prefilled; only the BSB digits come back from the label.
    newAccount.value = ""
    // The BSB digits come from the label: 'BSB 123-456, account ending 7654' gives '123456', and a
    // PayID label gives ''.
    newBsb.value = if (w.label.startsWith("BSB ")) {
        w.label.removePrefix("BSB ").substringBefore(",").filter { it.isDigit() }
    } else {
        ""
    }
    // For a PayID way the stored value is read again, so the field shows its display form and
    // pid.edited keeps the normalised value, such as '+61-412345678'.
    val r = if (w.isPayID) w.payid?.value?.let { MoneySend.readPayID(it) } else null
    pid.on = w.isPayID
    pid.text = r?.shown ?: ""
    pid.edited = r?.value
    pid.fromClient = null
    pid.picking = false
    checked.value = null
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "new")
}

// Drops any edit in progress and clears the PayID picker.
internal fun leaveEdit(
    pid: PayIDNew,
    editing: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBsb: MutableState<String>,
    newAccount: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    checked: MutableState<MoneySend.Done?>,
) {
    // The form fields are wiped only when an edit was in progress, so a new payee's typed details
    // survive. The check result and the client search are always cleared.
    if (editing.value != null) {
        editing.value = null
        newName.value = ""
        newBsb.value = ""
        newAccount.value = ""
        newBusiness.value = false
        pid.on = false
        pid.text = ""
        pid.edited = null
    }
    checked.value = null
    pid.picking = false
    pid.search = ""
}

// Removes a payee through the save tool, then reloads the book. The call itself is not cancelled
// when the screen goes away.
internal fun removePayee(
    saveTool: MoneyAccounts.Tool,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    deleting: MutableState<MoneySend.Payee?>,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
    py: MoneySend.Payee,
) {
    if (busy.value) return
    busy.value = true
    said.value = null
    told.value = null
    val t = saveTool
    scope.launch {
        val r: MoneySend.Answer<MoneySend.Done> = withContext(NonCancellable) { MoneySend.removePayee(t, py) }
        // The delete prompt closes whatever the answer. On success the book reloads before the
        // server's note is shown.
        deleting.value = null
        when (r) {
            is MoneySend.Answer.Ok -> {
                loadBook(tools, got, book, leftovers)
                told.value = r.value.note
            }
            is MoneySend.Answer.No -> said.value = r.words
        }
        busy.value = false
    }
}

// A fresh idempotency key for each review.
internal fun continueToReview(
    key: MutableState<String>,
    panel: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
) {
    key.value = UUID.randomUUID().toString()
    // The panel is closed before moving to the review step.
    panel.value = null
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "review")
}

// Stops any status polling and clears everything left from the last payment.
internal fun resetPay(
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
) {
    // Cancelling the old poll stops it writing into state that now belongs to the next payment.
    pollJob.value?.cancel()
    pollJob.value = null
    clock.value = RingClock()
    done.value = null
    payState.value = null
    paidAt.value = null
    failWords.value = null
    // A new random key is made on every reset.
    key.value = UUID.randomUUID().toString()
}

// Starts a payment to a saved payee by the chosen way.
internal fun pick(
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    panel: MutableState<String?>,
    to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    later: MutableState<Boolean>,
    repeatOn: MutableState<Boolean>,
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    from: MutableState<MoneySend.Acct?>,
    files: SnapshotStateList<MoneySend.Attach>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    fileNote: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
    py: MoneySend.Payee,
    w: MoneySend.Way,
) {
    // Clears the last payment's outcome, amount and reference before choosing, so nothing carries
    // over to the new payee.
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    amount.value = ""
    reference.value = ""
    panel.value = null
    pickTo(
        to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files,
        remitEmail, remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave,
        deleting, adding, addTo, addAfterNo, cancelling, step,
        MoneySend.To.ToPayee(py, w), py,
    )
}

// Starts a payment to someone not yet in the book.
internal fun startNew(
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    pid: PayIDNew,
    editing: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBsb: MutableState<String>,
    newAccount: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    checked: MutableState<MoneySend.Done?>,
    to: MutableState<MoneySend.To?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
) {
    // Drops any edit and clears the chosen recipient, so the new-payee step starts empty.
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    leaveEdit(pid, editing, newName, newBsb, newAccount, newBusiness, checked)
    to.value = null
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "new")
}

// A business keeps its whole name; a person is called by the first word.
private fun firstName(py: MoneySend.Payee): String =
    if (py.business) py.name else py.name.substringBefore(" ")

@Composable
internal fun ColumnScope.confirmAddContent(
    t: MoneySend.To.ToPayee,
    askBank: String,
    tool: MoneyAccounts.Tool,
    startDay: LocalDate,
    scope: CoroutineScope,
    scheduling: Boolean,
    sent: () -> Unit,
    tools: List<MoneyAccounts.Tool>,
    n: Double?,
    busy: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    asking: MutableState<Boolean>,
    to: MutableState<MoneySend.To?>,
    from: MutableState<MoneySend.Acct?>,
    said: MutableState<String?>,
    clock: MutableState<RingClock>,
    files: SnapshotStateList<MoneySend.Attach>,
    reference: MutableState<String>,
    key: MutableState<String>,
    noCheckPayee: MutableState<String?>,
    checkId: MutableState<String?>,
    checkedPayee: MutableState<String?>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    repeatOn: MutableState<Boolean>,
    every: MutableState<String>,
    until: MutableState<String>,
    untilDay: MutableState<LocalDate>,
    count: MutableState<String>,
    failWords: MutableState<String?>,
    done: MutableState<MoneySend.Done?>,
    sentWhen: MutableState<String>,
    step: MutableState<String>,
    pollJob: MutableState<Job?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
    schedules: MutableState<List<MoneySend.Schedule>>,
) {
    // askBank is the tool's short name, used in the question.
    T("Add " + t.name + " to " + askBank + " and pay?", Look.inter(15f, W.Bold), Look.ink)
    if (t.way.isPayID) {
        // Airwallex can't show the name behind a PayID, so warn before adding it.
        T("Airwallex can't show whose name this PayID is in. Only add them if you've confirmed this PayID is " + t.name + "'s.", lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)))
    }
    Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
        MBtn(if (busy.value) "Sending…" else "Add and pay", "checkmark", primary = true, busyNow = busy.value) {
            // Read before the reset below, which clears addAfterNo.
            val wasAfterNo = addAfterNo.value
            // Closes the prompt and sets addTo and asking. Only a send that was refused for a
            // missing payee goes out again at once; otherwise the flags wait for the next step.
            adding.value = null; addAfterNo.value = false; addTo.value = true; asking.value = true
            // Added after a No answer: go straight on to the send.
            if (wasAfterNo) send(tool, startDay, scope, to, from, busy, said, clock, files, scheduling, sent, reference, key, addTo, noCheckPayee, checkId, checkedPayee, remitEmail, remitOn, remitMessage, repeatOn, every, until, untilDay, count, failWords, done, sentWhen, step, pollJob, payState, paidAt, tools, got, book, leftovers, schedules, asking, adding, addAfterNo, n)
        }
        // Cancel closes the prompt without adding, and addTo goes back to false.
        MBtn("Cancel", plain = true, busyNow = busy.value, onClick = { adding.value = null; addAfterNo.value = false; addTo.value = false })
    }
}

// Starts a send: asks to add the payee at the tool first when it isn't there yet, else asks to confirm.
internal fun checkPayeeOnStart(
    started: Boolean,
    t: MoneySend.To,
    tool: MoneyAccounts.Tool,
    said: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    adding: MutableState<String?>,
    asking: MutableState<Boolean>,
) {
    // Nothing happens once a send has started.
    if (!started) {
        said.value = null
        val payee = (t as? MoneySend.To.ToPayee)?.payee
        // A payee that this kind doesn't hold opens the add prompt, named by the tool's short
        // name. Own accounts and payees it already holds go straight to confirming.
        if (payee != null && !payee.isIn(tool.kind)) {
            // The payee isn't saved at this tool yet.
            addTo.value = false; addAfterNo.value = false; adding.value = MoneySend.short(tool.kind, tool.name)
        } else {
            asking.value = true
        }
    }
}

private fun sendAfterConfirm(
    n: Double?,
    tool: MoneyAccounts.Tool,
    startDay: LocalDate,
    scope: CoroutineScope,
    to: MutableState<MoneySend.To?>,
    from: MutableState<MoneySend.Acct?>,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    clock: MutableState<RingClock>,
    files: SnapshotStateList<MoneySend.Attach>,
    scheduling: Boolean,
    sent: () -> Unit,
    reference: MutableState<String>,
    key: MutableState<String>,
    addTo: MutableState<Boolean>,
    noCheckPayee: MutableState<String?>,
    checkId: MutableState<String?>,
    checkedPayee: MutableState<String?>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    repeatOn: MutableState<Boolean>,
    every: MutableState<String>,
    until: MutableState<String>,
    untilDay: MutableState<LocalDate>,
    count: MutableState<String>,
    failWords: MutableState<String?>,
    done: MutableState<MoneySend.Done?>,
    sentWhen: MutableState<String>,
    step: MutableState<String>,
    pollJob: MutableState<Job?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
    schedules: MutableState<List<MoneySend.Schedule>>,
    asking: MutableState<Boolean>,
    adding: MutableState<String?>,
    addAfterNo: MutableState<Boolean>,
) {
    // Passes every argument to send unchanged; only n moves, to the end of the list.
    send(
        tool, startDay, scope, to, from, busy, said, clock, files, scheduling, sent, reference, key, addTo,
        noCheckPayee, checkId, checkedPayee, remitEmail, remitOn, remitMessage, repeatOn, every, until,
        untilDay, count, failWords, done, sentWhen, step, pollJob, payState, paidAt, tools, got,
        book, leftovers, schedules, asking, adding, addAfterNo, n,
    )
}

// Quick-pick day chips (disabled before `min`) and an "Another day" chip that toggles the custom picker.
@Composable
internal fun DayPick(day: LocalDate, today: LocalDate, min: LocalDate, quick: List<Pair<String, Long>>, pick: (LocalDate) -> Unit) {
    // open tracks the custom picker, and picked is the same value, read for the chip's look.
    var open by remember { mutableStateOf(false) }
    val picked = open
    Column(verticalArrangement = Arrangement.spacedBy(sdp(9f))) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            for ((label, n) in quick) {
                // Each quick chip is today plus n days, so ('Tomorrow', 1) is today + 1. A chip
                // before min is dimmed and can't be pressed, and picking a chip closes the custom
                // picker.
                val d = today.plusDays(n); val on = day == d; val ok = !d.isBefore(min)
                val (qSrc, qHover) = rememberHover()
                Box(
                    Modifier.height(sdp(34f)).alpha(if (ok) 1f else 0.45f).background(if (on) Look.accent else if (qHover && ok) Look.rule2 else Look.plate, RoundedCornerShape(sdp(11f)))
                        .press(ok, qSrc) { pick(d); open = false }.padding(horizontal = sdp(12f)),
                    contentAlignment = Alignment.Center
                ) { T(label, Look.inter(13.5f, W.Semibold), if (on) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false) }
            }
            val (src, hover) = rememberHover()
            Row(
                Modifier.height(sdp(34f)).background(if (picked) Look.accent else if (hover) Look.rule2 else Look.plate, RoundedCornerShape(sdp(11f)))
                    .press(source = src) { open = !open }.padding(horizontal = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.CenterVertically
            ) {
                SF("calendar", 12.5f * s, if (picked) Look.onAccent else Look.ink2)
                // While the picker is open, the chip shows the chosen day instead of 'Another
                // day'.
                T(if (picked) MoneySend.day(day) else "Another day", Look.inter(13.5f, W.Semibold), if (picked) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false)
            }
        }
    }
}
