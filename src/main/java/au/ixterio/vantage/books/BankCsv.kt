package au.ixterio.vantage.books

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.max

/**
 * Reads a bank statement exported as CSV. The date, amount and description columns are found
 * by what their cells hold, not by their headers, and the reader says so when it meets a file
 * it cannot read.
 */
object BankCsv {

    /**
     * skipped counts rows inside the found table that gave no date, no amount or a zero amount.
     */
    class Read(val rows: List<Entry>, val skipped: Int)

    /** Parse a file that arrived as text. Throws BankFailure with a sentence a human can act on. */
    fun parse(text: String, from: String): Read {
        val all = split(text)
        if (all.isEmpty()) throw BankFailure("That file has nothing in it.")

        // Find the table by its shape: drop rows before the first and after the last row that
        // holds a date, rather than trusting that the header sits on the first line.
        var rows = all
        /**
         * Only leading and trailing dateless rows are dropped. Dateless rows in the middle remain
         * and count as skipped.
         */
        while (rows.isNotEmpty() && rows.first().none { a -> date(a) != null }) rows = rows.drop(1)
        while (rows.isNotEmpty() && rows.last().none { a -> date(a) != null }) rows = rows.dropLast(1)
        if (rows.isEmpty()) {
            val sample = all.take(2).joinToString("  /  ") { it.joinToString(" | ") }.take(160)
            throw BankFailure("No row in that file starts with a date this reader knows. It begins: $sample")
        }

        // It has to be a table with columns: a file with one column is not a bank file.
        val width = rows.maxOf { it.size }
        if (width < 2) throw BankFailure("That does not look like a bank file: it has one column.")

        // The date column is the first one whose cells mostly read as dates.
        val dateAt = column(rows, width) { BankCsv.date(it) != null }
            ?: throw BankFailure("No column in that file holds dates this reader knows. " +
                "The first rows look like: ${rows.take(2).joinToString("  /  ") { it.joinToString(" | ") }.take(200)}")

        // When no money column is left blank on a dated row where another holds an amount, a money
        // column that goes negative at least once is a signed amount column. Without one, the
        // first money column is read as debits and the second, if any, as credits.
        val moneyAt = (0 until width).filter { c -> c != dateAt && looksLikeMoney(rows, c) }
        if (moneyAt.isEmpty()) throw BankFailure("No column in that file holds amounts.")
        /**
         * Without such gaps, one negative cell anywhere is enough to treat that column as signed.
         * Then debitAt and creditAt stay null and any other money columns are ignored.
         */
        val dated = rows.filter { r -> r.getOrNull(dateAt)?.let { BankCsv.date(it) } != null }
        val gapped = moneyAt.any { c -> dated.any { r -> r.getOrNull(c)?.let { money(it) } == null && moneyAt.any { o -> o != c && amountIn(r, o) != 0.0 } } }
        val signed = if (gapped) null else moneyAt.firstOrNull { c -> rows.any { it.size > c && (money(it[c]) ?: 0.0) < 0.0 } }
        val debitAt = if (signed == null) moneyAt.first() else null
        val creditAt = if (signed == null && moneyAt.size > 1) moneyAt[1] else null

        // The description is the free column holding the most text, or none if no column is free.
        val used = (listOf(dateAt) + moneyAt).toSet()
        /**
         * Money and date columns are never chosen as the description. When two columns tie,
         * maxByOrNull keeps the first.
         */
        val descAt = (0 until width).filter { it !in used }.maxByOrNull { wordiness(rows, it) }

        val out = mutableListOf<Entry>()
        var skipped = 0
        val seen = mutableMapOf<String, Int>()
        for (r in rows) {
            // A row inside the table whose date cell does not read is counted in skipped, not
            // thrown on.
            val d = r.getOrNull(dateAt)?.let { BankCsv.date(it) } ?: run { skipped++; continue }
            val amount = if (signed != null && r.size > signed) {
                money(r[signed])
            } else {
                val debit = if (debitAt != null && r.size > debitAt) (money(r[debitAt]) ?: 0.0) else 0.0
                val credit = if (creditAt != null && r.size > creditAt) (money(r[creditAt]) ?: 0.0) else 0.0
                when {
                    // When both columns are filled the debit wins. A debit is always made negative
                    // and a credit positive, whatever sign the cell carried.
                    debit != 0.0 -> -abs(debit)
                    credit != 0.0 -> abs(credit)
                    else -> null
                }
            } ?: run { skipped++; continue }
            // A zero amount is skipped, whichever way it was read.
            if (amount == 0.0) { skipped++; continue }
            val desc = descAt?.let { r.getOrNull(it)?.trim() } ?: "(no description)"
            // Identical rows are told apart by how many times the same key has already been seen.
            val baseKey = "${d.toLong()}|${amount}|${desc.ifEmpty { "(no description)" }}"
            val occurrence = seen.getOrPut(baseKey) { 0 }
            seen[baseKey] = occurrence + 1
            out.add(Entry.make(d, desc.ifEmpty { "(no description)" }, amount, from, occurrence))
        }
        if (out.isEmpty()) throw BankFailure("Nothing in that file could be read as a transaction.")
        return Read(out, skipped)
    }

