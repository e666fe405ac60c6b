package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/* Multiline, vertically scrolling text box on a rounded background. */
@Composable
fun MEditor(text: String, onChange: (String) -> Unit,
            onSheet: Boolean = true, height: Float = 112f) {
    // The fixed height caps the editor, so longer text scrolls inside it instead of growing the
    // layout. The background switches to Look.sheet when the box sits on a sheet.
    Box(Modifier.fillMaxWidth().height(height.sdp())
        .background(if (onSheet) Look.sheet else MS.field, RoundedCornerShape(10f.sdp()))
        .padding(horizontal = 12f.sdp(), vertical = 10f.sdp())) {
        // The line height is 1.45 times the 13.5 font size (19.575), multiplied by s.
        BasicTextField(text, onChange,
            Modifier.fillMaxSize()
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            textStyle = Look.inter(13.5f).copy(color = Look.ink, lineHeight = (19.575f * s).sp),
            cursorBrush = SolidColor(Look.ink))
    }
}
