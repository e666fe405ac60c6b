/*
 * Drawing helpers and composables that render parts of a payment result: a partly drawn check
 * mark, a burst of confetti, a round payee face, a large amount with smaller cents, a calendar
 * tile with a tick badge, and a pill that crossfades from an in-progress line to a paid line. None
 * of them keeps state. Every animated piece is driven by a progress or time value passed in by the
 * caller, so the caller owns the animation clock. RingCalendar draws its badge through tick, and
 * the confetti takes its pieces and easing from RingMath.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

// Check mark centred on c, drawn up to the fraction `draw` of its total length.
fun DrawScope.tick(c: Offset, size: Float, draw: Float, color: Color, width: Float) {
    // Points sit on a 24-unit grid scaled by k and shifted so the grid is centred on c; with size
    // 24, k is 1 and the two legs are about 6.36 and 13.44 long.
    val k = size / 24f
    val p0 = Offset(c.x - size / 2 + 5 * k, c.y - size / 2 + 12.5f * k)
    val p1 = Offset(c.x - size / 2 + 9.5f * k, c.y - size / 2 + 17f * k)
    val p2 = Offset(c.x - size / 2 + 19f * k, c.y - size / 2 + 7.5f * k)
    val l1 = (p1 - p0).getDistance(); val l2 = (p2 - p1).getDistance()
    // want is the length of stroke to show, and the first leg fills first: with size 24 and draw
    // 0.25, want is about 4.95, which stays on the first leg at f about 0.78. A draw of 1 ends
    // exactly at p2.
    val want = (l1 + l2) * draw
    val path = Path().apply {
        moveTo(p0.x, p0.y)
        if (want <= l1) { val f = want / l1; lineTo(p0.x + (p1.x - p0.x) * f, p0.y + (p1.y - p0.y) * f) }
        else { lineTo(p1.x, p1.y); val f = (want - l1) / l2; lineTo(p1.x + (p2.x - p1.x) * f, p1.y + (p2.y - p1.y) * f) }
    }
    // Round caps and joins keep the corner and both ends soft at any stroke width.
    drawPath(path, color, style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Each piece flies out along its angle q.a by q.d scaled by the eased value e, while 46·p² units
 * of drop are added to y, so at p = 1 it sits 46 units lower than the burst alone would put it;
 * every length is multiplied by unit.
 */
fun DrawScope.confetti(p: Double, cx: Float, cy: Float, unit: Float, good: Color, ink: Color, plate: Color) {
    val e = RingMath.eo(p)
    for (q in RingMath.pieces) {
        val x = cx + (cos(q.a) * q.d * e).toFloat() * unit
        val y = cy + ((sin(q.a) * q.d * e) + 46 * p * p).toFloat() * unit
        // Pieces shrink from full size toward 0.55 as p goes from 0 to 1.
        val sc = RingMath.lerp(1.0, 0.55, p).toFloat()
        // Shape 2 is a wide strip, 1.9 by 0.62 of q.s; other shapes are square.
        val w = (if (q.shape == 2) q.s * 1.9 else q.s).toFloat() * unit * sc
        val h = (if (q.shape == 2) q.s * 0.62 else q.s).toFloat() * unit * sc
        val col = when (q.col) { 0 -> good; 1 -> ink.copy(alpha = 0.85f); else -> plate }
        // Opacity falls as 1 − p^1.8, about 0.71 at p = 0.5, and is clamped so p outside 0..1
        // can't give a negative or excess alpha.
        val a = (1.0 - p.pow(1.8)).toFloat().coerceIn(0f, 1f)
        // Each piece turns by q.rot plus q.spin·p degrees about its own centre, so spinning
        // doesn't shift it along its path.
        withTransform({ rotate((q.rot + q.spin * p).toFloat(), Offset(x, y)) }) {
            // Shape 1 gets small fixed corners; the others use half the shorter side, which turns
            // squares into circles and strips into pills.
            drawRoundRect(col.copy(alpha = col.alpha * a),
                topLeft = Offset(x - w / 2, y - h / 2), size = androidx.compose.ui.geometry.Size(w, h),
                cornerRadius = CornerRadius(if (q.shape == 1) 3f * unit else min(w, h) / 2))
        }
    }
}

