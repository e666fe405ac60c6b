/*
 * Provides the read-only building blocks that panels lay out: cards, titled cards, headings,
 * animated figures, counts, a week bar chart, rows asking for the owner's attention, monograms,
 * client marks and small loading indicators. Nearly every measure goes through sdp, so they all
 * grow together with the text scale, while a few borders and gaps stay in fixed Dp. Text is drawn
 * through T, and figure values through CountUp, which animates the number they contain. The
 * unit-based card overload converts to Dp and hands off to the Dp overload, which does the
 * drawing.
 */
package au.ixterio.vantage.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Belvedere
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

// The reading parts of a panel: the card, the section title, the figures, the counts, the week
// bars, the row that needs the owner, and the marks that stand for a person or a client.

/** A raised card with [pad] units inside (also spelt [padding]), [radius] units round. */
@Composable
fun BCard(
    pad: Float = 20f,
    modifier: Modifier = Modifier,
    radius: Float = Belvedere.CARD_RADIUS,
    padding: Float? = null,
    content: @Composable ColumnScope.() -> Unit,
) = BCard(sdp(padding ?: pad), modifier, radius, content)

/** The card with its inside given exactly, as [padding]. */
@Composable
fun BCard(
    padding: Dp,
    modifier: Modifier = Modifier,
    radius: Float = Belvedere.CARD_RADIUS,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters here: the surface is painted before the padding, so the fill and border reach
    // the card's edge and only the content is inset.
    Column(modifier.fillMaxWidth().bSurface(radius).padding(padding), content = content)
}

/** A card with a titled head: an icon tile, the [title], then the card's rows. */
@Composable
fun PanelCard(title: String, icon: String, content: @Composable ColumnScope.() -> Unit) {
    // PanelCard uses the default 20-unit inside, and its head row adds 12 units under itself
    // before the caller's rows.
    BCard {
        Row(
            Modifier.padding(bottom = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SetTile(icon)
            T(title, Look.inter(16f, W.Bold, -0.2f), Look.ink, maxLines = 1)
        }
        content()
    }
}

/** The title over a group of a panel. */
@Composable
fun BSectionTitle(title: String, modifier: Modifier = Modifier) {
    T(title, Look.inter(18f, W.Bold, -0.3f), Look.ink, modifier, maxLines = 1)
}

/**
 * One figure of a panel's head: a [label], the [value] counting up, and a line of [context];
 * a [tone] colours the context and sets it medium.
 */
@Composable
fun BFigure(label: String, value: String, context: String?, tone: Color? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3, maxLines = 1)
        // Tracking is proportional to the size: at 38 units it is -0.95.
        CountUp(value, Look.inter(38f, W.Black, tracking = -0.025f * 38f), Look.ink)
        context?.let { T(it, Look.inter(12.5f, if (tone == null) W.Regular else W.Medium), tone ?: Look.ink3, maxLines = 2) }
    }
}

/** A figure at a chosen [size] (in Dp units of text), its value coloured by [color]. */
@Composable
fun BigFigure(label: String, value: String, context: String?, color: Color? = null, size: Dp = 38.dp) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3, maxLines = 1)
        CountUp(value, Look.inter(size.value, W.Black, tracking = -0.025f * size.value, tabular = true), color ?: Look.ink)
        context?.let { T(it, Look.inter(12.5f), Look.ink3, maxLines = 2) }
    }
}

/** A count and what it counts, on one line: "12 active". */
@Composable
fun BCount(value: String, label: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(5f)), verticalAlignment = Alignment.Bottom) {
        T(value, Look.inter(20f, W.Bold, -0.3f, tabular = true), Look.ink, maxLines = 1)
        T(label, Look.inter(13f), Look.ink3, maxLines = 1, modifier = Modifier.padding(bottom = sdp(2f)))
    }
}

/**
 * A week of bars: each of [values] against the largest, with its letter from [labels]; the
 * [active] one (today) is drawn in the accent, the rest in the rule colour.
 */
