package au.ixterio.vantage.books

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.net.House
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import java.time.ZoneId

/**
 * The books for one financial year, held on the box.
 *
 * Every edit is shown at once and kept in a small waiting store on this device.
 * A save sends the whole waiting set in one request; only what the box confirmed
 * leaves the waiting store.
 */
object Books {
    var year by mutableStateOf(FinancialYear.current)
        private set

    var entries by mutableStateOf<List<Entry>>(emptyList())
        private set

    /** Learned words, each mapped to the category it stands for. */
    var rules by mutableStateOf<Map<String, String>>(emptyMap())
        private set

    /** Categories made up here, on top of the built-in ones. */
    var mine by mutableStateOf<List<String>>(emptyList())
        private set

    /** Names of the receipt files the box holds. */
    var receipts by mutableStateOf<List<String>>(emptyList())
        private set

    /** The financial years the box knows, for the switcher. */
    var years by mutableStateOf<List<String>>(emptyList())
        private set

    /** The box's sentence when it refuses to change these books; while it is
     *  set, nothing here is changed. */
    var locked by mutableStateOf<String?>(null)
        private set

    var problem by mutableStateOf<String?>(null)
    var loaded by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set

    /** Lines edited on this device that the box has NOT yet confirmed, by id. */
    private var waiting = linkedMapOf<String, Entry>()
    private var rulesWaiting = false
    private var categoriesWaiting = false

    /** One save at a time, and a flag to go again when a change lands while
     *  a save is already out. */
    private val lock = Mutex()
    private var again = false

    /** Sent with every save as `by`. */
    private const val BY = "Vantage on Windows"

    /**
     * The default year is read at each call, so it follows the year open at that moment.
     */
    private fun businessYearQuery(y: String = year.name) = "business=ixterio&year=$y"

    /** The built-in categories for money in or out first, then the made-up
     *  ones, sorted. */
    fun choices(isIn: Boolean): List<String> =
        (if (isIn) Category.income else Category.expenses) + mine.sorted()

    /** The years a picker should offer: every year the box holds plus the
     *  current one and the one open, newest first. */
    val yearChoices: List<FinancialYear>
        get() = (years.mapNotNull { FinancialYear.named(it)?.startYear } +
            FinancialYear.current.startYear + year.startYear)
            .toSortedSet().reversed().map(::FinancialYear)

    /** Open a year and pull everything from the box: entries, rules,
     *  categories, receipt names. Then push whatever was waiting. */
    suspend fun open(fy: FinancialYear = year) {
        // Switching years empties entries, because adopt keeps whatever was shown before and would
        // otherwise mix the old year's lines into the new one.
        if (fy != year) {
            year = fy; entries = emptyList(); loaded = false; locked = null
            problem = null
        }
        // Loads this year's waiting store before any network call, so local edits show even
        // offline. It also resets the waiting flags left from another year.
        readWaiting(fy.name)
        loading = true
        try {
            val got = AgentsApi.send("GET", "books/full?${businessYearQuery(fy.name)}", null, 40)
                ?: return run { problem = "Not connected to the box." }
            val (code, body) = got
            val obj = runCatching { Json.parseToJsonElement(body.decodeToString()).obj }.getOrNull()
            if (code != 200 || obj == null) {
                problem = "The box did not send the books (${obj?.str("error") ?: code}). Nothing here has changed."
                return
            }
            if (fy == year) adopt(obj) // not if another year was opened while it came in
        } catch (_: Exception) {
            problem = "Cannot reach the box, so these may not be the newest figures. Is Tailscale on?"
        } finally {
            loading = false
        }
        // Pushes what was waiting only while the same year is still open; save always posts for
        // the year on screen.
        if (fy == year && (waiting.isNotEmpty() || rulesWaiting || categoriesWaiting)) save()
    }

