/*
 * Holds composable lambdas, each built once as an object field so screens can reuse the same UI
 * pieces. One shows a backup label in the warning colour. The other lays out a fixed three-step
 * setup guide inside a Column's scope, with each step shown as a numbered circle beside a title
 * and a detail line.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * The fields are plain vals, so each lambda is created once when the object first loads and is
 * then shared by every caller.
 */
object ComposableSingletons {

    internal val backupLabel: @Composable () -> Unit = {
        DotWord("Backup", Look.warn)
    }

    // Numbered setup steps, each followed by a hairline divider.
    internal val setupSteps: @Composable ColumnScope.() -> Unit = {
        listOf(
            "Twilio: an Australian local number" to "At twilio.com, upgrade the account, then Phone Numbers › Buy a number › Australia › Local. It asks for the business name and a street address.",
            "ElevenLabs: the Starter plan" to "At elevenlabs.io, choose Starter. Then Developers › API keys › Create key.",
            "Paste them below" to "The box checks both and sets up the rest.",
        ).forEachIndexed { i, (title, detail) ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = sdp(11f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            ) {
                // A fixed-size circle filled with the rule colour, with the step number centred
                // inside it.
                Box(
                    Modifier.size(sdp(24f)).background(Look.rule, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // forEachIndexed counts from zero, so adding one shows the three steps as 1, 2
                    // and 3.
                    T((i + 1).toString(), Look.inter(12.5f, W.Bold), Look.ink2)
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(title, Look.inter(14.5f, W.Medium), Look.ink)
                    T(detail, Look.inter(12.5f), Look.ink3)
                }
            }
            // The divider follows every step, including the last one.
            BHairline()
        }
    }
}