@Composable
fun BBars(values: List<Double>, labels: List<String>, active: Int, modifier: Modifier = Modifier) {
    // The bars are scaled against the largest value. When every value is zero or negative, top
    // falls back to 1.0, so the division below never divides by zero. With values 0, 2 and 4, top
    // is 4 and the heights come out 0.03, 0.5 and 1.0 of the bar area.
    val top = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
    Row(modifier.height(sdp(96f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
        values.forEachIndexed { i, v ->
            Column(
                Modifier.weight(1f).fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(sdp(6f), Alignment.Bottom),
            ) {
                // A zero day keeps a sliver, so the week still reads as seven days.
                val k = (v / top).toFloat().coerceIn(0.03f, 1f)
                // This outer box takes all the height left after the label, and the bar inside is
                // aligned to its bottom, so bars grow upward from a common baseline.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
                    Box(
                        Modifier.fillMaxWidth().fillMaxHeight(k)
                            .background(if (i == active) Look.accent else Look.rule2, RoundedCornerShape(4.dp))
                    )
                }
                // A missing label leaves the day's slot blank rather than failing, and an active
                // index outside the list highlights nothing.
                T(labels.getOrElse(i) { "" }, Look.inter(11f, if (i == active) W.Bold else W.Medium),
                    if (i == active) Look.ink else Look.ink3, maxLines = 1)
            }
        }
    }
}

/** A row that needs the owner: a [dot] of urgency, the [title], its [detail] and [actions]. */
@Composable
fun BNeedRow(dot: Color, title: String, detail: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(sdp(8f)).background(dot, CircleShape))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(title, Look.inter(14.5f, W.Semibold), Look.ink, maxLines = 2)
            if (detail.isNotEmpty()) T(detail, Look.inter(12.5f), Look.ink3, maxLines = 2)
        }
        // The actions sit in their own row after the weighted text column, so the buttons keep
        // their natural width and the title and detail wrap in what remains.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** The first letters of up to two words of [name]: "Ada Lovelace" gives "AL". */
internal fun initials(name: String): String =
    name.split(' ', '-', '.').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifEmpty { "?" }

/** A round tile with a person's initials, [size] units across. */
@Composable
fun BMonogram(name: String, size: Float = 32f) {
    Box(Modifier.size(sdp(size)).background(Look.plate, CircleShape), contentAlignment = Alignment.Center) {
        // The initials are sized at 38% of the tile, so a 32-unit tile asks for about 12.2 units
        // of text.
        T(initials(name), Look.inter(size * 0.38f, W.Bold), Look.ink2, maxLines = 1, softWrap = false)
    }
}

/** A colour of its own for each client id, so a client's mark looks the same everywhere. */
private val marks = listOf("#2E8B57", "#3B6FB6", "#A36A00", "#8E44AD", "#C0392B", "#16A085", "#D35400", "#2C3E50")

/** A client's mark: a tile in the client's colour, [round] or softly square, [size] across. */
@Composable
fun ClientMark(id: Int, size: Dp, round: Boolean = false) {
    // floorMod keeps negative ids in range, so id -3 takes the colour at index 5, and the same id
    // always maps to the same colour.
    val c = au.ixterio.vantage.theme.RGB.hex(marks[Math.floorMod(id, marks.size)]).color
    // The label is the last two characters of "#" plus the id: id 7 shows "#7" and id 123 shows
    // "23". Its size is the tile's Dp value divided by s, times 0.34, so a 40dp tile at s = 1 asks
    // for 13.6.
    Box(
        Modifier.size(size).background(c, if (round) CircleShape else RoundedCornerShape(size * 0.28f)),
        contentAlignment = Alignment.Center,
    ) { T("#$id".takeLast(2), Look.inter(size.value / s * 0.34f, W.Bold), Color.White, maxLines = 1, softWrap = false) }
}

/** A symbol by name in [color], [size] across. */
@Composable
fun Ico(name: String, color: Color, size: Dp) {
    // The symbol is asked for at four fifths of size, so 20dp gives 16.
    SF(name, size.value / 1.25f, color)
}

/** A ring of [color], [size] units across, that turns while something is on its way. */
@Composable
fun SmallSpinner(size: Float = 12f, color: Color = Look.ink3) {
    // The track is transparent so only the turning arc shows, and the stroke stays 1.6dp at every
    // scale.
    androidx.compose.material3.CircularProgressIndicator(
        modifier = Modifier.size(sdp(size)),
        color = color,
        strokeWidth = 1.6.dp,
        trackColor = Color.Transparent,
    )
}

/** A group still reading: a spinner and the word. */
@Composable
fun B3Loading() {
    Row(
        Modifier.fillMaxWidth().padding(vertical = sdp(16f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SmallSpinner(14f)
        T("Loading…", Look.inter(13.5f), Look.ink3)
    }
}

