package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// ═════════════════════════════════════════════════════════════════════════
// Login
// ═════════════════════════════════════════════════════════════════════════

/** Field label + recessed input. Enter on the field runs [enter]. */
@Composable private fun LoginField(
    label: String, value: String, change: (String) -> Unit, hint: String,
    focus: FocusRequester,
    hide: VisualTransformation = VisualTransformation.None,
    mono: Boolean = false,
    enter: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        T(label.uppercase(), style = Look.inter(10.5f, W.Bold, sp = 1.5f), color = Look.ink3)
        val style = if (mono) TextStyle(color = Look.ink, fontSize = (17f * s).sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace)
                    else Look.inter(15f, W.Medium, color = Look.ink)
        Box(
            Modifier.fillMaxWidth().height(sdp(44f)).background(Look.paper, RoundedCornerShape(11.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(11.dp)).padding(horizontal = sdp(14f)),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint sits under the text field in the same Box, drawn first so typed text covers
            // it. It shows only while the value is empty and a hint was given.
            if (value.isEmpty() && hint.isNotEmpty())
                T(hint, style = style.copy(color = Look.ink3), color = Look.ink3)
            BasicTextField(
                value, change, textStyle = style, singleLine = true,
                visualTransformation = hide,
                cursorBrush = androidx.compose.ui.graphics.SolidColor(Look.ink),
                modifier = Modifier.fillMaxWidth().focusRequester(focus)
                    .onPreviewKeyEvent {
                        // Only KeyDown runs enter, so one press fires it once. Returning true
                        // consumes that Enter before the text field sees it, while KeyUp and every
                        // other key pass through.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) { enter(); true } else false
                    },
            )
        }
    }
}

/**
 * Each value is 0xAARRGGBB with alpha FF, so all four stops are opaque.
 */
private val Meridian  = Color(0xFFFFF6E4)   // top of the sunset ramp
private val Ochre     = Color(0xFFFFC170)
private val Ember     = Color(0xFFE85AA0)
private val Dusk      = Color(0xFF8A62C8)

/**
 * The receiver is the fraction, not an endpoint: 0.25f.lerp(0f, 8f) = 0 + 8 × 0.25 = 2.
 */
private fun Float.lerp(a: Float, b: Float) = a + (b - a) * this
/**
 * Alpha is not passed, so the result always takes Color's default alpha of 1 and is opaque.
 */
private fun Color.mix(o: Color, k: Float) = Color(
    red   = red.lerp(o.red, k),
    green = green.lerp(o.green, k),
    blue  = blue.lerp(o.blue, k),
)
