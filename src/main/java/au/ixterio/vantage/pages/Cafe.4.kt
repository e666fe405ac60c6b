package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BMonogram
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/**
 * A single order row: a monogram, the caller and items, then the total and status.
 * The first row also offers a shortcut to the kitchen.
 */
@Composable @Suppress("FunctionNaming")
private fun CafeOrderRow(row: CafeHome.Row, first: Boolean) {
	val (word, colour) = CafeHome.word(row.status)
	Row(
		Modifier.fillMaxWidth().heightIn(min = 56f.sdp()),
		horizontalArrangement = Arrangement.spacedBy(12f.sdp()),
		verticalAlignment = Alignment.CenterVertically
	) {
		// A null name shows "?" in the monogram and "A caller" in the title.
		BMonogram(row.name ?: "?")
		// Weight 1 gives this column only the space left over, so long names and items get
		// ellipsised while the total and status keep their full width.
		Column(
			Modifier.weight(1f),
			verticalArrangement = Arrangement.spacedBy(2f.sdp())
		) {
			T("${row.name ?: "A caller"} · ${row.id}", Look.inter(14.5f, W.Medium),
				Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
			T(row.items, Look.inter(12.5f), Look.ink3,
				maxLines = 1, overflow = TextOverflow.Ellipsis)
		}
		Column(
			verticalArrangement = Arrangement.spacedBy(2f.sdp()),
			horizontalAlignment = Alignment.End
		) {
			// The "tnum" feature gives digits equal widths, so totals line up from row to row.
			// Without soft wrap, the amount and status stay on one line.
			T(CafeHome.money(row.total),
				Look.inter(14f, W.Semibold).copy(fontFeatureSettings = "tnum"), Look.ink,
				maxLines = 1, softWrap = false)
			T(word, Look.inter(12.5f), colour, maxLines = 1, softWrap = false)
		}
		// Only the first row shows the kitchen shortcut.
		if (first) Box(Modifier.padding(start = 6f.sdp())) {
			BQuiet("Kitchen") { Nav.go(PanelSection.Kitchen) }
		}
	}
}
