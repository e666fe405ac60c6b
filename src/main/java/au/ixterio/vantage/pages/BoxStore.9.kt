package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * Labelled single-line input. The caller owns the text: the field shows only what `text` holds, so
 * `set` must store each edit or typing has no visible effect.
 */
@Composable
private fun StoreField(label: String, icon: String, hint: String, text: String,
                       set: (String) -> Unit, secret: Boolean, submit: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Row(
            Modifier.fillMaxWidth().height(sdp(40f))
                .background(Look.paper, RoundedCornerShape(10.dp))
                .then(Modifier.background(Color.Transparent))
                .padding(horizontal = sdp(13f)),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SF(icon, 12f * s, Look.ink3)
            // Takes the row width left after the icon. The hint is drawn first, so the text field
            // sits on top of it.
            Box(Modifier.weight(1f)) {
                // Placeholder shown under the field while it is empty
                if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1)
                BasicTextField(
                    value = text, onValueChange = set, singleLine = true,
                    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                    textStyle = Look.inter(14f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    // Enter (on key release) submits the field
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent {
                        // Acts on key release only, so one press calls submit once, even if the
                        // key is held. Other keys and the Enter press return false and reach the
                        // field as usual.
                        if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) { submit(); true } else false
                    }
                )
            }
        }
    }
}
