/*
 * Shows a green-tinted card confirming a working sign-in, with the date it lapses and at most one
 * note about the agents. The caller passes the lapse time as UNIX milliseconds in a Double. It is
 * cut to a whole millisecond count and read in the device's time zone. The restart failure
 * outranks the later return, so only one of the two notes can show.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The English locale keeps month names in English whatever the device language, so they match the
 * English text around them.
 */
private val untilFormat = DateTimeFormatter.ofPattern(
    "d MMMM yyyy",
    Locale.ENGLISH,
)

/** We have a working sign-in. Say so, and show when it lapses. */
@Composable
internal fun SignedIn(
    /** When the sign-in lapses, in UNIX milliseconds. */
    until: Double,
    /** The agents come back later, once the replies already running have finished. */
    later: Boolean,
    /** The agents' service didn't restart by itself. */
    restartFailed: Boolean,
) {
    // Day, month name and year, in the device's time zone.
    val date = Instant.ofEpochMilli(until.toLong())
        .atZone(ZoneId.systemDefault())
        .toLocalDate()
        .format(untilFormat)

    // Icon and text sit side by side, top-aligned so the seal stays level with the heading when
    // the text wraps.
    Row(
        modifier = Modifier
            .background(Look.good.copy(alpha = .12f), RoundedCornerShape(sdp(16f)))
            .padding(sdp(18f)),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
    ) {
        SF("checkmark.seal.fill", size = 30f * s, tint = Look.good)
        // A weight with fill = false lets the text take the row's remaining width without
        // stretching past its content, so long lines wrap beside the icon.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(sdp(4f)),
        ) {
            T("The agents can reply again", font = Look.inter(16f, W.Bold), color = Look.ink)
            T(
                "Signed in until $date. You'll get a reminder here two weeks before.",
                font = Look.inter(13f),
                color = Look.ink2,
            )
            // This flag is checked first, so when both flags are true only the warning shows. When
            // neither is set, no note is added.
            if (restartFailed) {
                T(
                    "The agents' service didn't restart by itself. It picks up the " +
                        "sign-in the next time it restarts.",
                    font = Look.inter(12.5f),
                    color = Look.warn,
                    modifier = Modifier.padding(top = sdp(4f)),
                )
            } else if (later) {
                // This note has the same size and top padding as the warning, in the muted ink3
                // colour instead of warn.
                T(
                    "They come back in a few minutes, once the replies already running have finished.",
                    font = Look.inter(12.5f),
                    color = Look.ink3,
                    modifier = Modifier.padding(top = sdp(4f)),
                )
            }
        }
    }
}