    /**
     * The first column filled in at least half the rows where more than 60 % of the non-empty
     * cells pass [ok].
     */
    private fun column(rows: List<List<String>>, width: Int, ok: (String) -> Boolean): Int? {
        for (c in 0 until width) {
            val cells = rows.mapNotNull { it.getOrNull(c) }.filter { it.isNotEmpty() }
            // Integer division: with 7 rows a column needs at least 3 filled cells, and a single
            // row still needs 1.
            if (cells.size < max(1, rows.size / 2)) continue
            // The share must be strictly over 60 %, so 3 passing cells out of 5 are not enough.
            if (cells.count(ok).toDouble() / cells.size > 0.6) return c
        }
        return null
    }

    private fun looksLikeMoney(rows: List<List<String>>, c: Int): Boolean {
        val cells = rows.mapNotNull { it.getOrNull(c) }.filter { it.isNotEmpty() }
        // A money column needs a third of the rows filled and over 80 % of those cells readable by
        // money.
        if (cells.size < max(1, rows.size / 3)) return false
        return cells.count { money(it) != null }.toDouble() / cells.size > 0.8
    }

    private fun wordiness(rows: List<List<String>>, c: Int): Int =
        rows.sumOf { (it.getOrNull(c) ?: "").length }

    private fun amountIn(r: List<String>, c: Int): Double = r.getOrNull(c)?.let { money(it) } ?: 0.0

