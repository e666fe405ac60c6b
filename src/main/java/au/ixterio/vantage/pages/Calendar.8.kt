package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun CalField(
    label: String, hint: String, text: String, secret: Boolean = false, set: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Box(
            Modifier
                .fillMaxWidth()
                .height(sdp(40f))
                .background(Look.paper, RoundedCornerShape(10.dp))
                .border(1.dp, Look.rule2, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The hint shares the box with the field and is placed first, so the field is drawn
            // over it. It shows only while the text is empty, so it vanishes on the first typed
            // character.
            if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1)
            // The field always shows the caller's text, so typing only sticks if set writes the
            // value back. Secret masks only the drawn text, and set still gets it in plain form.
            BasicTextField(
                value = text, onValueChange = set,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = Look.inter(14f, color = Look.ink),
                cursorBrush = SolidColor(Look.accent2),
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            )
        }
    }
}
