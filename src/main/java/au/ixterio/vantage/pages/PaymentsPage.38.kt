package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * Black rounded badge with the name's initial, followed by the full name.
 */
@Composable
private fun BizMark(biz: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(9f)), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(sdp(24f)).background(Color.Black, RoundedCornerShape(sdp(7f))), contentAlignment = Alignment.Center) {
            // take(1) returns an empty string for an empty name, so the badge stays blank instead
            // of throwing.
            T(biz.take(1).uppercase(), Look.inter(10f, W.Bold), Color.White)
        }
        T(biz, Look.inter(13.5f, W.Semibold), Look.ink)
    }
}
