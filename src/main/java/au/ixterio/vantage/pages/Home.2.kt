package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3Toggle
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Draws the Arrange page: the title, then each home column with its sections,
// their toggles and move controls.
@Composable
private fun ArrangePage(business: Business) {
    val d = HomeData(business)
    val lay = HomeLayouts.of(business.id)
    PageTop("Arrange Home", "Choose what shows on Home, and in what order.") {}
    Column(
        Modifier.widthIn(max = sdp(820f)).padding(top = sdp(28f)),
        verticalArrangement = Arrangement.spacedBy(sdp(16f)),
    ) {
        for (column in HomeColumn.entries) {
            val sections = lay.column(column, business.id)
            // Columns with no sections are skipped, so no eyebrow title is drawn over an empty
            // list.
            if (sections.isEmpty()) continue
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Eyebrow(column.title)
                sections.forEachIndexed { index, sec ->
                    val on = lay.shows(sec)
                    Row(
                        Modifier.fillMaxWidth()
                            .border(1.dp, Look.rule, RoundedCornerShape(14.dp))
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Sections that are off still get a preview, only faded to 0.45 alpha so
                        // they read as hidden.
                        Box(
                            Modifier
                                .size(293.dp, 174.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Look.sunk)
                                .padding(12.dp)
                                .alpha(if (on) 1f else 0.45f),
                        ) {
                            // the section laid out at full width, shrunk to the
                            // card at draw time
                            Box(
                                Modifier
                                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                                    .requiredWidth(640.dp)
                                    .graphicsLayer {
                                        // 640dp scaled by 0.42 is about 268.8dp, which just fits
                                        // the card's inner width of 293 minus 2×12 padding, so
                                        // 269dp.
                                        scaleX = 0.42f
                                        scaleY = 0.42f
                                        // Scaling from the top-left corner keeps the shrunk
                                        // section pinned to the card's corner. The default centre
                                        // origin would shift it into the middle.
                                        transformOrigin = TransformOrigin(0f, 0f)
                                    },
                            ) { Column { HomeSectionView(sec, d) } }
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                T(sec.title(d.quoting), Look.inter(16f, W.Semibold), Look.ink)
                                if (!on) T("Off", Look.inter(12f, W.Medium), Look.ink3)
                            }
                            T(sec.detail(d.quoting), Look.inter(13f), Look.ink2)
                            Row(
                                Modifier.padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Toggling goes through HomeLayouts keyed by business id, not
                                // through the local copy in lay.
                                B3Toggle(on) { HomeLayouts.toggle(business.id, sec) }
                                T("On Home", Look.inter(13f, W.Medium), Look.ink2)
                                Spacer(Modifier.weight(1f))
                                // Sections in the Top column get a toggle but no Up or Down
                                // controls, so their order cannot be changed here.
                                if (sec.column != HomeColumn.Top) {
                                    Box(Modifier.alpha(if (index == 0) 0.35f else 1f)) {
                                        MiniPill("Up", "arrow.up") {
                                            // Dimming the pill does not disable it, so this check
                                            // is what stops the first section from moving up.
                                            if (index > 0) HomeLayouts.move(business.id, sec, -1)
                                        }
                                    }
                                    Box(Modifier.alpha(if (index == sections.lastIndex) 0.35f else 1f)) {
                                        MiniPill("Down", "chevron.down") {
                                            // Likewise, the last section is never moved down. The
                                            // pill stays tappable, only faded.
                                            if (index < sections.lastIndex) HomeLayouts.move(business.id, sec, 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The reset control appears only when the layout differs from the usual one. It replaces
        // the business's layout with a fresh Layout().
        if (!lay.isUsual) {
            MiniPill("Back to the usual Home", "arrow.clockwise") {
                HomeLayouts.set(business.id, HomeLayouts.Layout())
            }
        }
    }
}
