package au.ixterio.vantage.pages

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields

/**
 * Structured meaning lifted out of a natural question, so search can FILTER and FILTER means
 * FILTER — "notes by someone" is the notes that person wrote, not every record that happens to
 * mention both words. The leftover [terms] are the words still to be looked for.
 */
private val AU = java.util.Locale.forLanguageTag("en-AU")

class SQuery(raw: String) {
    val text = raw.trim()
    var kinds: Set<SKind> = emptySet()
        private set
    var from: String? = null
        private set
    var minAmount: Double? = null
        private set
    var maxAmount: Double? = null
        private set
    var amount: Double? = null
        private set
    var since: Instant? = null
        private set
    var until: Instant? = null
        private set
    var terms: List<String> = emptyList()
        private set
    /**
     * A date limit inside a question does not count towards hasRules.
     */
    val isQuestion: Boolean
    /** A revenue question — "how much have we made", "what's come in", "our income". */
    val revenue: Boolean
    /** Asked for everything ever. */
    val allTime: Boolean
    var periodName: String? = null
        private set
    val counting: Boolean

    init {
        val lower = text.lowercase()
        val words = lower.split(Regex("[\\s,;!?\"]+")).filter { it.isNotEmpty() }
        // The trailing mark is checked on text because the split drops "?" from words.
        isQuestion = text.endsWith("?") || words.firstOrNull() in questionWords

        // The words with quotes and dots stripped, for matching the money and all-time vocabularies.
        val words9 = words.map { it.trim('\'', '’', '.') }.toSet()
        // Phrases are matched as substrings of the whole lowercased text, so they can span words.
        val asksMoney = words9.any { it in moneyIn } || moneyInPhrases.any { lower.contains(it) }
        allTime = words9.any { it in allTimeWords } || allTimePhrases.any { lower.contains(it) }
        // Dates follow the device's zone and clock when the query is built, so a reparsed copy can
        // land on a different day.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        fun startOfDay(d: LocalDate): Instant = d.atStartOfDay(zone).toInstant()

        // Keeps the order kinds were first mentioned and drops repeats.
        val k = linkedSetOf<SKind>()
        val t = mutableListOf<String>()

        var i = 0
        while (i < words.size) {
            val w = words[i]
            // Null on the last word, so "from", "over" or "this" at the end fall through to later
            // branches.
            val n = words.getOrNull(i + 1)
            val kind = SKind.from(w)
            when {
                // Asking for notes also takes in jots.
                kind == SKind.Note -> { k += SKind.Note; k += SKind.Jot }
                kind != null -> k += kind
                (w == "from" || w == "by") && n != null -> { from = n; i++ }
                (w in listOf("over", "above", "more", "under", "below", "less")) && n != null -> {
                    var rhs = n; var skip = 1
                    // "more than 3k" reads the number two words on; if "than" is the last word it
                    // is tried as the number and fails.
                    if (rhs == "than" && i + 2 < words.size) { rhs = words[i + 2]; skip = 2 }
                    parseMoney(rhs)?.let {
                        if (w == "over" || w == "above" || w == "more") minAmount = it else maxAmount = it
                        // Steps past the keyword, any "than" and the number; continue skips the
                        // shared increment at the bottom, so "over 3k" advances two words.
                        i += 1 + skip; continue
                    }
                    // With no amount after it, the comparative word is searched for like any other
                    // word.
                    if (w !in stop) t += stem(w)
                }
                // "today" never means a week before noon — it means the calendar day you are in
                w == "today" -> { since = startOfDay(today); periodName = w }
                w == "yesterday" -> {
                    val y = today.minusDays(1)
                    // Midnight to midnight, so nothing from today counts as yesterday.
                    since = startOfDay(y); until = startOfDay(today); periodName = w
                }
                (w == "this" || w == "last") && n in listOf("week", "month", "year") -> {
                    periodName = "$w $n"
                    val start = when (n) {
                        "week" -> today.with(TemporalAdjusters.previousOrSame(WeekFields.of(AU).firstDayOfWeek))
                        "month" -> today.withDayOfMonth(1)
                        else -> today.withDayOfYear(1)
                    }
                    if (w == "this") since = startOfDay(start)
                    else {
                        val prevStart = when (n) {
                            "week" -> start.minusWeeks(1); "month" -> start.minusMonths(1); else -> start.minusYears(1)
                        }
                        // "last" is the whole previous period: on the 15th, "last month" runs from
                        // the 1st of the month before up to the 1st of this one.
                        since = startOfDay(prevStart); until = startOfDay(start)
                    }
                    // Consumes the unit word; "this" is a stop word, while a bare "last" stays a
                    // term.
                    i++
                }
                w.startsWith("$") -> {
                    // i++ plus continue moves exactly one word, the same as the bottom increment.
                    parseMoney(w)?.let { amount = it; i++; continue }
                    if (w !in stop) t += stem(w)
                }
                else -> if (w !in stop) t += stem(w)
            }
            i++
        }
        kinds = k
        terms = t
        // Money coming in, with no kinds asked for other than invoices and quotes.
        revenue = asksMoney && (k - setOf(SKind.Invoice, SKind.Quote)).isEmpty()
        // "how many notes do I have" is asking for the number; a plain "notes about X" is listing
        counting = k.isNotEmpty() && !revenue && (lower.contains("how many") || words9.any { it in setOf("count", "number", "total") })
    }

