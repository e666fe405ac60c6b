package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import java.time.ZonedDateTime

/**
 * Fills the whole bounding box, so it is a circle only when width equals height.
 */
private val Oval = GenericShape { size, _ -> addOval(Rect(0f, 0f, size.width, size.height)) }

private fun open(back: String, onClose: () -> Unit, content: @Composable () -> Unit) = PageStack.push(back) {
    // Calls onClose when this page leaves composition, so every route reports its closing the same
    // way.
    DisposableEffect(Unit) { onDispose { onClose() } }; content()
}

/** Opens one of this module's routes over the stack. */
private fun go(b: Business, r: TRoute, back: String, at: ZonedDateTime, onClose: () -> Unit) {
    // Follow-on routes reuse the same back label, time and onClose, so every page pushed this way
    // calls onClose again when it is disposed.
    val again: (TRoute) -> Unit = { go(b, it, back, at, onClose) }
    open(back, onClose) {
        when (r) {
            is TRoute.TablePage -> TablePage(b, r.id, at, again)
            is TRoute.BookingPage -> BookingPage(b, r.id)
            TRoute.Day -> DayTimelinePage(b, at)
            TRoute.List -> BookingsListPage(b)
            is TRoute.New -> NewBookingPage(b, r.table, at)
            is TRoute.WalkIn -> WalkInPage(b, r.table)
            TRoute.Setup -> TablesSetupPage(b)
        }
    }
}

@Composable private fun Label(t: String) =
    T(t, Look.inter(14.5f, W.Medium), Look.ink3)

@Composable private fun SectionTitle(t: String, modifier: Modifier = Modifier) =
    T(t, Look.inter(17f, W.Bold, -0.2f), Look.ink, modifier)

@Composable
private fun TSegment(title: String, on: Boolean, onClick: () -> Unit) = Box(
    Modifier.press(onClick = onClick).height(sdp(44f))
        .background(if (on) Look.accent else Look.rule, RoundedCornerShape(10.dp))
        .padding(horizontal = sdp(18f)),
    Alignment.Center) {
    // One line without wrapping keeps each segment at its fixed 44 sdp height.
    T(
        title, Look.inter(16f, if (on) W.Semibold else W.Medium),
        if (on) Look.onAccent else Look.ink, maxLines = 1, softWrap = false,
    )
}
