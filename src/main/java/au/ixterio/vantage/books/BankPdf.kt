package au.ixterio.vantage.books

import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import java.io.File
import java.time.LocalDate
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.abs

/**
 * Reads a bank statement PDF into entries.
 *
 * Each line's sign is settled from the running balance where it can be;
 * lines where the balance does not agree are counted as unsure.
 */
object BankPdf {

    /**
     * skipped counts dated lines with under two figures or a zero amount; unsure counts lines
     * whose sign was guessed as money out.
     */
    class Read(val rows: List<Entry>, val skipped: Int, val unsure: Int)

    /** Date shapes a statement line can open with. */
    private val starts = listOf(
        Regex("""^(\d{1,2}[/-]\d{1,2}[/-]\d{2,4})\s+"""),
        Regex("""^(\d{1,2}\s+[A-Za-z]{3,9}\s+\d{2,4})\s+"""),
        Regex("""^(\d{1,2}\s+[A-Za-z]{3,9})\s+""")
    )

    /** A money-shaped number such as `1,234.50`, with an optional sign, brackets or trailing minus. */
    private val amountPattern = Regex("""\$?-?\(?\d{1,3}(,\d{3})*\.\d{2}\)?-?""")

    fun parse(file: File, from: String): Read {
        // Keep PDFBox's own logging quiet.
        Logger.getLogger("org.apache.pdfbox").level = Level.SEVERE

        /**
         * Any failure in loading or stripping, errors included, becomes one BankFailure, and the
         * cause is dropped.
         */
        val text = try {
            Loader.loadPDF(file).use { doc ->
                PDFTextStripper().apply { sortByPosition = true }.getText(doc)
            }
        } catch (e: Throwable) {
            throw BankFailure("That PDF could not be opened.")
        }

        // A scanned statement is a picture with no text behind it.
        if (text.trim().length <= 40) {
            // Forty characters or fewer after trimming is taken as no text layer.
            throw BankFailure(
                "That PDF has no text in it, only a picture of one. " +
                    "Ask NAB for a text statement, or use Transaction history, Export " +
                    "in internet banking on a computer."
            )
        }
        return read(text, from)
    }

    /** Reads entries out of a statement's text. */
    fun read(text: String, from: String): Read {
        val rows = mutableListOf<Entry>()
        var skipped = 0
        var unsure = 0
        var lastBalance: Double? = null
        val seen = HashMap<String, Int>()
        for (raw in text.lines()) {
            val line = raw.trim()
            // Lines of eight characters or fewer are dropped before any date check.
            if (line.length <= 8) continue
            val (dated, rest) = leadingDate(line) ?: continue

            // The opening balance line starts the balance chain; it is not an entry.
            if (line.lowercase().contains("opening balance")) {
                // An opening line with no figure falls through and is read as an ordinary line.
                val opening = money(rest).lastOrNull()
                if (opening != null) {
                    lastBalance = opening.first
                    continue
                }
            }

            val amounts = money(rest)
            if (amounts.size < 2) {
                skipped++
                continue
            }
            // The last figure is the balance and the one before it the amount: "Coffee 4.50
            // 1,230.00" gives amount 4.50 and balance 1,230.00.
            val balance = amounts[amounts.size - 1].first
            val amount = amounts[amounts.size - 2].first
            if (amount == 0.0) {
                skipped++
                continue
            }

            // Settle the sign from the balance's movement, not the column.
            val signed = lastBalance?.let {
                val shift = balance - it
                // The tolerance allows about a cent of rounding. Prior balance 100.00, balance
                // 95.50 and amount 4.50 give -4.50.
                if (abs(abs(shift) - abs(amount)) < 0.011) {
                    // Trust the movement, rounded to two decimals.
                    Math.round(shift * 100) / 100.0
                } else {
                    unsure++ // The balance did not agree: count it as money out and flag it.
                    -abs(amount)
                }
            } ?: run {
                // With no earlier balance, every line is unsure and taken as money out.
                unsure++
                -abs(amount)
            }
            // The balance is kept even on an unsure line, so the next line is checked against it.
            lastBalance = balance

            // The description is everything between the date and the amount.
            val desc = rest.substring(0, amounts[amounts.size - 2].second).trim()
                .replace(Regex("""\s{2,}"""), " ")
                .trim()
                .ifEmpty { "(no description)" }

            // A day can carry two identical lines; the count keeps them apart.
            val key = "${dated.toLong()}|$signed|$desc"
            // nth counts from 0 for each repeat of the same date, signed amount and description.
            val nth = seen.getOrDefault(key, 0)
            seen[key] = nth + 1

            rows += Entry.make(dated, desc, signed, from, nth)
        }
        if (rows.isEmpty()) {
            throw BankFailure("No transactions could be read. Send it to IxteRio.")
        }
        return Read(rows, skipped, unsure)
    }

    /** Returns the date and what follows it, or null. */
    private fun leadingDate(line: String): Pair<Double, String>? {
        for (p in starts) {
            val m = p.find(line) ?: continue
            var stamp = m.value.trim()

            // "19 May" has no year; this year is assumed.
            if (Regex("""^\d{1,2}\s+[A-Za-z]{3,9}$""").matches(stamp)) {
                // A day and month that would fall after today is taken as last year's.
                val now = LocalDate.now(MELBOURNE)
                val thisYear = BankCsv.date("$stamp ${now.year}")
                stamp += " " + if (thisYear != null && thisYear > now.atStartOfDay(MELBOURNE).toEpochSecond()) now.year - 1 else now.year
            }
            // A shape that matches but does not parse lets the next shape try.
            val d = BankCsv.date(stamp) ?: continue
            // The pattern takes the trailing spaces too, so the rest starts at the next word.
            return d to line.substring(m.range.last + 1)
        }
        return null
    }

    /** Every money figure in the fragment, with where it sits. */
    private fun money(s: String): List<Pair<Double, Int>> =
        amountPattern.findAll(s).mapNotNull { m ->
            var t = m.value
            var sign = 1.0
            if (t.endsWith("-")) {
                sign = -1.0
                t = t.dropLast(1)
            }
            // A trailing minus flips the sign, but a figure already negative keeps its own.
            // "12.00-" gives -12.00.
            BankCsv.money(t)?.let { (if (it < 0) it else sign * abs(it)) to m.range.first }
        }.toList()
}
