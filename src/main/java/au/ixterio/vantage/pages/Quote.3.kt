/*
 * Renders a pre-send checklist page from a list of JSON warning objects. A heading sits above a
 * width-capped column of rows, with blocking items (level "stop" or "bad") placed ahead of "warn"
 * items. Each row shows a small dot in its level's colour beside the item's text.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.JsonObject

@Composable
private fun WarningsPage(list: List<JsonObject>) {
    PageTop("Before you send it") {}
    Column(
        Modifier.widthIn(max = sdp(720f)).padding(top = sdp(24f)),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Blocking issues first, then warnings, each tagged with its dot colour
        val order = list.filter { str(it, "level") == "stop" || str(it, "level") == "bad" }.map { it to Look.bad }
        // Items whose level is missing or is any value other than "stop", "bad" or "warn" fall
        // into neither list, so they are never shown.
        val rest = list.filter { str(it, "level") == "warn" }.map { it to Look.warn }
        (order + rest).forEach { (w, c) ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The 6dp top padding shifts the 7dp dot down from the row top toward the first
                // line of text.
                Box(Modifier.padding(top = 6.dp).size(7.dp).background(c, CircleShape))
                // A missing "text" field still draws the row, with its dot and an empty label.
                T(str(w, "text") ?: "", Look.inter(14f), Look.ink2)
            }
        }
    }
}