    /** Take what the box sent, but the waiting version of anything rides over
     *  the fresh one. */
    private fun adopt(o: JsonObject) {
        receipts = o.strings("receipts")
        years = o.strings("years")
        val refusal = o.str("locked")
        if (refusal != null) {
            locked = refusal; problem = refusal; loaded = true
            return // show the box's sentence, change nothing that sends
        }
        locked = null
        val fresh = o.list("entries").mapNotNull(Entry::of)
        // what was shown before, then the box's lines, then the waiting ones on top
        val byId = entries.associateBy { it.id }.toMutableMap()
        for (e in fresh) byId[e.id] = e
        for ((id, e) in waiting) byId[id] = e
        // Newest first; this order is kept wherever entries is rebuilt.
        entries = byId.values.sortedByDescending { it.date }
        val incomingRules = (o["rules"] as? JsonObject)
            ?.mapNotNull { (word, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { word to it } }?.toMap() ?: emptyMap()
        // While rules are waiting, the local map is newer than the box's and is kept; the same
        // goes for categories on the next line.
        if (!rulesWaiting) rules = incomingRules
        if (!categoriesWaiting) mine = o.strings("categories")
        loaded = true
    }

    /** Send everything that is waiting in one request, and go again while
     *  changes arrived during a send. */
    private suspend fun save() {
        if (locked != null) { problem = locked; return }
        // Only one save runs at a time. A caller that finds it busy just raises again and returns;
        // the running loop sends that caller's changes on its next pass.
        if (!lock.tryLock()) { again = true; return }
        try {
            do {
                again = false
                // A copy taken before sending, so lines edited during the request are compared
                // against what was actually sent.
                val sentEntries = waiting.toMap()
                val sentRules = rulesWaiting
                val sentCategories = categoriesWaiting
                val body = buildJsonObject {
                    put("entries", JsonArray(sentEntries.values.map { it.json() }))
                    if (sentRules) put("rules", JsonObject(rules.mapValues { JsonPrimitive(it.value) }))
                    if (sentCategories) put("categories", JsonArray(mine.map { JsonPrimitive(it) }))
                    put("by", BY)
                }
                // A thrown error counts as no answer, so everything stays waiting.
                val got = runCatching {
                    AgentsApi.send("POST", "books/save?${businessYearQuery()}", body, 60)
                }.getOrNull()
                val obj = got?.second?.let { runCatching { Json.parseToJsonElement(it.decodeToString()).obj }.getOrNull() }
                if (got == null) { // everything stays waiting
                    problem = "Not saved yet: this device cannot reach the box. Your change is kept here and goes with your next change."
                    return
                }
                if (got.first == 423) { // 423: the box refuses to change these books
                    locked = obj?.str("words") ?: "The box is not changing these books. Tell Brightwater."
                    problem = locked; return
                }
                if (got.first != 200 || obj == null) {
                    problem = "Not saved yet: the box said ${obj?.str("error") ?: got.first}. Your change is kept here and goes with your next change."
                    return
                }
                // The box has these. Forget only the version actually sent —
                // an edit made during the request stays waiting for the next one.
                for ((id, e) in sentEntries) if (waiting[id] == e) waiting.remove(id)
                // A change that landed during the request set again, and may have touched rules
                // after this body was built, so the flag stays set and the next pass sends rules
                // again.
                if (sentRules && !again) rulesWaiting = false
                if (sentCategories && !again) categoriesWaiting = false
                writeWaiting()
                // the reply is taken only when it is for the year on screen
                if (obj.str("year") == year.name) adopt(obj)
                problem = null
            } while (again)
        } finally {
            lock.unlock()
        }
    }

    /** Show the lines at once and keep them waiting for the box. */
    private fun change(lines: List<Entry>, rulesChanged: Boolean = false, categoriesChanged: Boolean = false): Boolean {
        if (locked != null) { problem = locked; return false }
        val byId = entries.associateBy { it.id }.toMutableMap()
        for (e in lines) {
            byId[e.id] = e
            waiting[e.id] = e
        }
        entries = byId.values.sortedByDescending { it.date }
        if (rulesChanged) rulesWaiting = true
        if (categoriesChanged) categoriesWaiting = true
        writeWaiting()
        return true
    }

    /** Add a category the box will keep. Ignores what is empty or already
     *  known, built in or made up. */
    suspend fun addCategory(name: String) {
        val n = name.trim()
        if (locked != null) { problem = locked; return }
        if (n.isEmpty() || n in mine || n in Category.income || n in Category.expenses || n in Category.neither) return
        mine = mine + n
        // With no lines this only marks categories as waiting and writes the store, so the new
        // name survives a failed save.
        change(emptyList(), categoriesChanged = true)
        save()
    }

    /** Forget a learned word. */
    suspend fun forget(word: String) {
        if (locked != null) { problem = locked; return }
        rules = rules - word
        change(emptyList(), rulesChanged = true)
        save()
    }

    /** Set the category of one line, learn its word, and give the same
     *  category to the unsorted lines with that word.
     *  Returns how many OTHER lines changed. */
    suspend fun set(id: String, category: String?): Int {
        if (locked != null) { problem = locked; return 0 }
        // An unknown id changes nothing and counts zero.
        val first = entries.find { it.id == id } ?: return 0
        // Clearing the category leaves the line's gstFree and overseas flags as they were.
        val fixed = first.copy(category = category).let {
            if (category == null) it
            else it.copy(gstFree = category in Category.noGst, overseas = Category.likelyOverseas(it.what) && category !in Category.noGst)
        }
        val changed = mutableListOf(fixed)
        var seen = 0
        val word = Entry.matcher(fixed.what)
        var newRules: Boolean? = null
        if (word != null) {
            // Clearing a category also unlearns the line's word, but no other line is changed.
            rules = if (category != null) rules + (word to category) else rules - word
            newRules = true
            if (category != null) for (e in entries) {
                if (e.id == id || e.sorted) continue // lines already sorted keep their category
                if (Entry.matcher(e.what) != word) continue
                seen++
                changed += e.copy(category = category, gstFree = category in Category.noGst,
                    overseas = Category.likelyOverseas(e.what) && category !in Category.noGst)
            }
        }
        // No word means no rule was touched, so rules are not marked waiting.
        change(changed, rulesChanged = newRules ?: false)
        save()
        return seen
    }

    /** Flip the GST flag on the ONE entry; not learned as a rule. */
    suspend fun toggleGst(id: String) {
        val e = entries.find { it.id == id } ?: return
        // A line with check set has both flags cleared instead of flipped. change refuses while
        // the books are locked.
        change(listOf(if (e.check) e.copy(gstFree = false, overseas = false) else e.copy(gstFree = !e.gstFree)))
        save()
    }

    /** Tie a receipt name to one line. */
    suspend fun attach(name: String, id: String) {
        val e = entries.find { it.id == id } ?: return
        change(listOf(e.copy(name = name)))
        save()
    }

    /** How many rows were added, were already known, or fell outside the open year. */
    data class Took(val added: Int, val already: Int, val elsewhere: Int)

    /** Accept the rows a bank file produced: rows of other years are only
     *  counted, known rows only get their description refreshed, new rows get
     *  a learned or guessed category. */
    suspend fun take(rows: List<Entry>): Took {
        if (locked != null) { problem = locked; return Took(0, 0, 0) }
        var added = 0
        var already = 0
        var elsewhere = 0
        val byId = entries.associateBy { it.id }
        val changed = LinkedHashMap<String, Entry>() // the second of one id sees the first
        for (e in rows) {
            // Rows outside the open year are counted only and never stored.
            if (!year.holds(e.date)) { elsewhere++; continue }
            val held = changed[e.id] ?: byId[e.id]
            if (held != null) {
                already++
                // the description is the one field taken from the bank file again
                if (held.what != e.what) changed[e.id] = held.copy(what = e.what)
            } else {
                // a learned word first, then the built-in guess
                val category = Entry.matcher(e.what)?.let { rules[it] } ?: Category.guess(e.what, e.isIn)
                // A row with no category is not treated as GST-free, and it can still be marked
                // overseas.
                val noGst = category != null && category in Category.noGst
                changed[e.id] = e.copy(category = category, gstFree = noGst,
                    overseas = Category.likelyOverseas(e.what) && !noGst)
                added++
            }
        }
        /**
         * When nothing changed, nothing is written or sent.
         */
        if (changed.isNotEmpty()) { change(changed.values.toList()); save() }
        return Took(added, already, elsewhere)
    }

    /** Send a receipt file to the box and tie the name it kept to a line. */
    suspend fun fileReceipt(source: File, id: String): String? {
        val entry = entries.find { it.id == id } ?: return null
        if (locked != null) { problem = locked; return null }
        // date is read as epoch seconds and shown as a day in the MELBOURNE zone.
        val day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(MELBOURNE)
            .format(Instant.ofEpochSecond(entry.date.toLong()))
        // Slashes become dashes so the description cannot add folders to the name. It is cut to 44
        // characters and then trimmed.
        val base = entry.what.replace("/", "-").replace("\\", "-").take(44).trim()
        // A file with no dot gets no extension, rather than a bare trailing dot.
        val ext = source.name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        // The sign is dropped, so an amount of -12.5 is written as 12.50, the same as money in.
        val name = "$day $base ${String.format(Locale.ROOT, "%.2f", abs(entry.amount))}$ext"

        val bytes = runCatching { source.readBytes() }.getOrElse {
            problem = "Could not read ${source.name}."; return null
        }
        // 25 MB here is 26,214,400 bytes.
        if (bytes.size > 25 * 1024 * 1024) {
            problem = "That receipt is over 25 MB, too big for the box. Save a smaller copy and try again."
            return null
        }
        val base2 = AgentsApi.base ?: run { problem = "Not connected to the box."; return null }
        val got = runCatching {
            // URLEncoder writes a space as +, which is turned into %20 so the name keeps its
            // spaces.
            val url = Http.join(base2, "books/receipts?business=ixterio&name=${URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")}")
            Http.send("POST", url, mapOf("Authorization" to "Bearer ${House.key}", "Content-Type" to "application/octet-stream"), bytes, 120)
        }.getOrNull()
        val obj = got?.second?.let { runCatching { Json.parseToJsonElement(it.decodeToString()).obj }.getOrNull() }
        val saved = obj?.str("name")
        if (got == null || got.first != 200 || saved == null) {
            problem = "The receipt did not reach the box (${obj?.str("error") ?: got?.first ?: "no answer"}). Nothing was changed; try again."
            return null
        }
        // Keeps the list sorted and free of duplicates.
        if (saved !in receipts) receipts = (receipts + saved).sorted()
        // Uses the name the box kept, which can differ from the one proposed.
        attach(saved, id)
        return saved
    }

