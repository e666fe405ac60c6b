package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

/** One service group: an optional staff-counts panel and a grid of the group's other services. */
@Composable
private fun ServiceBlock(id: String, columns: Int, scope: CoroutineScope) {
    val st = QuoteStore
    // Nothing renders until a quote is loaded and the group id is known.
    val q = st.quote ?: return
    val grp = st.groups.firstOrNull { str(it, "id") == id } ?: return
    val rows = list(q, "allServices").filter { str(it, "group") == id }
    // A group with no services in this quote renders nothing.
    if (rows.isEmpty()) return
    // Only an explicit true counts as countable. A null or false flag puts the row in the other
    // services, so every row lands in exactly one list.
    val sample = rows.filter { bool(it, "countable") == true }
    val others = rows.filter { bool(it, "countable") != true }
    // Grid columns are capped by the number of other services and never fall below one. With 4
    // columns and 2 services the grid uses 2, and with no services it uses 1.
    SectionBlock(name = str(grp, "n") ?: id, icon = symbol(id),
        desc = str(grp, "d"), count = rows.count { bool(it, "on") == true },
        tileCols = minOf(columns, maxOf(1, others.size)),
        id = id,
        belowCount = if (sample.isEmpty()) null else {
            @Composable {
                Column(verticalArrangement = Arrangement.spacedBy(sdp(9f))) {
                    sample.forEach { svc ->
                        val toggle = remember(svc, scope) { { toggleStaff(svc, st, scope) } }
                        StaffTile(svc, scope, toggle)
                    }
                }
            }
        },
        tiles = others.map { svc ->
            @Composable {
                val sid = str(svc, "id") ?: ""
                Tile(on = bool(svc, "on") == true, name = str(svc, "name") ?: "",
                    icon = symbol(sid), struck = (dbl(svc, "discountEx") ?: 0.0)
                        .takeIf { it > 0.0 }?.let { money(dbl(svc, "listInc") ?: 0.0) },
                    margin = serviceMeta(svc),
                    action = remember(sid, scope) { { toggleTile(sid, st, scope) } },
                    price = {
                        if (bool(svc, "includedInTier") == true) {
                            // Services included in the tier show this label in place of a price
                            // and editor.
                            T("Included", Look.inter(14f, W.Black), Look.accent2)
                        } else PriceTag("from ${money(dbl(svc, "chargedInc") ?: 0.0)}",
                            edited = bool(svc, "edited") == true, current =
                                ((dbl(svc, "chargedEx") ?: 0.0) +
                                    (dbl(svc, "discountEx") ?: 0.0)) * 1.1,
                            list = dbl(svc, "listInc"),
                            set = remember(sid, scope) { { v: Double? ->
                                if (v == null) st.prices.remove(sid) else st.prices[sid] = v
                                // A null value drops the override so the service falls back to its
                                // computed price. Any change reprices the whole quote.
                                st.reprice(scope)
                            } })
                    }
                )
            }
        })
}
