/*
 * Draws the navigation rail inside a business and decides how wide it is. The rail reads shared
 * state on each composition: Nav's section and window width, Rails.moneyOpen, SearchPanel.open and
 * AppSettings.sidebar. Taps write back through Nav.go, the toggles and AppSettings, so every
 * change goes through shared state and the rail redraws from it. Every row goes through RailItem,
 * which always draws the icon and draws the name only when the rail is wide.
 */
package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.House
import au.ixterio.vantage.pages.SearchPanel
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/** Below this window width (dp) an "auto" rail folds to its icons. */
private const val WIDE_FROM = 1100f

/**
 * Whether the rail shows its names: "wide" and "folded" say so outright; "auto" (and anything
 * else) follows the window's width.
 */
val railWide: Boolean
    get() = when (AppSettings.sidebar) {
        "wide" -> true
        "folded" -> false
        else -> Nav.windowWidth >= WIDE_FROM
    }

/** A business's small mark, as the rail and the business list show it. */
@Composable
fun RailMark(b: Business) {
    BBusinessMark(b, 30f)
}

/**
 * The rail inside a business: its mark and name, the sections it carries (Money's children
 * folding under Money), then search, settings and the fold switch at the foot.
 */
@Composable
fun BRail(b: Business) {
    // Read once per composition so the width, the rows and the foot switch all agree. For example,
    // "auto" at a 1000 dp window gives the 64 dp icon rail.
    val wide = railWide
    Column(
        Modifier.width(if (wide) 210.dp else 64.dp).fillMaxHeight().background(Look.sheet)
            .padding(start = 10.dp, end = 10.dp, top = 32.dp + sdp(8f), bottom = sdp(12f)),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The business: connected to the house, it leads back to the lobby; otherwise to the
        // list of businesses to pick between.
        Row(
            Modifier.fillMaxWidth().press { if (House.on) Nav.lobby() else Nav.chooseBusiness?.invoke() }
                .padding(horizontal = 7.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RailMark(b)
            // When folded, only the mark shows, and tapping it still leads to the same place.
            if (wide) {
                Column(Modifier.weight(1f)) {
                    T(b.name, Look.inter(14f, W.Bold), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    T(if (House.on) "All businesses" else "Switch business", Look.inter(11.5f), Look.ink3, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(sdp(10f)))
        // Takes the leftover height and scrolls on its own, so the search, settings and fold rows
        // stay pinned at the foot.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (sec in b.sections) {
                // A Money child is indented only on a wide rail. Children always show when Money
                // itself is not among the sections, since then there is nothing to fold them
                // under.
                val child = b.isMoneyChild(sec)
                // Payments and Cards hide while Money is folded, unless one of them is open.
                if (child && PanelSection.Money in b.sections && !Rails.moneyOpen && Nav.section != sec) continue
                // Being lit is judged by Nav.section alone, so only one section row lights at a
                // time.
                RailItem(sec.railIcon, sec.railName(b), Nav.section == sec, wide, indent = child && wide) { Nav.go(sec) }
                // The fold toggle shows only on a wide rail and only when some Money child exists;
                // on a folded rail the children follow moneyOpen as it was last set.
                if (sec == PanelSection.Money && wide && b.sections.any { b.isMoneyChild(it) }) {
                    // The fold of Money's children sits under the Money row.
                    Row(
                        Modifier.padding(start = 38.dp).press { Rails.moneyOpen = !Rails.moneyOpen }.padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SF(if (Rails.moneyOpen) "chevron.up" else "chevron.down", 9f, Look.ink3)
                        T(if (Rails.moneyOpen) "Hide payments and cards" else "Payments and cards", Look.inter(11f, W.Medium), Look.ink3)
                    }
                }
            }
        }
        // Search appears only where SearchPanel allows it for this business, and its row is lit by
        // the panel being open rather than by a section.
        if (SearchPanel.on(b)) {
            RailItem("magnifyingglass", "Search", SearchPanel.open, wide) { SearchPanel.open = !SearchPanel.open }
        }
        // Settings sits at the foot, outside the scrolling list, whatever sections the business
        // has.
        RailItem(PanelSection.Settings.railIcon, PanelSection.Settings.railName(b), Nav.section == PanelSection.Settings, wide) {
            Nav.go(PanelSection.Settings)
        }
        // The same switch as Ctrl+Shift+S: it is saved, so it holds on the next start.
        RailItem("sidebar.left", if (wide) "Fold the rail" else "Widen the rail", false, wide) {
            // The switch always writes a fixed choice, so after one tap an "auto" rail no longer
            // follows the window.
            AppSettings.sidebar = if (wide) "folded" else "wide"
            AppSettings.save()
        }
    }
}

/** One row of the rail: an icon, and its name when the rail is wide. */
@Composable
private fun RailItem(icon: String, name: String, on: Boolean, wide: Boolean, indent: Boolean = false, action: () -> Unit) {
    // A lit row gets the rule colour behind it, and an indented row starts at 24 dp instead of 10.
    Row(
        Modifier.fillMaxWidth().height(sdp(34f))
            .background(if (on) Look.rule else Look.sheet, RoundedCornerShape(9.dp))
            .press(action = action)
            .padding(start = if (indent) 24.dp else 10.dp, end = 8.dp),
        horizontalArrangement = if (wide) Arrangement.spacedBy(10.dp) else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On a folded rail the row centres this lone icon.
        Box(contentAlignment = Alignment.Center) { SF(icon, 13f * s, if (on) Look.ink else Look.ink2) }
        if (wide) {
            T(name, Look.inter(13.5f, if (on) W.Semibold else W.Medium), if (on) Look.ink else Look.ink2,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
