/*
 * Edits one table within the settings: each field change copies that table, swaps it into a copied
 * list at index i and passes the new settings to set, while Done only calls done.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp


@Composable
private fun TableEditor(d: Tables.Settings, i: Int, set: (Tables.Settings) -> Unit, done: () -> Unit) {
    // i must be a valid index into d.tables, or this throws.
    val t = d.tables[i]
    BCard(20f) {
        // Writes an edited copy of this table back into the settings.
        fun put(table: Tables.Table) = set(d.copy(tables = d.tables.toMutableList().also { it[i] = table }))
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(sdp(14f))) {
            // A number of zero or less shows as blank, leaving the hint visible.
            TField("Number", if (t.number > 0) t.number.toString() else "", "16", 76f) {
                // Non-integer text such as "" or "1a" stores 0, which then shows as blank again.
                put(t.copy(number = it.toIntOrNull() ?: 0))
            }
            TField("Label (optional)", t.label, "e.g. Chef's table", 180f) {
                put(t.copy(label = it))
            }
            TField("Size", t.capacity.toString(), "2", 64f) {
                // Unlike Number, non-integer text keeps the old capacity, so clearing a 4 leaves
                // 4.
                put(t.copy(capacity = it.toIntOrNull() ?: t.capacity))
            }
            TField("Area", t.area, "e.g. Main Dining", 220f) {
                put(t.copy(area = it))
            }
            // Fills the leftover width so Done sits at the row's end.
            Spacer(Modifier.weight(1f))
            PillButton("Done", "checkmark") { done() }
        }
    }
}
