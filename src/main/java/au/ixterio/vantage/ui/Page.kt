/*
 * Lays out the frame every screen shares: the rounded sheet behind panels and pushed pages, and
 * the headline pieces placed at the top of each. Panel headlines stack a capitalised eyebrow over
 * a large title. Pushed pages use a smaller title with an optional line under it. Both keep the
 * caller's buttons at the row's end. Sizes follow the text scale through sdp, while the sheet's
 * insets, corner radius and rule thickness stay in fixed Dp.
 */
package au.ixterio.vantage.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Belvedere
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W

// The page frame: the sheet every panel sits on, the two page headlines, the lead sentence, the
// section eyebrow and the hairline between parts.

/** The sheet a panel or a pushed page sits on: rounded, raised on a soft shadow, clipped. */
@Composable
fun BSheetFrame(content: @Composable BoxScope.() -> Unit) {
    // The modifiers apply in order: the outer padding leaves a margin for the shadow, the shadow
    // is drawn before the clip so it is not cut away, and the clip comes before the background so
    // the fill takes the rounded corners.
    Box(
        Modifier.fillMaxSize()
            .padding(top = 6.dp, end = 8.dp, bottom = 8.dp)
            .softShadow(0.06f, 10f, 2f, Belvedere.SHEET_RADIUS.dp)
            .clip(RoundedCornerShape(Belvedere.SHEET_RADIUS.dp))
            .background(Look.sheet),
        content = content,
    )
}

/** A 1dp rule in the rule colour across the full width. */
@Composable
fun BHairline(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(Look.rule))
}

/** A small all-caps label over a group: the business name over a panel title, a field's name. */
@Composable
fun Eyebrow(text: String, color: Color = Look.ink3, modifier: Modifier = Modifier) {
    // The text is upper-cased here and given positive tracking, so callers pass it in ordinary
    // case.
    T(text.uppercase(), Look.inter(11.5f, W.Semibold, 0.6f), color, modifier, maxLines = 1)
}

/**
 * A panel's headline: the [eyebrow] (the business) over the [title] (the panel), with the
 * panel's [actions] at the end, level with the title.
 */
@Composable
fun PageHeader(eyebrow: String, title: String, actions: @Composable RowScope.() -> Unit = {}) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        Eyebrow(eyebrow)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes the row's leftover width and stays on one line, so the actions keep
            // their natural size and a long title is cut short instead of pushing them off.
            T(title, Look.inter(34f, W.Black, -0.85f), Look.ink, Modifier.weight(1f), maxLines = 1)
            actions()
        }
    }
}

/**
 * A pushed page's headline: the [title] and an optional line [about] it, with the page's own
 * buttons ([trailing]) at the end.
 */
@Composable
fun PageTop(title: String, about: String? = null, trailing: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = sdp(22f)),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
            T(title, Look.inter(26f, W.Bold, -0.6f), Look.ink)
            if (about != null) T(about, Look.inter(13.5f), Look.ink3)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = trailing,
        )
    }
}

/** A panel's lead sentence: [size] units, held to [width] units wide. */
@Composable
fun PageSentence(text: String, size: Float = 22f, width: Float = 720f, modifier: Modifier = Modifier) {
    // The maximum width follows the text scale: 720 units at s = 1.08 allows at most 777.6dp.
    T(
        text,
        Look.inter(size, W.Bold, -0.025f * size),
        Look.ink,
        modifier.widthIn(max = sdp(width)),
    )
}
