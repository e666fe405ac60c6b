package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.sdp

// Labelled field box; the border shows a failure on this field, else focus.
// The failure message is shown below the box when it belongs to this field.
@Composable
private fun BoxField(
    label: String,
    which: BoxSignIn.Field,
    focus: BoxSignIn.Field?,
    failure: BoxSignIn.Failure?,
    content: @Composable () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6.0f))) {
        Eyebrow(label)
        // A null failure makes the left side null, which never equals the non-null field, so no
        // failure means not breached.
        val breached = failure?.field == which
        // Order matters: a failure on this field keeps the warning edge even while the field has
        // focus.
        val edge = when {
            breached -> Look.bad
            focus == which -> Look.ink2
            else -> Look.rule2
        }
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(46.0f))
                .background(Look.paper, RoundedCornerShape(12.dp))
                .border(1.dp, edge, RoundedCornerShape(12.dp))
                .padding(horizontal = sdp(14.0f)),
            contentAlignment = Alignment.CenterStart
        ) {
            content()
        }
        // A failure tied to another field shows no message under this box.
        failure?.takeIf { it.field == which }?.let { hit ->
            Problem(hit.message)
        }
    }
}
