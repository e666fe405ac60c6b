package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import kotlinx.coroutines.CoroutineScope

@Composable
private fun HardwareBlock(scope: CoroutineScope) {
    val st = QuoteStore
    val hw = st.quote.list("allHardware")
    val icon = symbol("hardware")
    // Tier-included items count as on without being chosen, so they are left out of the count.
    val count = hw.count { it.bool("on") == true && it.bool("ridesInTier") != true }
    SectionBlock("Hardware", icon, null, count, 4, "hardware", items = hw.map { h ->
        @Composable {
            val hid = h.str("id") ?: ""
            // Fixed tiles ignore taps, so tier and upgraded items can't be switched off.
            val fixed = h.bool("ridesInTier") == true || h.bool("includedUpgraded") == true
            // Items riding in the tier always show as on, whatever the selection holds.
            val isOn = h.bool("on") == true || h.bool("ridesInTier") == true
            // When the estimate figures are hidden the meta is blank.
            val meta = when {
                hidden -> ""
                h.bool("ridesInTier") == true -> "Costs you ${money(h.dbl("costEx") ?: 0.0)}"
                // Items with no sell price show only what they cost.
                (h.dbl("sellEx") ?: 0.0) == 0.0 -> "Costs about ${money(h.dbl("costEx") ?: 0.0)}"
                else -> facts(listOf("Costs ${money(h.dbl("costEx") ?: 0.0)}", "makes ${money(Math.round(h.dbl("profitEx") ?: 0.0).toDouble())}"))
            }
            Tile(
                on = isOn,
                name = h.str("name") ?: "",
                icon = symbol(hid),
                struck = null,
                margin = meta,
                locked = fixed,
                action = {
                    if (!fixed) {
                        // Toggles the id in the selection; prices are recomputed after every
                        // toggle.
                        if (hid in st.hardware) st.hardware.remove(hid) else st.hardware.add(hid)
                        st.reprice(scope)
                    }
                },
                price = {
                    if (h.bool("ridesInTier") == true) {
                        T("Included", Look.inter(14f, W.Black), Look.accent2)
                    } else {
                        // Upgraded included items carry a "+" stamp.
                        val stamp = if (h.bool("includedUpgraded") == true) "+" else ""
                        // With no sell price yet the label asks for one instead of showing a figure.
                        val hasSell = (h.dbl("sellEx") ?: 0.0) != 0.0
                        // The list figure is listEx plus 10%, so 200 becomes 220; a zero or
                        // missing listEx passes null. Setting null drops the price override, and
                        // every change reprices.
                        PriceTag(label = stamp + if (hasSell) money(h.dbl("sellInc") ?: 0.0) else "Set a price", edited = h.bool("edited") == true, current = h.dbl("sellInc") ?: 0.0, list = (h.dbl("listEx") ?: 0.0).takeIf { it > 0 }?.let { it * (1 + 10.0 / 100.0) }, set = remember(hid, scope) { { v -> if (v == null) st.prices.remove(hid) else st.prices[hid] = v; st.reprice(scope) } })
                    }
                },
            )
        }
    })
}
