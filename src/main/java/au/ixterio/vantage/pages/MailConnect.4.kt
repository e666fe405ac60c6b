package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/** Label over a rounded one-line input with an icon, placeholder and optional password mask. */
@Composable
private fun MailField(
    label: String,
    hint: String,
    icon: String,
    text: String,
    set: (String) -> Unit,
    secret: Boolean,
    submit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Row(
            Modifier
                .fillMaxWidth()
                .height(sdp(40f))
                .background(Look.paper, RoundedCornerShape(10.dp))

                .padding(horizontal = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed width keeps every field's text starting at the same offset, whatever the
            // icon's own width.
            Box(Modifier.width(sdp(16f)), contentAlignment = Alignment.Center) {
                SF(icon, 12.5f * s, Look.ink3)
            }
            // The weight gives the field all the row width left after the icon box and gap, so
            // long text scrolls inside it rather than pushing the row wider.
            Box(Modifier.weight(1f)) {
                // Drawn only while the value is empty and placed before the field in the same box,
                // so the field's cursor draws over it and the hint disappears with the first
                // character.
                if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1)
                // The password mask only changes what is drawn; set and submit still see the plain
                // text.
                BasicTextField(
                    value = text,
                    onValueChange = set,
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                        // Enter submits on key-up; the event is consumed so the field never sees it.
                        if (e.key == Key.Enter && e.type == KeyEventType.KeyUp) { submit(); true } else false
                    },
                    singleLine = true,
                    textStyle = Look.inter(14f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                )
            }
        }
    }
}
