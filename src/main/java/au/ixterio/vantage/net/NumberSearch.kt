package au.ixterio.vantage.net

import java.util.Locale

/**
 * On-device vanity-number search. Spells a match string out on a phone's own keypad and looks for it in a
 * number here.
 *
 * It finds WHERE on the number the match sits so the caller can tint those digits gold. Over the keypad digits
 * rather than the spaced number, because that is what is matched against.
 */
object NumberSearch {
    private val KEYS = mapOf(
        'A' to '2', 'B' to '2', 'C' to '2',
        'D' to '3', 'E' to '3', 'F' to '3',
        'G' to '4', 'H' to '4', 'I' to '4',
        'J' to '5', 'K' to '5', 'L' to '5',
        'M' to '6', 'N' to '6', 'O' to '6',
        'P' to '7', 'Q' to '7', 'R' to '7', 'S' to '7',
        'T' to '8', 'U' to '8', 'V' to '8',
        'W' to '9', 'X' to '9', 'Y' to '9', 'Z' to '9',
    )

    /** Keep the digits; spell out the letters on a keypad. Blanks and punctuation are dropped. */
    fun keypad(text: String): String {
        var s = text.trim()
        var out = ""
        // A +61 number is the same number, so spell it the way a person would read it (0485...).
        if (s.startsWith("+61")) { out += '0'; s = s.substring(3) }
        // Locale.ROOT keeps case mapping the same on every device locale. Anything neither a digit
        // nor a key letter is dropped.
        for (c in s.uppercase(Locale.ROOT)) {
            if (c in '0'..'9') out += c else KEYS[c]?.let { out += it }
        }
        return out
    }

    /** Whether anything in a match string is a letter — i.e. whether to spell it out at all. */
    fun hasLetters(text: String): Boolean = text.any { KEYS.containsKey(it.uppercaseChar()) }

    /**
     * Indices in [written]'s own text whose digits match, so the tint lines up with what is shown.
     * Contains marks every non-overlapping run; starts/ends anchor to the start or end.
     */
    fun lit(written: String, contains: String? = null, starts: String? = null, ends: String? = null): Set<Int> {
        // What counts as the number, with where each digit sits on screen. +61 counts as the 0 it replaces.
        var digits = ""
        // index[k] is the character position in written of digits[k], so "(02) 2833 8480" maps the
        // run 83384 to 6, 7, 8, 10 and 11 across the space.
        val index = ArrayList<Int>()
        val e164Start = written.indexOfFirst { !it.isWhitespace() }
        var leadingDrop = 0
        // The leading +61 becomes one '0' with index -1 because it has no on-screen position, and
        // leadingDrop then skips the 6 and 1 that follow. For "+61 485 881 299", digits is
        // "0485881299" and index starts -1, 4, 5, 6. A blank string gives e164Start -1, so no +61
        // is looked for.
        if (e164Start >= 0 && written.startsWith("+61", e164Start)) { digits += '0'; index.add(-1); leadingDrop = 2 }
        written.forEachIndexed { i, c ->
            if (c in '0'..'9') { if (leadingDrop > 0) leadingDrop--; else { digits += c; index.add(i) } }
        }
        val hit = HashSet<Int>()
        fun mark(from: Int, len: Int) {
            // The -1 of the '0' that stands in for +61 is skipped, so "+61 485..." starting with
            // "0485" lights only 4, 5 and 6.
            for (k in from until from + len) if (index[k] >= 0) hit.add(index[k])
        }
        if (contains != null) {
            val pat = keypad(contains)
            // An empty pattern must not reach the loop, since indexOf("") matches at every start
            // and start + 0 would never advance.
            if (pat.isNotEmpty()) {
                var start = digits.indexOf(pat)
                // Resuming at start + pat.length keeps runs from overlapping. In "0488888888",
                // "888" is found at 2 and 5, and the tail "88" is too short, so six digits light.
                while (start >= 0) { mark(start, pat.length); start = digits.indexOf(pat, start + pat.length) }
            }
        }
        if (starts != null) keypad(starts).takeIf { it.isNotEmpty() && digits.startsWith(it) }?.let { mark(0, it.length) }
        if (ends != null) keypad(ends).takeIf { it.isNotEmpty() && digits.endsWith(it) }?.let { mark(digits.length - it.length, it.length) }
        return hit
    }

