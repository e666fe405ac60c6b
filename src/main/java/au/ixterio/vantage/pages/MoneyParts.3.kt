package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * The whole row is the press target, so tapping the label also calls flip. The caller owns the
 * state and passes it back in as on.
 */
@Composable fun MTick(title: String, on: Boolean, sub: String? = null, flip: () -> Unit) =
    Row(
        Modifier.press(flip = flip),
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
        verticalAlignment = Alignment.Top
    ) {
        // The box keeps the same size whether on or off, so the text never shifts when toggled.
        // Top alignment plus the 1-step top padding keep it level with the title when sub wraps.
        Box(
            Modifier.padding(top = sdp(1f)).size(sdp(18f))
                .background(if (on) Look.ink else MS.plate, RoundedCornerShape(sdp(6f))),
            contentAlignment = Alignment.Center
        ) {
            if (on) SF("checkmark", 8.5f * s, Look.sheet)
        }
        Column(verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
            T(title, Look.inter(13.5f), Look.ink)
            // Only null hides sub. An empty string still adds a row and its spacing.
            if (sub != null) T(sub, Look.inter(12.5f), Look.ink3)
        }
    }

@Composable fun MEmpty(title: String, body: String, cta: String, onCta: () -> Unit) = Featured {
    T(title, Look.inter(15f, Boldness.SEMI), Look.ink)
    T(body, Look.inter(13.5f), Look.ink2)
    Go(cta, filled = true, onClick = onCta)
}

@Composable fun MShimmer(h: Int) =
    Box(Modifier.fillMaxSize().height(h.dp).br(18f).background(MS.plate))

@Composable fun MOffline(onRetry: () -> Unit) = Featured {
    T("You're offline", Look.inter(15f, Boldness.SEMI), Look.ink)
    T("Payroll data can't be read without a connection. Cached figures are unavailable.", Look.inter(13.5f), Look.ink2)
    Go("Retry", filled = false, onClick = onRetry)
}

/**
 * what is placed at the start of the sentence, so pass a capitalised noun phrase.
 */
@Composable fun MPartial(what: String, flag: () -> Unit) =
    PB("$what couldn't load — the rest is shown.", "Report", onClick = flag)

@Composable fun MUnverified() = PB("We couldn't verify these figures with Ledgerline Services. Served anyway — confirm before transferring funds.")
