package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.bSurface

// A full-width raised surface that stacks its content in a column.
@Composable private fun QuoteCard(radius: Float = 16f, content: @Composable ColumnScope.() -> Unit) {
    // Column keeps its default arrangement, so children stack from the top and align to the start
    // edge.
    Column(Modifier.fillMaxWidth().bSurface(radius, Look.raised), content = content)
}
