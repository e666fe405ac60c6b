package au.ixterio.vantage.shell

import java.time.temporal.ChronoField

// Locale for formatted dates.
private val AU = java.util.Locale.ENGLISH

/** Spelled-out counts for small numbers: 0→"No", 1→"One", 2→"Two" … */
private val words = listOf("No", "One", "Two", "Three", "Four", "Five",
    "Six", "Seven", "Eight", "Nine")

/**
 * The default is evaluated on each call, so callers without an argument get the current date.
 */
fun bDateLine(d: java.time.LocalDateTime = java.time.LocalDateTime.now()): String =
    // Full weekday, day of month and month name, e.g. "Wednesday 1 July".
    d.format(java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM", AU))

/**
 * Time-of-day greeting, rotating day to day.
 *  • distinct bands — after midnight "still up / late one" rather than "good morning";
 *    "middle of the day" alongside "good afternoon".
 *  • weekends use their own pools for late morning and afternoon.
 *  • rotation is deterministic per DAY: it changes tomorrow, not twice today.
 */
fun greeting(now: java.time.LocalDateTime = java.time.LocalDateTime.now()): String {
    val h = now.hour
    // ISO numbering runs Monday=1 to Sunday=7.
    val weekend = now.dayOfWeek.value >= 6           // Sat/Sun
    // The ranges cover hours 0–20, and else takes 21–23.
    val pool = when (h) {
        in 0..4   -> listOf("Still up", "Late one", "The quiet hours")
        in 5..8   -> listOf("Good morning", "Early start", "First light", "Morning")
        in 9..11  -> if (weekend) listOf("Good morning", "Morning", "Slow one?")
                     else listOf("Good morning", "Morning", "Clear run ahead", "Best hours of the day")
        in 12..13 -> listOf("Good afternoon", "Middle of the day", "Afternoon")
        in 14..16 -> if (weekend) listOf("Good afternoon", "Afternoon")
                     else listOf("Good afternoon", "Afternoon", "Second wind", "Plenty of day left")
        in 17..20 -> listOf("Good evening", "Evening", "Home stretch")
        else      -> listOf("Good evening", "Winding down", "One more thing?")
    }
    // Day count shifted so that it stays non-negative for any date from year 1 on.
    val day = now.toLocalDate().getLong(ChronoField.EPOCH_DAY) + 719165
    // The index depends only on the date, so every call on the same day returns the same greeting.
    // For example, a shifted day count of 739001 with a three-entry pool picks index 2.
    return pool[(day % pool.size).toInt()]
}

/** The current first name. */
val firstName: String get() = FirstName.value
