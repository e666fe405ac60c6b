package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.bDateLine
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * Weekday and month names are always formatted in English, whatever the device locale.
 */
private val AU = Locale.ENGLISH

private val sayWords = listOf("no", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")

/** Numbers under ten in words; anything else as digits. */
fun say(n: Int): String {
    // getOrNull turns negatives and anything from ten up into digits, so say(0) is "no" and
    // say(12) is "12".
    return sayWords.getOrNull(n) ?: n.toString()
}

private fun zone(): ZoneId = ZoneId.systemDefault()
private fun startOfToday(): Instant = LocalDate.now().atStartOfDay(zone()).toInstant()
/**
 * Fractional milliseconds are truncated, and the day is taken in the device's current zone.
 */
fun dateOf(ms: Double): LocalDate =
    Instant.ofEpochMilli(ms.toLong()).atZone(zone()).toLocalDate()

/** "yesterday" / "today" / "tomorrow", the weekday within six days, else a short date like "Mon 3 Nov". */
fun dayWord(d: LocalDate): String {
    val t = LocalDate.now()
    // The three fixed words are matched before the else branch, so only the remaining days fall to
    // the weekday test.
    return when (d) {
        t.minusDays(1) -> "yesterday"; t -> "today"; t.plusDays(1) -> "tomorrow"
        else -> d.format(DateTimeFormatter.ofPattern(if (abs(ChronoUnit.DAYS.between(t, d)) < 6) "EEEE" else "EEE d MMM", AU))
    }
}
// ---------- the page

@Composable
fun BHome(b: Business) {
    // The owing quotes are loaded only for the own business.
    LaunchedEffect(b.id) {
        // Keyed on the business id, so switching business runs this again.
        if (b.id == "ixterio") Quotes.loadOwing()
    }
    val d = HomeData(b)
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        BoxWithConstraints(Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth()) {
            // Between 1000 and 1040 scaled dp the page takes the narrow padding and search
            // placement but still keeps two columns.
            val narrow = maxWidth < (1040f * s).dp
            val stacked = maxWidth < (1000f * s).dp
            Column(Modifier.fillMaxWidth()
                .padding(start = sdp(if (narrow) 32f else 52f), top = sdp(34f), end = sdp(if (narrow) 32f else 52f), bottom = sdp(40f))) {

                // The date line, trouble, search and the quiet controls.
                Row(Modifier.fillMaxWidth().heightIn(min = sdp(40f)), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    T(bDateLine(), Look.inter(13.5f, W.Medium), Look.ink3, maxLines = 1, softWrap = false)
                    Spacer(Modifier.weight(1f))
                    // Pulse trouble, in the bad colour, cut to one line.
                    Pulse.trouble?.let {
                        // A non-filling weight lets a long message shrink and ellipsize without
                        // pushing the controls off the row.
                        T(it, Look.inter(12.5f, W.Semibold), Look.bad,
                            modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (b.id == "ixterio" && !narrow) BSearchBar()
                    BQuiet("Arrange", "slider.horizontal.3") { PageStack.push("Home") { ArrangePage(b) } }
                    if (d.quoting) BQuiet("New quote", "plus") { Nav.go(PanelSection.Quote) }
                }

                // On narrow widths the search bar gets its own line below the header.
                if (b.id == "ixterio" && narrow) {
                    Box(Modifier.padding(top = sdp(12f))) { BSearchBar(fill = true) }
                }

                // The one sentence for the day.
                PageSentence(d.sentence, 36f, 860f, Modifier.padding(top = sdp(30f)))

                // Figures, when the layout shows them.
                val lay = HomeLayouts.of(b.id)
                if (lay.shows(HomeSection.Figures)) {
                    Box(Modifier.padding(top = sdp(40f), end = sdp(40f)), Alignment.TopStart) { Figures(d) }
                }

                BHairline(Modifier.padding(top = sdp(34f)))

                // The two columns of the sections the layout shows.
                val left = lay.column(HomeColumn.Left, b.id).filter { lay.shows(it) }
                val right = lay.column(HomeColumn.Right, b.id).filter { lay.shows(it) }
                if (stacked) {
                    Column(Modifier.padding(top = sdp(30f)).fillMaxWidth()) {
                        (left + right).forEachIndexed { i, sec ->
                            if (i > 0) Spacer(Modifier.height(sdp(34f))); HomeSectionView(sec, d)
                        }
                    }
                } else {
                    Row(Modifier.padding(top = sdp(30f)),
                        horizontalArrangement = Arrangement.spacedBy(sdp(56f)),
                        verticalAlignment = Alignment.Top) {
                        if (left.isNotEmpty()) Column(Modifier.weight(1f)) {
                            left.forEachIndexed { i, sec -> if (i > 0) Spacer(Modifier.height(sdp(34f))); HomeSectionView(sec, d) }
                        }
                        if (right.isNotEmpty()) Column(
                            if (left.isEmpty()) Modifier.weight(1f) else Modifier.width(sdp(380f))) {
                            right.forEachIndexed { i, sec -> if (i > 0) Spacer(Modifier.height(sdp(34f))); HomeSectionView(sec, d) }
                        }
                    }
                }
                // Every section hidden: point to Arrange.
                if (left.isEmpty() && right.isEmpty())
                    // In the stacked layout the empty column is still laid out above this line.
                    T("All hidden. Arrange shows them again.", Look.inter(14f), Look.ink3)
            }
        }
    }
}
