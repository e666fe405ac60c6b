/*
 * Draws one table of a floor plan as a Compose tile. The look() result supplies the fill, rim
 * colour, text colour and label. Hover state from the tile's own interaction source is combined
 * with the chosen flag to decide whether the tile is lifted, which adds a rim and stronger text. A
 * centred column shows the label, then either the next booking's status, guest and seat count, or,
 * with no booking, the dwell, the current time and a ring. Round tables also print their seat
 * count at the top, long tables add a size tag, and all sizes scale from unit.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
private fun PlanTable(
    table: Tables.Table,
    spot: Tables.Spot,
    next: Tables.Booking?,
    unit: Float,
    now: ZonedDateTime,
    live: Boolean,
    chosen: Boolean,
) {
    // The interaction source is remembered so it survives recomposition, and
    // collectIsHoveredAsState recomposes the tile whenever the pointer enters or leaves.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val round = Tables.shape(table) == "round"
    val (fill, edge, ink, word) = look(table, spot, live, chosen)
    BoxWithConstraints(Modifier.fillMaxSize().hoverable(interaction)) {
                // o is both the corner radius of square tables and the rim width when the tile is
                // lifted; with unit 20 it is 8 dp.
                val o = unit * 0.4f
                val clipShape = if (round) CircleShape else RoundedCornerShape(o.dp)
                // A chosen or hovered table gets its rim drawn.
                val lifted = chosen || hovered
                // Order matters here: painting edge, then padding by o, then painting fill leaves
                // a ring of edge colour o wide around the fill. When the tile is not lifted, the
                // fill covers the whole tile. The shadow does not clip its content.
                Box(
                    Modifier.fillMaxSize().shadow(4.dp, clipShape, false)
                        .let { m ->
                            if (lifted) m.background(edge, clipShape).padding(o.dp)
                            else m
                        }
                        .background(fill, clipShape),
                ) {
                if (round) {
                    // Falls back to Hairline when look returns an unspecified ink colour.
                    T("${table.seats}", Look.body(9f, W.Bold, 0f),
                        if (ink.isSpecified) ink else Hairline,
                        Modifier.align(Alignment.TopCenter).offset(0.dp, 3.dp))
                }
                // Inner padding is 0.6 percent of the smaller side but never under 2 dp, so a 500
                // by 300 tile gets 1.8, which is raised to 2 dp.
                val pad = (min(maxWidth.value, maxHeight.value) * 0.006f).coerceAtLeast(2f).dp
                Column(
                    Modifier.align(Alignment.Center).fillMaxSize()
                        .offset(0.dp, if (round) -5.dp else 0.dp)
                        .padding(horizontal = pad, vertical = pad),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    FitText(word, Look.inter(12f, W.Bold), ink)
                    // A coming booking shows its status and guest;
                    // without one the table shows its dwell and the clock.
                    if (next != null) {
                        // A gate of zero or below marks the booking as hot, which highlights both
                        // status lines.
                        val hotHour = next.rel.gate <= 0
                        val spend = if (lifted) Hairline.copy(alpha = 0.55f) else Hairline
                        val facts = bookFacts(next.rel.gate)
                        // listOfNotNull drops a null live value and distinct folds the repeated
                        // entry, so this list holds at most one text.
                        val bits = listOfNotNull(
                            spot.live?.takeIf { it.isNotEmpty() && lifted },
                            spot.live,
                        ).distinct()
                        // The status line is highlighted for a hot booking, or for a hot spot
                        // while the tile is not lifted, and it dims to 0.92 alpha unless lifted.
                        SlideStatus(
                            bits,
                            spot.live2?.takeIf { it.isNotEmpty() },
                            facts?.first,
                            facts?.second,
                            hotHour || (spot.hot && !lifted),
                            if (lifted) 1f else 0.92f,
                        )
                        // The guest line lists the cut guest text and the booking name, and
                        // distinct keeps only one when they match; it dims to 0.6 alpha unless
                        // lifted.
                        SlideStatus(
                            listOfNotNull(cut(next.guest.first, next.guest.second), next.name)
                                .distinct(),
                            null, null, null,
                            hotHour,
                            if (lifted) 1f else 0.6f,
                            tracking = 0.04f,
                        )
                        T("${table.seats}", Look.body(10f, W.Medium), spend)
                    } else {
                        TableDwell(lifted, now)
                        // Formats now with FMT and dims the clock when the tile is lifted.
                        T("${FMT.format(now)}", Look.body(12f, W.Medium),
                            if (lifted) Hairline.copy(alpha = 0.55f) else Hairline)
                        TableRing(
                            Round(unit * 0.42f, if (lifted) Hairline else ink, 2f),
                            Modifier.size(20.dp))
                    }
                }
                // Long tables show their seat count through a size tag scaled from unit, in place
                // of the top label that round tables use.
                if (Tables.shape(table) == "long") SizeTag("${table.seats}", unit, unit * 0.4f)
                }
            }
}

