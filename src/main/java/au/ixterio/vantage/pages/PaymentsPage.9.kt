package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.sdp

@Composable
private fun Note(bold: String, rest: String, modifier: Modifier = Modifier) {
    AT(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = Look.ink2, fontWeight = FontWeight.W600)) { append(bold) }
            // The leading space keeps the bold lead from running into the rest; outside withStyle,
            // this text takes the base ink3 colour.
            append(" $rest")
        },
        style = Look.inter(12.5f), color = Look.ink3, modifier = modifier
    )
}

@Composable
private fun Head(cols: List<Triple<String, Float, Boolean>>) {
    // Uses the same 12f bleed as Scrolling, so the header spans the same width as the scrolling
    // column.
    Box(Modifier.fillMaxWidth().bleed(12f), contentAlignment = Alignment.TopStart) {
        MHead(cols)
    }
}

/**
 * Padding follows verticalScroll, so the bottom gap is part of the scrolled content and appears
 * after the last item instead of shrinking the viewport.
 */
@Composable
private fun Scrolling(content: @Composable ColumnScope.() -> Unit) {
    // Full-size column widened by the bleed, scrolling vertically, with room left at the bottom.
    Column(
        modifier = Modifier.fillMaxSize().bleed(12f).verticalScroll(rememberScrollState()).padding(bottom = sdp(30f)),
        content = content
    )
}
