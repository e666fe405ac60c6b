package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * width is given in units before sdp scaling.
 */
@Composable
private fun TField(label: String, text: String, prompt: String = "", width: Float = 320f, set: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label)
        // Padding comes after the border, so text sits 14dp inside the outline; both sizes go
        // through sdp to scale.
        Box(Modifier.width(width.sdp()).height(46f.sdp()).background(Look.paper, RoundedCornerShape(10.dp))
            .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
            // Placeholder shown under the field while it is empty
            if (text.isEmpty()) T(prompt, Look.inter(17f), Look.ink3, maxLines = 1)
            // Draws on top of the prompt, and shows only the text passed in, so typing appears
            // only once set feeds the new value back.
            BasicTextField(value = text, onValueChange = set, singleLine = true, textStyle = Look.inter(17f, color = Look.ink), cursorBrush = SolidColor(Look.accent2), modifier = Modifier.fillMaxWidth())
        }
    }
}
