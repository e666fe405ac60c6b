package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import java.time.ZonedDateTime
import kotlin.math.max
import kotlin.math.min

// These members are declared elsewhere in the file:
//   private val Oval: GenericShape
//   private fun FitText(text: String, style: TextStyle, color: Color)
//   private fun detail(spot: Tables.Spot, next: Tables.Booking?, now: ZonedDateTime, small: Boolean): String?
//   private fun openBooking(table: Tables.Table, round: MutableState<Int>, business: Business, id: String)

// ── A single table cell on the seat plan ─────────────────────────────
@Composable
private fun BoxWithConstraintsScope.planTableCell(
    unit: Float,
    table: Tables.Table,
    round: Boolean,
    fill: Color,
    chosen: Boolean,
    edge: Color,
    hover: State<Boolean>,
    ink: Color,
    word: String,
    spot: Tables.Spot?,
    next: Tables.Booking?,
    now: ZonedDateTime,
) {
    // Cell width in plan units; it decides below whether the cell is too small for the full detail
    // line.
    val wU = maxWidth.value / unit

    // Chair size in dp and the muted colour the chairs are drawn in.
    val c = unit * 0.55f
    val chair = Look.rule2
    Box(Modifier.fillMaxSize().drawBehind {
        val cPx = c.dp.toPx(); val w = size.width; val h = size.height
        val pts = ArrayList<Offset>()
        val n = table.seats
        if (round) {
            // Radii are pulled in by 0.45 of a chair so chairs sit just inside the cell edge
            // rather than being clipped.
            val rx = w / 2 - cPx * 0.45f; val ry = h / 2 - cPx * 0.45f
            for (i in 0 until n) {
                // Angles start at minus a quarter turn, so the first chair sits at the top and the
                // rest follow clockwise (screen y points down). With 4 seats they land top, right,
                // bottom, left.
                val a = i.toDouble() / n * 2 * Math.PI - Math.PI / 2
                pts += Offset((w / 2 + rx * kotlin.math.cos(a)).toFloat(), (h / 2 + ry * kotlin.math.sin(a)).toFloat())
            }
        } else {
            // Rectangle: chairs run along the longer edge; a square cell counts as wide
            // unless the table is rotated by 90.
            val horiz = w > h || (w == h && table.rot != 90)
            val along = if (horiz) w else h
            // Example: 5 seats gives perSide 2 and extra 1, so the first side gets 3 chairs and
            // the opposite side 2.
            val perSide = n / 2 ; val extra = n - perSide * 2
            val uPx = unit.dp.toPx()
            // Two opposite sides; an odd chair goes on the first side.
            for (side in 0..1) {
                val count = perSide + if (side == 0) extra else 0
                for (i in 0 until count) {
                    // Chairs are spaced evenly over the edge length minus a 0.4-unit margin at
                    // each end. Example: along 300px, uPx 50, count 3 gives t of about 63, 150 and
                    // 237.
                    val t = (i + 0.5f) / Math.max(1, count) * (along - uPx * 0.8f) + uPx * 0.4f
                    // Side 0 hugs the top or left edge, and side 1 the opposite edge.
                    val e = if (side == 0) cPx * 0.45f else (if (horiz) h else w) - cPx * 0.45f
                    pts += if (horiz) Offset(t, e) else Offset(e, t)
                }
            }
        }
        // Each chair is a small rounded square centred on its point.
        pts.forEach { c0 ->
            val x = c0.x - cPx / 2
            val y = c0.y - cPx / 2
            drawRoundRect(
                chair, Offset(x, y), Size(cPx, cPx),
                cornerRadius = CornerRadius(cPx * 0.30f),
            )
        }
    })
    // The body is inset by 0.32 unit so the chairs drawn behind it show around its rim.
    val shape: Shape = if (round) Oval else RoundedCornerShape((unit * 0.35f).dp)
    Box(
        Modifier.fillMaxSize().padding((unit * 0.32f).dp).background(fill, shape)
            .border(if (chosen || hover.value) 2.5.dp else 1.5.dp, edge, shape),
    )
    Column(Modifier.fillMaxSize().padding(horizontal = (unit * 0.4f).dp), verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        T(
            table.name,
            Look.inter(min(24f, max(12f, unit * 0.62f)), W.Black, trackingEm = -0.4f),
            color = ink, maxLines = 1, softWrap = false,
        )
        FitText(word, Look.inter(min(13f, max(9f, unit * 0.32f)), W.Bold), color = ink.copy(alpha = 0.9f))
        // In small cells the detail line is only shown when there is a next booking.
        val crammed = wU <= 2.7f
        detail(spot, next, now, crammed)?.let {
            if (!(crammed && next == null)) FitText(it, Look.inter(min(12f, max(8.5f, unit * 0.28f))), color = ink.copy(alpha = 0.75f))
        }
    }
}

// ── Tapping a booking opens it on its table ──────────────────────────
private fun bookingClick(bk: Tables.Booking, table: Tables.Table, round: MutableState<Int>, b: Business): () -> Unit = {
    openBooking(table, round, b, bk.id)
}