    /** Fetch one receipt file from the box into a local folder, unless it is
     *  already there. */
    suspend fun receiptFile(name: String): File? {
        val dir = Files.dir.resolve("Books receipts").apply { mkdirs() }
        val local = dir.resolve(name)
        // Names that resolve outside the folder, or to the folder itself, are refused before
        // anything is written.
        if (!isInside(dir, local)) { problem = "Could not fetch $name from the box."; return null }
        // An empty local file counts as missing and is fetched again.
        if (local.exists() && local.length() > 0) return local
        val bytes = AgentsApi.bytes("books/receipts/${URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")}?business=ixterio")
            ?: run { problem = "Could not fetch $name from the box."; return null }
        local.writeBytes(bytes)
        return local
    }

    /** Whether [file] names a file within [dir], not the folder itself. */
    private fun isInside(dir: File, file: File): Boolean = runCatching {
        val root = dir.canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        // Canonical paths resolve ".." and links. If resolving fails, the answer is false.
        target != root && target.startsWith(root)
    }.getOrDefault(false)

    // ───────────────────────── the waiting store ─────────────────────────
    // Changes the box has not confirmed yet, one file per financial year.

    private fun waitingFile(y: String) = Files.dir.resolve("Books waiting/$y.json")

    private fun writeWaiting() {
        val body = buildJsonObject {
            // The store is always written under the year on screen.
            put("year", year.name)
            put("entries", JsonArray(waiting.values.map { it.json() }))
            if (rulesWaiting) put("rules", JsonObject(rules.mapValues { JsonPrimitive(it.value) }))
            if (categoriesWaiting) put("categories", JsonArray(mine.map { JsonPrimitive(it) }))
        }.toString()
        // A failed write is ignored, and the changes stay waiting in memory.
        runCatching { Files.writeKeepingOld(waitingFile(year.name), body) }
    }

    private fun readWaiting(y: String) {
        // A missing or unreadable file leaves nothing waiting.
        waiting = linkedMapOf()
        rulesWaiting = false
        categoriesWaiting = false
        val obj = runCatching { Json.parseToJsonElement(waitingFile(y).readText()).obj }.getOrNull() ?: return
        for (e in obj.list("entries").mapNotNull(Entry::of)) waiting[e.id] = e
        (obj["rules"] as? JsonObject)?.let {
            // Rules appear in the file only if they were waiting, so they replace the ones held
            // and stay marked as waiting.
            rules = it.mapNotNull { (w, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { c -> w to c } }.toMap()
            rulesWaiting = true
        }
        if (obj["categories"] is JsonArray) { mine = obj.strings("categories"); categoriesWaiting = true }
        if (waiting.isNotEmpty()) {
            // shown over the copy already held, before any network
            val byId = entries.associateBy { it.id }.toMutableMap()
            for ((id, e) in waiting) byId[id] = e
            entries = byId.values.sortedByDescending { it.date }
        }
    }
}

