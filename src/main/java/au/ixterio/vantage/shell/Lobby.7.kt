package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

@Composable
private fun AddBusinessPage(back: () -> Unit) {
    Box(Modifier.fillMaxSize().background(Look.paper), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxWidth, so the column fills the window only up to sdp(820f);
        // on wider windows the Box's TopCenter alignment centres it.
        Column(
            Modifier
                .widthIn(max = sdp(820f))
                .fillMaxWidth()
                .padding(start = sdp(44f), top = 32.dp + sdp(30f), end = sdp(44f)),
        ) {
            // The padding follows press, so the bottom gap lies inside the tappable area. Both
            // this row and the Done button call back.
            Row(
                Modifier.press { back() }.padding(bottom = sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The chevron uses the same 13.5 size as the "Lobby" label so the two line up.
                SF("chevron.left", 13.5f * s, Look.ink3)
                T("Lobby", Look.inter(13.5f, W.Medium), Look.ink3)
            }
            PageTop("Add a business") { PageButton("Done", "checkmark", true, back) }
            T(
                "Adding a business is done in Vantage on your Mac for now. Once added, it shows here by itself.",
                Look.inter(14.5f),
                Look.ink2,
                Modifier.padding(top = sdp(24f)),
            )
        }
    }
}
