package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** A round sunk badge with a photo icon in the middle. */
val photosMedia: @Composable () -> Unit = {
    Box(Modifier.size(sdp(36f)).background(Look.sunk, CircleShape), contentAlignment = Alignment.Center) {
        // The icon size is 14 times s, while the 36 badge size goes through sdp. Center alignment
        // keeps the icon in the middle whatever either size becomes.
        SF("photo.on.rectangle", 14f * s, Look.ink2)
    }
}

/** Top-bar Done button that goes back a page. */
val formDone: @Composable RowScope.() -> Unit = {
    PageButton("Done", "checkmark", filled = true, onClick = { PageStack.back() })
}

/** Top-bar Done button that goes back a page. */
val otherFormDone: @Composable RowScope.() -> Unit = {
    PageButton("Done", "checkmark", filled = true, onClick = { PageStack.back() })
}
