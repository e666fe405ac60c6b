/*
 * Draws an agent's icon as a square canvas: a ground colour picked by index alone, then two white
 * eyes and a mouth, each one of three shapes picked from a hash of the seed mixed with the index,
 * all placed as fractions of the width.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity

/** The grounds an agent's icon can stand on; [index] picks one, and the seed picks the face. */
private val iconGrounds = listOf(
    Color(0xFF2F6FED), Color(0xFF1F9D74), Color(0xFFE0663A), Color(0xFF8B5CF6), Color(0xFFD9467A),
    Color(0xFF0E8FA8), Color(0xFFB7791F), Color(0xFF4B5563), Color(0xFF5B8C2A), Color(0xFFC2410C),
)

/**
 * An agent's icon: a coloured ground with a simple face. The same index and seed always draw the
 * same face. [round] clips it to a circle; the uploaded picture is square.
 */
@Composable
fun IconFace(index: Int, seed: String, size: Float, round: Boolean) {
    // Mixes the seed's hash with the index, so agents sharing a seed still differ; eyes read h mod
    // 3 and the mouth reads h shifted right three bits, so the two choices are not tied to each
    // other.
    val h = (seed.hashCode() xor (index * 0x9E3779B1.toInt()))
    // floorMod keeps a negative index in range, so -1 picks the last ground.
    val ground = iconGrounds[Math.floorMod(index, iconGrounds.size)]
    val eyes = Math.floorMod(h, 3)
    val mouth = Math.floorMod(h shr 3, 3)
    // size is in pixels; converting it to dp makes the canvas exactly that many pixels across.
    val side = with(LocalDensity.current) { size.toDp() }
    val m = Modifier.size(side)
    Canvas(if (round) m.clip(CircleShape) else m) {
        // this.size is the canvas's own size, because the parameter named size shadows it inside
        // the lambda.
        val w = this.size.width
        drawRect(ground)
        val ink = Color.White
        val eyeY = w * 0.42f
        val gap = w * 0.16f
        when (eyes) {
            // At w = 100 the eyes sit at x 34 and 66, y 42.
            0 -> for (x in listOf(w / 2 - gap, w / 2 + gap)) drawCircle(ink, w * 0.055f, Offset(x, eyeY))
            1 -> for (x in listOf(w / 2 - gap, w / 2 + gap)) drawRoundRect(ink, Offset(x - w * 0.05f, eyeY - w * 0.08f), Size(w * 0.1f, w * 0.16f), CornerRadius(w * 0.05f))
            else -> for (x in listOf(w / 2 - gap, w / 2 + gap)) drawLine(ink, Offset(x - w * 0.06f, eyeY), Offset(x + w * 0.06f, eyeY), w * 0.04f, StrokeCap.Round)
        }
        val mouthY = w * 0.62f
        when (mouth) {
            // Sweeps clockwise from 20° to 160°, measured from three o'clock, so the arc runs
            // through the bottom and reads as a smile.
            0 -> drawArc(ink, 20f, 140f, false, Offset(w * 0.34f, mouthY - w * 0.14f), Size(w * 0.32f, w * 0.22f), style = Stroke(w * 0.04f, cap = StrokeCap.Round))
            1 -> drawLine(ink, Offset(w * 0.4f, mouthY), Offset(w * 0.6f, mouthY), w * 0.04f, StrokeCap.Round)
            else -> drawCircle(ink, w * 0.05f, Offset(w / 2, mouthY))
        }
    }
}