/** Melbourne's official time: AEST or AEDT, whichever is true in Melbourne that minute; never hard-coded. */
val MELBOURNE: ZoneId = ZoneId.of("Australia/Melbourne")

/**
 * The entries dated in [from, to) as CSV, oldest first, with a line per entry saying which
 * BAS boxes it counts towards and why, followed by the BAS totals.
 */
fun spreadsheet(entries: List<Entry>, from: Double, to: Double): String {
    // The range is half-open, so an entry dated exactly at `to` falls in the next period, not this
    // one.
    val rows = entries.filter { it.date >= from && it.date < to }
    // Dates print as the Melbourne calendar day, so an entry at 23:30 UTC shows as the following
    // day in Melbourne.
    val f = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(MELBOURNE)

    // Locale.ROOT keeps a dot as the decimal mark on any device locale, so 1234.5 always prints as
    // 1234.50.
    fun two(v: Double) = String.format(Locale.ROOT, "%.2f", v)

    val out = StringBuilder("Date,Description,Amount,In or out,Category,Counts towards,GST,Why\n")
    for (e in rows.sortedBy { it.date }) {
        // A null category becomes "", which is never in the ignored set.
        val ignored = Category.ignored.contains(e.category ?: "")
        val (box, why) = when {
            !e.sorted -> "nothing yet" to "no category, so it is left out until you choose one"
            ignored -> "nothing" to "your own money moving, not a sale or a purchase"
            e.isIn -> "G1 and 1A" to
                (if (e.gstFree) "a sale that carries no GST" else "a sale; GST is a tenth of the price")
            else -> "G11 and 1B" to
                (if (e.gstFree) "a purchase that carries no GST" else "a purchase; GST is a tenth of the price")
        }
        // The GST cell is 0.00 for lines that count towards nothing, whatever GST the entry holds.
        val cells = listOf(
            f.format(Instant.ofEpochSecond(e.date.toLong())),
            e.what,
            two(e.amount),
            if (e.isIn) "in" else "out",
            e.category ?: "",
            box,
            two(if (e.sorted && !ignored) e.gst else 0.0),
            why,
        )
        // Every cell quoted, with inner quotes doubled.
        out.append(cells.joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" }).append("\n")
    }

    val b = Bas.of(rows)
    out.append("\n\"\",\"G1 total sales\",\"${two(b.g1)}\"\n")
    out.append("\"\",\"1A GST on sales\",\"${two(b.oneA)}\"\n")
    out.append("\"\",\"G11 non-capital purchases\",\"${two(b.g11)}\"\n")
    out.append("\"\",\"1B GST on purchases\",\"${two(b.oneB)}\"\n")
    // The label carries the direction, so only the size of the net is printed.
    out.append("\"\",\"${if (b.owes) "7A you owe" else "7B owed to you"}\",\"${two(Math.abs(b.net))}\"\n")
    if (b.unsorted > 0) {
        out.append("\"\",\"not counted, no category yet\",\"${b.unsorted} lines\"\n")
    }
    if (b.moved > 0.0) {
        out.append("\"\",\"your own money, left out\",\"${two(b.moved)}\"\n")
    }
    return out.toString()
}
