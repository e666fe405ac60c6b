package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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

// Labelled single-line input row with an icon and a placeholder hint; Enter calls submit.
@Composable
private fun Field(label: String, hint: String, icon: String, text: String, set: (String) -> Unit, secret: Boolean, submit: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Row(Modifier.fillMaxWidth().height(sdp(42f)).background(Look.sheet, RoundedCornerShape(11.dp)).border(1.dp, Look.rule2, RoundedCornerShape(11.dp)).padding(horizontal = sdp(13f)),
            horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fixed icon width keeps every field's text starting at the same x.
            Box(Modifier.width(sdp(16f)), contentAlignment = Alignment.Center) {
                SF(icon, 12.5f * s, Look.ink3)
            }
            // The field takes whatever width remains after the icon and spacing.
            Box(Modifier.weight(1f)) {
                // The hint is drawn first in the same Box, so the text field sits on top of it. It
                // shows only while the text is empty.
                if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1, softWrap = false)
                // Enter is caught in the preview pass on key-down only and returns true, so it is
                // consumed before the field sees it and one press calls submit once. When secret
                // is set, only the display is masked; set still receives the plain text.
                BasicTextField(
                    value = text, onValueChange = set, singleLine = true, textStyle = Look.inter(14f, color = Look.ink),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(Look.accent2),
                    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { submit(); true } else false })
            }
        }
    }
}