@Composable
fun PayeeFace(name: String, size: Float, plus: Boolean = false, own: String? = null, icon: String? = null) {
    val tones = listOf(Color(0xFFE07A3F) to Color(0xFFB4541F), Color(0xFF2E8B57) to Color(0xFF1F6B40),
        Color(0xFF7B5CD6) to Color(0xFF5A3FB0), Color(0xFF2F6FB0) to Color(0xFF235589), Color(0xFFC9A227) to Color(0xFF8A6D0F))
    // Branch order sets priority: plus wins over icon, icon over own, and only when all three are
    // absent does the name pick a tinted initials face.
    val m = Modifier.size(sdp(size))
    when {
        plus -> Box(m.background(Look.accent, CircleShape), contentAlignment = Alignment.Center) {
            SF("plus", size * 0.36f * s, Look.onAccent)
        }
        icon != null -> Box(m.background(Look.plate, CircleShape), contentAlignment = Alignment.Center) {
            SF(icon, size * 0.36f * s, Look.ink2)
        }
        own != null -> Box(m.background(Look.plate, CircleShape), contentAlignment = Alignment.Center) {
            T(own, Look.inter(size * 0.28f, W.Bold), Look.ink2, maxLines = 1)
        }
        else -> {
            // Stable tone picked from a hash of the name
            val h = ((name.fold(7) { acc, c -> acc * 31 + c.code }) and 0x7fffffff) % tones.size
            val (bg, fg) = tones[h]
            // The name's tone is laid at 22% over the plate fill, so the face is a light wash of
            // its colour.
            Box(m.background(Look.plate, CircleShape).background(bg.copy(alpha = 0.22f), CircleShape),
                contentAlignment = Alignment.Center) {
                // Dark mode draws the initials in the lighter tone of the pair, light mode in the
                // darker one.
                T(MoneyAccounts.initials(name), Look.inter(size * 0.34f, W.Bold),
                    if (AppSettings.dark) bg else fg, maxLines = 1)
            }
        }
    }
}

@Composable
fun BigAmount(n: Double, cur: String, size: Float, modifier: Modifier = Modifier) {
    val m = MoneyAccounts.money(n, cur)
    // The currency mark is found by formatting zero and stripping "0.00", so this relies on the
    // formatter writing zero that way; if the mark doesn't lead m, removePrefix leaves m whole.
    val sign = MoneyAccounts.money(0.0, cur).replace("0.00", "").trim()
    val rest = m.removePrefix(sign).trim()
    // If money(1234.5, cur) gave "$1,234.50" and zero gave "$0.00", sign would be "$", whole
    // "1,234" and cents ".50"; with no point, cents is empty.
    val whole = rest.substringBefore(".")
    val cents = if (rest.contains(".")) "." + rest.substringAfter(".") else ""
    val styled = buildAnnotatedString {
        withStyle(SpanStyle(color = Look.ink3)) { append(sign) }
        withStyle(SpanStyle(color = Look.ink)) { append(whole) }
        // Cents keep the weight of the main style but at 56% of its size.
        withStyle(SpanStyle(color = Look.ink, fontSize = Look.inter(size * 0.56f, W.Black).fontSize)) { append(cents) }
    }
    BasicText(styled, modifier,
        style = Look.inter(size, W.Black, -size * 0.04f, true), softWrap = false, maxLines = 1)
}

