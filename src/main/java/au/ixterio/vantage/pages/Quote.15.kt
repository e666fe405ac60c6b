package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import kotlinx.coroutines.CoroutineScope

// Builds the care block, which lists the care items as tiles with their prices
// and feeds them to the section block.
@Composable
private fun CareBlock(scope: CoroutineScope) {
    val st = QuoteStore
    // The section minimum is the item count clamped to 3..6, so 2 items give 3 and 9 give 6.
    val care = list(st.quote, "allCare")
    SectionBlock(
        "Monthly care", symbol("care"), null,
        count = care.count { bool(it, "on") == true },
        minimum = care.size.coerceIn(3, 6),
        cardId = "care",
        items = care.map { c ->
            val cid = str(c, "id") ?: ""
            // Free items show "Included" and never get a struck price.
            val free = bool(c, "freeWithTier") == true
            Tile(bool(c, "on") == true, str(c, "name") ?: "",
                symbol(cid),
                margin = if (hidden) "" else if (free)
                    facts(listOf("Costs ${money(dbl(c, "costEx") ?: 0.0)}/mo", "given away")) else
                    facts(listOf("Costs ${money(dbl(c, "costEx") ?: 0.0)}",
                        "makes ${money(dbl(c, "profitEx") ?: 0.0)}/mo")),
                struck = if (bool(c, "edited") == true && !free)
                    money((dbl(c, "listEx") ?: 0.0) * 1.1) else null,
                locked = bool(c, "required") == true,
                action = { if (bool(c, "required") != true) {
                    // Flips this item against its current "on" flag and records it as a manual
                    // choice by id. Required items never reach here.
                    st.manualCare[cid] = bool(c, "on") != true
                    st.reprice(scope)
                } },
            ) {
                if (free) T("Included", Look.inter(14f, W.Black), Look.accent2)
                else {
                    val monthly = dbl(c, "monthlyInc") ?: 0.0
                    // The reference price is listEx times 1.1, so a listEx of 100 gives 110. A
                    // null from PriceTag drops this item's price override.
                    PriceTag(money(monthly) + "/mo", bool(c, "edited") == true,
                        monthly, (dbl(c, "listEx") ?: 0.0) * 1.1) { v ->
                        if (v == null) st.prices.remove(cid) else st.prices[cid] = v
                        st.reprice(scope)
                    }
                }
            }
        },
    )
}
