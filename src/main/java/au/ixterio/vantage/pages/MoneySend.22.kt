package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlin.math.roundToInt

// A person row with an avatar or icon, a name, an optional detail and extra
// line, and an optional pop-up menu.
@Composable
private fun WhoRow(
    initials: String?,
    name: String,
    detail: String?,
    modifier: Modifier = Modifier,
    plus: Boolean = false,
    menu: List<MItem> = emptyList(),
    extra: String? = null,
    icon: String? = null,
    face: (@Composable () -> Unit)? = null,  // Replaces the round avatar when given
    on: Boolean = false,
    enabled: Boolean = true,
    pick: () -> Unit,
) {
    val (src, hover) = rememberHover()
    // Non-null while the right-click menu is open; holds the click point in the row's own
    // coordinates.
    val at = remember { mutableStateOf<Offset?>(null) }
    val more = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    Box(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    when {
                        on -> Look.sheet
                        // The row stays highlighted while either menu is open, not only while the
                        // pointer is over it.
                        hover || at.value != null || more.value -> Look.plate.copy(alpha = 0.6f)
                        else -> Color.Transparent
                    },
                    RoundedCornerShape(sdp(14f)),
                )
                // A right-click opens a pop-out menu with the same
                // items as the `...` button's dropdown.
                .onPointerEvent(PointerEventType.Press) {
                    // Only the secondary button opens the menu, and only when there are items;
                    // primary presses go on to `press` and call `pick`.
                    if (menu.isNotEmpty() && it.buttons.isSecondaryPressed) {
                        // The Row sits at the outer Box's top-left, so this local position can be
                        // passed to MMenu without conversion.
                        at.value = it.changes.first().position
                    }
                }
                .press(enabled, src, pick)
                .padding(horizontal = sdp(10f), vertical = sdp(8f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (face != null) {
                face()
            } else {
                Box(
                    Modifier.size(sdp(36f)).background(if (plus) Look.accent else Look.plate, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // `plus` wins over `icon`, which wins over `initials`; null initials show as
                    // empty text.
                    if (plus) SF("plus", 12f * s, Look.onAccent)
                    // An icon, when given, is shown instead of the initials.
                    else if (icon != null) SF(icon, 12f * s, Look.ink2)
                    else T(initials ?: "", Look.inter(12f, W.Bold), Look.ink2, maxLines = 1)
                }
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A row with a face gets a larger, bold name.
                T(
                    name,
                    if (face != null) Look.inter(15.5f, W.Bold) else Look.inter(14.5f, W.Semibold),
                    Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (detail != null) {
                    T(detail, Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (extra != null) {
                    T(extra, Look.inter(12f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The chevron shows only when there is no menu and no face.
            if (menu.isEmpty()) {
                // Rows with a face show no arrow.
                if (face == null) SF("chevron.right", 10.5f * s, Look.ink3)
            } else {
                Box {
                    // A separate hover source, so hovering the button shades only the button.
                    val (mSrc, mHover) = rememberHover()
                    Box(
                        Modifier.size(sdp(30f))
                            .background(if (mHover || more.value) Look.rule2 else Look.plate, CircleShape)
                            .press(src = mSrc) { more.value = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        SF("ellipsis", 12f * s, Look.ink2)
                    }
                    if (more.value) {
                        // The offset is scaled with `sdp`, then turned into whole pixels, placing
                        // the menu left of and below the button.
                        MMenu(menu, with(density) { IntOffset(sdp(-196f).roundToPx(), sdp(26f).roundToPx()) }) {
                            // Dismissing clears the flag, which also drops the button's and row's
                            // open-menu shading.
                            more.value = false
                        }
                    }
                }
            }
        }

        // The pop-out menu opens at the click point.
        at.value?.let { o ->
            MMenu(menu, IntOffset(o.x.roundToInt(), o.y.roundToInt())) { at.value = null }
        }
    }
}
