package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Card that explains the user's box data and offers to copy it.
@Composable
fun BoxDataCard(b: Business) {
    BCard(20.dp) {
        T("Your data", Look.inter(15f, W.Bold), Look.Ink)
        T(
            "Nothing is deleted. Your box keeps everything, and you can copy it any time.",
            Look.inter(14f),
            Look.Ink2,
            Modifier.padding(top = sdp(6f), bottom = sdp(12f))
        )
        // Placed after the text, whose bottom padding spaces it from the copy action.
        CopyData(b)
    }
}

// One labelled row: a fixed-width label followed by its value.
@Composable
private fun Line(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = sdp(6f))
    ) {
        // Fixed label width keeps the values of stacked rows starting at the same column, whatever
        // each label's length.
        T(
            label,
            Look.inter(13.5f),
            Look.Ink3,
            Modifier.width(sdp(160f))
        )
        // Medium weight and darker ink set the value apart from its label.
        T(
            value,
            Look.inter(13.5f, W.Medium),
            Look.Ink
        )
    }
}
