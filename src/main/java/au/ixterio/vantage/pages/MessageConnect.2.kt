package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Reads the "manifest" entry: a non-blank string is used as is, an object is
// pretty-printed, anything else falls back to SLACK_MANIFEST.
private fun slackManifest(json: JsonObject): String =
    when (val m = json["manifest"]) {
        is JsonPrimitive -> m.contentOrNull?.takeIf { it.isNotBlank() } ?: SLACK_MANIFEST
        is JsonObject -> Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), m)
        else -> SLACK_MANIFEST
    }

// Numbered list of setup steps inside a card, separated by hairlines.
@Composable
private fun Steps(steps: List<String>) {
    BCard(0f) {
        // Hairlines are drawn only between steps, so none appears above the first step. An empty
        // list leaves the card with no rows.
        steps.forEachIndexed { i, step ->
            if (i > 0) {
                // The 50 start inset equals the row's 16 padding, plus the 22 badge, plus 12
                // spacing, so each hairline starts under the step text rather than under the
                // number badge.
                BHairline(Modifier.padding(start = sdp(50f)))
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(16f), vertical = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .size(sdp(22f))
                        .background(Look.rule, RoundedCornerShape(7.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Steps are shown counting from 1.
                    T("${i + 1}", Look.inter(12f, W.Bold, tabular = true), Look.ink2)
                }
                // The weight gives the text whatever width the badge leaves, so a long step wraps
                // instead of pushing the badge out of the row.
                T(
                    step,
                    Look.inter(13.5f),
                    Look.ink,
                    Modifier
                        .weight(1f)
                        .padding(top = sdp(2f)),
                )
            }
        }
    }
}