    /** The same question with no date limits. */
    val undated: SQuery get() = SQuery(text).also { it.since = null; it.until = null }

    /** The undated question with no kind filter either. */
    val loose: SQuery get() = undated.also { it.kinds = emptySet() }

    /**
     * Anything in the question that is an instruction about WHERE to look, rather than words to go
     * looking for.
     */
    val hasRules: Boolean
        get() = kinds.isNotEmpty() || from != null || minAmount != null || maxAmount != null ||
            amount != null || (!isQuestion && since != null)

    /**
     * Whitespace-only input is empty, since text is trimmed.
     */
    val isEmpty: Boolean get() = text.isEmpty()

    companion object {
        // Words that ask about the question rather than the subject, left out of the search terms.
        private val stop = setOf(
            "the", "a", "an", "of", "for", "to", "in", "on", "and", "or", "is", "are", "was", "were",
            "me", "my", "our", "us", "we", "with", "about", "any", "all", "show", "find", "this", "that",
            "who", "what", "when", "where", "which", "how", "did", "does", "do", "has", "have", "still",
            "owes", "owe", "owed", "there", "it", "be", "can", "should", "will", "i", "you", "list",
            "tell", "please", "who's", "whose", "it's", "i'm", "need", "needs",
            // Time and recency — it scopes a question, it isn't the subject of it.
            "past", "previous", "earlier", "older", "old", "recent", "recently", "latest", "ever",
            "down", "said", "say", "wrote", "written", "i've", "ive",
            // How many is arithmetic over the asking, not a thing to go looking for.
            "many", "much", "number", "count", "often"
        )
        private val questionWords = setOf("who", "what", "when", "where", "why", "how", "which", "did",
            "does", "do", "is", "are", "can", "should", "will", "has", "have", "any", "tell", "list", "show")

        /** Words that mean money COMING IN. */
        private val moneyIn = setOf("revenue", "revenues", "income", "turnover", "takings", "earnings",
            "earned", "earn", "earning", "sales")
        private val moneyInPhrases = listOf("money in", "come in", "came in", "coming in",
            "been paid", "got paid", "we made", "i made", "have made", "money made", "cash in",
            "brought in", "bring in", "paid us", "paid me")
        /** "Ever" / "so far" — the whole lot, from the beginning. */
        private val allTimeWords = setOf("total", "overall", "ever", "lifetime", "altogether")
        private val allTimePhrases = listOf("all time", "in all", "so far", "to date",
            "since the start", "from the start")

        /** Reads "3500", "$3,500" and "3.4k" as amounts; null when the rest is not a number. */
        private fun parseMoney(w: String): Double? {
            var s = w.replace("$", "").replace(",", "")
            var mult = 1.0
            // Input is already lowercase, so only "k" needs checking; "3.4k" gives 3400.0.
            if (s.endsWith("k")) { mult = 1000.0; s = s.dropLast(1) }
            return s.toDoubleOrNull()?.let { it * mult }
        }

        /** Crude suffix stripping for words longer than five letters, keeping at least four. */
        fun stem(w: String): String {
            if (w.length <= 5) return w
            // The first matching suffix in this order wins, and only while four letters remain:
            // "quotes" becomes "quot", "painters" becomes "paint".
            for (s in listOf("ers", "ing", "ies", "er", "ed", "es", "s")) {
                if (w.endsWith(s) && w.length - s.length >= 4) return w.dropLast(s.length)
            }
            return w
        }
    }
}