    /**
     * The empty-state line. Says how many free numbers were looked through when that count is known, and the
     * older generic line when it isn't.
     */
    fun noMatchLine(said: String, how: String, type: String, looked: Int?, digitsNote: String = ""): String {
        // A zero or missing count gives the generic line rather than claiming nothing was looked
        // through.
        if (looked == null || looked <= 0) {
            return "Nothing listed right now matches $said$digitsNote. Try a shorter pattern or another state."
        }
        val kind = if (type == "local") "local" else "mobile"
        val verb = when (how) { "starts" -> "start with"; "ends" -> "end in"; else -> "contain" }
        // Exactly one number gets its own singular wording.
        return if (looked == 1)
            "The one free $kind number right now doesn't $verb $said$digitsNote."
        else
            "None of the $looked free $kind numbers right now $verb $said$digitsNote."
    }

    /** The line under it: what to do next. Null when there is no count. */
    fun noMatchHint(type: String, looked: Int?): String? {
        if (looked == null || looked <= 0) return null
        return if (type == "local") "Try a shorter pattern or another state."
               else "Local numbers have more choice."
    }

    /** Runs the checks, prints each result, and returns 0 when all pass, 1 otherwise. */
    fun selfTest(): Int {
        var failed = 0
        fun check(ok: Boolean, what: String) { println(if (ok) "PASS  $what" else "FAIL  $what"); if (!ok) failed++ }

        check(keypad("CHICKEN") == "2442536", "CHICKEN is 2442536")
        check(noMatchLine("888", "contains", "mobile", 10)
                == "None of the 10 free mobile numbers right now contain 888.", "says how many mobiles it looked through")
        check(noMatchLine("CHCKN", "starts", "local", 360, " (24256)")
                == "None of the 360 free local numbers right now start with CHCKN (24256).", "local, starts with, a word")
        check(noMatchLine("WIN", "ends", "mobile", 1)
                == "The one free mobile number right now doesn't end in WIN.", "one number")
        // No count, no claim about how much was looked through.
        check(noMatchLine("888", "contains", "mobile", null)
                == "Nothing listed right now matches 888. Try a shorter pattern or another state.", "no count, the older line")

        check(noMatchHint("mobile", 10) == "Local numbers have more choice."
                && noMatchHint("local", 360) == "Try a shorter pattern or another state."
                && noMatchHint("local", null) == null, "the hint")

        check(keypad("chicken") == "2442536", "lower case words too")
        check(keypad("0485 881-299") == "0485881299", "spaces and dashes dropped")
        check(keypad("+61 485 881 299") == "0485881299", "+61 becomes 0")

        check(keypad("TEETH") == "83384", "TEETH is 83384")
        check(keypad("PQRS WXYZ") == "77779999", "four-letter keys")
        check(hasLetters("CHICKEN") && !hasLetters("0485 888") && !hasLetters("+61 2000"), "a word only when there are letters")

        var h = lit("0485 888 299", contains = "888")
        check(h == setOf(5, 6, 7), "contains lights the run")
        h = lit("(02) 2833 8480", contains = "83384")
        check(h == setOf(6, 7, 8, 10, 11), "a run crosses a space")
        check(lit("0488 888 888", contains = "888").size == 6, "every place it appears, not overlapping")

        h = lit("0485 881 299", starts = "0485")
        check(h == setOf(0, 1, 2, 3), "starts lights the start")
        check(lit("0485 881 299", starts = "881").isEmpty(), "starts never lights the middle")
        h = lit("(03) 9000 2000", ends = "2000")
        check(h == setOf(10, 11, 12, 13), "ends lights the end")

        check(lit("0485 881 299", contains = "777").isEmpty(), "no match, nothing lit")
        h = lit("+61 485 881 299", starts = "0485")
        check(h == setOf(4, 5, 6), "a +61 number matches as 0485")
        h = lit("0424 425 360", contains = "CHICKEN")
        check(h == setOf(2, 3, 5, 6, 7, 9, 10), "a word is matched as keypad digits")

        println(if (failed == 0) "all good" else "$failed failed")
        return if (failed == 0) 0 else 1
    }
}
