/*
 * Defines the state held by a quote-builder page and two helpers for its price rows. The Line
 * composable draws a row with a label and a price, and tierPriceLabel chooses the price text for a
 * tier key.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T

/**
 * The Id, recPlan and recDev fields are nullable and may be absent, while the other fields are
 * always set.
 */
private data class BuilderUi(
    val ebId: Id<Eb>?,
    val product: String,
    val spec: String,
    val term: String,
    val addMobile: Boolean,
    val addOn: Boolean,
    val addInternet: Boolean,
    val collapsed: Boolean,
    val recPlan: String?,
    val recDev: String?,
)

private data class SizeUi(val fuel: Int, val data: Int, val voice: Int)

private data class TierUi(val id: String, val label: String, val desc: String, val discount: String)

@Composable
private fun Line(left: String, right: String, note: String? = null, struck: String? = null) {
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            T(left, Look.inter(14.5f), Look.ink, Modifier.weight(1f))
            if (struck != null) T(struck, Look.inter(12.5f).copy(textDecoration = TextDecoration.LineThrough), Look.ink3)
            T(right, Look.inter(14.5f, W.Semibold, tnum = true), Look.ink)
        }
        if (note != null) T(note, Look.inter(12.5f, W.Medium), Look.accent2)
    }
}

private fun tierPriceLabel(vb: au.ixterio.vantage.data.VbRow, tierKey: String): String {
    // Any key other than "intro", "edu" or "prm" falls back to standardCents. "prm" is scaled by
    // 119/10, while the other keys are divided by 100.
    return when (tierKey) {
        "intro" -> f.format(vb.introCents / 100)
        "edu" -> f.format(vb.eduCents / 100)
        "prm" -> f.format(vb.prm * 119 / 10)
        else -> f.format(vb.standardCents / 100)
    }
}