    /**
     * The numeric value of one cell, or null if the cell is not money at all. A value in
     * parentheses is negative; dollar signs, commas and spaces are left out before the rest
     * has to read as a number.
     */
    fun money(s: String): Double? {
        var t = s.trim()
        if (t.isEmpty()) return null
        var neg = false
        // For example "(12.50)" reads as -12.5.
        if (t.startsWith("(") && t.endsWith(")") && t.length >= 2) { neg = true; t = t.substring(1, t.length - 1) }
        t = t.replace("$", "").replace(",", "").replace(" ", "")
        if (!Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").matches(t)) return null
        return t.toDoubleOrNull()?.let { if (neg) -it else it }
    }

    // -- dates --------------------------------------------------------------------------------

    private val monthOf = mapOf(
        "jan" to 1, "feb" to 2, "mar" to 3, "apr" to 4, "may" to 5, "jun" to 6,
        "jul" to 7, "aug" to 8, "sep" to 9, "oct" to 10, "nov" to 11, "dec" to 12)

    private val fullMonths = listOf("january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december")

    private fun month(word: String): Int? {
        val w = word.lowercase()
        if (w.length == 3) return monthOf[w]
        if (w == "sept") return 9
        val i = fullMonths.indexOf(w)
        return if (i >= 0) i + 1 else null
    }

    // Day-first numeric, year-first, day-monthname-year and monthname-day-year.
    private val numeric = Regex("(\\d{1,2})([/.-])(\\d{1,2})\\2(\\d{2}|\\d{4})")
    private val iso = Regex("(\\d{4})([/-])(\\d{1,2})\\2(\\d{1,2})")
    private val worded = Regex("(\\d{1,2})\\s+([A-Za-z]{3,9})\\s+(\\d{2}|\\d{4})")
    private val american = Regex("([A-Za-z]{3,9})\\s+(\\d{1,2}),\\s+(\\d{4})")

    /**
     * Midnight in Melbourne on that day, as a unix time, or null if the day does not exist or
     * the year is before 2000 or after next year. Two-digit years are taken as 20xx.
     */
    private fun at(y: Int, m: Int, dd: Int): Double? {
        // A two-digit year 24 becomes 2024. A year such as 99 becomes 2099 and then fails the
        // window check below.
        val year = if (y < 100) 2000 + y else y
        // LocalDate.of throws for days that do not exist, such as 31/02, and that is turned into
        // null.
        val day = try { LocalDate.of(year, m, dd) } catch (e: Throwable) { null } ?: return null
        if (year < 2000 || year > LocalDate.now(MELBOURNE).year + 1) return null
        return day.atStartOfDay(MELBOURNE).toEpochSecond().toDouble()
    }

    /** A date this reader knows how to read, as a unix time, or null if it does not. */
    fun date(s: String): Double? {
        val t = s.trim()
        // The shortest date accepted, such as 1/1/24, has six characters.
        if (t.length < 6) return null
        numeric.matchEntire(t)?.let { m ->
            return at(m.groupValues[4].toInt(), m.groupValues[3].toInt(), m.groupValues[1].toInt())
        }
        iso.matchEntire(t)?.let { m -> return at(m.groupValues[1].toInt(), m.groupValues[3].toInt(), m.groupValues[4].toInt()) }
        worded.matchEntire(t)?.let { m ->
            val mo = month(m.groupValues[2]) ?: return null
            return at(m.groupValues[3].toInt(), mo, m.groupValues[1].toInt())
        }
        american.matchEntire(t)?.let { m ->
            val mo = month(m.groupValues[1]) ?: return null
            return at(m.groupValues[3].toInt(), mo, m.groupValues[2].toInt())
        }
        // Full ISO timestamps with an offset or a zone.
        val u = runCatching { OffsetDateTime.parse(t).toEpochSecond() }.getOrNull()
            ?: runCatching { ZonedDateTime.parse(t).toEpochSecond() }.getOrNull()
        if (u != null) {
            val y = Instant.ofEpochSecond(u).atZone(MELBOURNE).year
            if (y < 2000 || y > LocalDate.now(MELBOURNE).year + 1) return null
            return u.toDouble()
        }
        return null
    }

    // -- csv ----------------------------------------------------------------------------------

    /** Split a csv into rows of cells, honouring quotes: a description can carry a comma. */
    private fun split(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        fun endRow() {
            row.add(cell.toString()); cell.clear()
            // Rows made only of blank cells are dropped, so empty lines never reach parse.
            if (row.any { it.isNotBlank() }) rows.add(row)
            row = mutableListOf()
        }
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                quoted -> when {
                    // A doubled quote inside quotes is a literal quote; an unfinished quote swallows the rest of the file.
                    ch == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                    ch == '"' -> quoted = false
                    else -> cell.append(ch)
                }
                // A quote anywhere in a cell, not just at its start, begins quoting.
                ch == '"' -> quoted = true
                ch == ',' -> { row.add(cell.toString()); cell.clear() }
                ch == '\n' -> endRow()
                // \r\n counts as one line break, and a lone \r also ends a row.
                ch == '\r' -> { endRow(); if (i + 1 < text.length && text[i + 1] == '\n') i++ }
                else -> cell.append(ch)
            }
            i++
        }
        row.add(cell.toString())
        if (row.any { it.isNotBlank() }) rows.add(row)
        // Cells are trimmed after splitting, so spaces inside quotes at the ends of a cell are
        // lost too.
        return rows.map { r -> r.map { it.trim() } }
    }
}
