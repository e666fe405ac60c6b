package au.ixterio.vantage.pages

import androidx.compose.ui.graphics.Color

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Shared display helpers. */
object CL {
  /** Colour for live status. */
  val onLive: Color get() = Color(0xFF163300)

  /** Formats a timestamp in en-AU: time only for today, "Yesterday" plus time, else weekday, day and month plus time. */
  fun whenAt(ms: Long): String {
    // Zero or negative timestamps are shown as blank.
    if (ms <= 0) return ""
    val d = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()); val day = d.toLocalDate(); val today = LocalDate.now()
    val t = formatWhen(d, "h:mm a").lowercase()
    return when (day) { today -> t; today.minusDays(1) -> "Yesterday $t"; else -> "${formatWhen(d, "EEE d MMM")}, $t" }
  }

  fun money(n: Double) = "A$%.2f".format(n)
  /**
   * First letters of at most two words, e.g. "ann lee smith" gives "AL".
   */
  fun initials(n: String) = n.split(" ").filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }.uppercase()

  fun tone(n: String): Color {
    val palette = listOf(0xFFCFE3BD, 0xFFD6DCEA, 0xFFEAD6DC, 0xFFE8E0C8, 0xFFD3E6E2, 0xFFE4D9EE)
    // Masking to 16 bits keeps h non-negative, so the index stays in 0..5 and a name always maps
    // to the same colour. Example: "A" gives 65, and 65 % 6 = 5 picks the last entry.
    var h = 0; for (c in n) h = (h * 31 + c.code) and 0xFFFF; return Color(palette[h % palette.size])
  }

  /** Whether the timestamp falls on today's local date. */
  fun isToday(ms: Long) = ms > 0 && Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate() == LocalDate.now()

  private val australianLocale: Locale = Locale.forLanguageTag("en-AU")
  private fun formatWhen(d: ZonedDateTime, p: String): String = DateTimeFormatter.ofPattern(p, australianLocale).format(d)
}