@Composable
fun RingCalendar(month: String, day: String, size: Float, badge: Float, modifier: Modifier = Modifier) {
    Box(modifier.size(sdp(size))) {
        Column(Modifier.fillMaxSize().background(Look.sheet, RoundedCornerShape(sdp(size * 0.24f)))) {
            // The band rounds only its top corners, with the same 0.24 radius as the sheet, so it
            // matches the tile's top edge.
            Box(Modifier.fillMaxWidth().height(sdp(size * 0.30f))
                .background(Look.good, RoundedCornerShape(topStart = sdp(size * 0.24f), topEnd = sdp(size * 0.24f))),
                contentAlignment = Alignment.Center) {
                // Month text has a floor of 7 for very small tiles.
                T(month, Look.inter(max(7f, size * 0.15f), W.Bold), Look.onAccent, maxLines = 1)
            }
            // The day takes all the height left under the 30% band.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                T(day, Look.inter(size * 0.42f, W.Black), Look.ink, maxLines = 1)
            }
        }
        // badge scales both the circle and the tick, from nothing at 0 to full at 1, so it can be
        // animated in; at 0 nothing is drawn.
        if (badge > 0f) {
            val b = size * 0.38f
            // The badge hangs 12% of the tile size past its top-right corner.
            Canvas(Modifier.align(Alignment.TopEnd).offset(x = sdp(size * 0.12f), y = sdp(-size * 0.12f)).size(sdp(b))) {
                val r = min(this.size.width, this.size.height) / 2 * badge
                drawCircle(Look.good, radius = r)
                // The tick stroke grows with the canvas, 3.6 wide for every 35 of width.
                tick(center, this.size.width * 0.74f * badge, 1f, Color.White, 3.6f * this.size.width / 35f)
            }
        }
    }
}

@Composable
fun StatusLine(t: Double, arrive: Double?, state: String, paidWords: String, calm: Boolean, modifier: Modifier = Modifier) {
    // p is the paid crossfade over the 300 after arrive; with no arrive it stays 0 and only the
    // in-progress line shows.
    val p = if (arrive != null) RingMath.eo(RingMath.seg(t, arrive, arrive + 300)).toFloat() else 0f
    // The dot's opacity swings between 0.35 and 1 with a period of 650 in t, e.g. 0.35 at t = 325;
    // calm holds it at 1 and also stops the row slides.
    val pulse = if (calm) 1f else (0.35 + 0.65 * abs(cos(t / 650 * PI))).toFloat()
    // Only these two exact state strings show the failure line; any other state shows the progress
    // pair.
    val bad = state == "didn't go" || state == "sent back"
    // Failure gets a warn tint; otherwise the green wash deepens to 15% as p reaches 1.
    Box(modifier.height(sdp(40f)).background(Look.paper, CircleShape)
        .background(if (bad) Look.warn.copy(alpha = 0.14f) else Look.good.copy(alpha = 0.15f * p), CircleShape)
        .padding(horizontal = sdp(16f)), contentAlignment = Alignment.Center) {
        if (bad) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
                SF("exclamationmark.circle.fill", 13f * s, Look.warn)
                T(if (state == "sent back") "Sent back" else "Didn't go",
                    Look.inter(14f, W.Bold), Look.ink, maxLines = 1)
                T(if (state == "sent back") "· It came back to your account" else "· Nothing left your account",
                    Look.inter(14f), Look.ink3, maxLines = 1)
            }
        } else {
            // "On its way" fades out as "Paid" fades in
            Row(Modifier.alpha(1f - p).offset(y = sdp(if (calm) 0f else -8f * p)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(sdp(8f)).alpha(pulse).background(Look.ink2, CircleShape))
                T("On its way", Look.inter(14f, W.Bold), Look.ink, maxLines = 1)
            }
            // Both rows share the Box's centre: the paid row rises from 8 below as the in-progress
            // row lifts 8 and fades.
            Row(Modifier.alpha(p).offset(y = sdp(if (calm) 0f else 8f * (1f - p))),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(sdp(16f)).background(Look.good, CircleShape), contentAlignment = Alignment.Center) {
                    SF("checkmark", 8f * s, Color.White)
                }
                T("Paid", Look.inter(14f, W.Bold), Look.ink, maxLines = 1)
                // The extra words are shown only when paidWords isn't empty.
                if (paidWords.isNotEmpty()) T("· $paidWords", Look.inter(14f), Look.ink3, maxLines = 1)
            }
        }
    }
}
