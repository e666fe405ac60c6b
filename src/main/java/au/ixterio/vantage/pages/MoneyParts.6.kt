package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
fun Mini(label: String, value: String, positive: Boolean = false, modifier: Modifier = Modifier) {
    // Fill and border share one corner radius so the outline follows the background edge.
    Column(modifier.background(Look.card, RoundedCornerShape(sdp(10f))).border(1.px, Look.line, RoundedCornerShape(sdp(10f))).padding(sdp(11f))) {
        SmallCaps(label, color = Look.ink3)
        Spacer(Modifier.height(sdp(4f)))
        // Only positive values take the gain color; zero and negative values render in the normal
        // ink color.
        T(value, Look.inter(15f, W.Bold), color = if (positive) Look.gain else Look.ink)
    }
}

@Composable
fun MField(
    placeholder: String, text: String, onChange: (String) -> Unit,
    modifier: Modifier = Modifier, onSheet: Boolean = false, big: Boolean = false, prefix: String? = null,
    code: Boolean = false, digits: Boolean = false, secret: Boolean = false
) {
    // Big fields ignore code, so a big code field still renders in the big style.
    val style = if (big) Look.inter(20f, W.Black) else Look.inter(
        13.5f, if (code) W.Bold else W.Regular, if (code) 0.8f else 0f
    )
    Row(
        modifier.height(sdp(if (big) 48f else 40f))
            .background(if (onSheet) Look.sheet else MS.field, RoundedCornerShape(sdp(10f)))
            .padding(horizontal = sdp(if (prefix != null) 14f else 13f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(4f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The prefix always uses the big style, even in a small field.
        if (prefix != null) T(prefix, Look.inter(20f, W.Black), color = Look.ink3)
        // Weight 1 gives the field all the width left after the prefix and the spacing.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits under the text field in the same Box and uses the same style,
            // so it lines up with typed text and disappears once any character is entered.
            if (text.isEmpty()) T(placeholder, style, color = Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicTextField(
                value = text,
                onValueChange = {
                    // numeric fields keep only digits and the decimal point
                    onChange(if (digits) {it.filter { it.isDigit() || it == '.' }} else {it})
                },
                singleLine = true,
                textStyle = style.copy(color = Look.ink),
                cursorBrush = SolidColor(Look.ink),
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
