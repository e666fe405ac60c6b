package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.math.max

@Composable
private fun StaffTile(sv: JsonObject, scope: CoroutineScope, toggle: () -> Unit) {
    val st = QuoteStore
    val on = bool(sv, "on") == true
    // Clamped to at least 1, so a missing, zero or negative qty shows as one business.
    val qty = max(1, int_(sv, "qty") ?: 1)
    val each = money(dbl(sv, "eachInc") ?: 0.0)
    // When off, the tile shows list pricing. When on, it describes the current count, with the
    // extra businesses being qty - 1.
    val sub = if (!on) "From " + money(dbl(sv, "listInc") ?: 0.0) + " for the first business, " + each + " for each one after"
              else if (qty == 1) "One business \u00b7 each extra business " + each
              else "1 business + " + (qty - 1) + " more, " + each + " each at list"
    val (src, hover) = rememberHover()
    val sid = str(sv, "id") ?: ""
    // A press anywhere on the row that the nested controls don't take toggles the service.
    Row(Modifier.fillMaxWidth().quoteTileBack(on, hover).press(source = src) { toggle() }
        .padding(horizontal = sdp(14f), vertical = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(sdp(32f)).background(if (on) Look.sunk else Look.raised.copy(alpha = .5f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center) { SF(symbol(sid), 14f * s, if (on) Look.ink else Look.ink3) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            T(str(sv, "name") ?: "", Look.inter(15f, W.Semibold), if (on) Look.ink else Look.ink2)
            T(sub, Look.inter(12.5f), Look.ink3)
            Box(modifier = Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) {
                QuoteMargin(serviceMeta(sv), on)
            }
        }
        // Business count.
        Row(Modifier.background(Look.sunk, RoundedCornerShape(8.dp)), verticalAlignment = Alignment.CenterVertically) {
            // At one business the minus is dimmed and its press is disabled, so this control never
            // takes the count below 1.
            Box(Modifier.size(sdp(26f), sdp(30f)).alpha(if (qty > 1) 1f else .35f)
                .press(qty > 1) { QuoteStore.decrement(qty, st, sid, scope) },
                contentAlignment = Alignment.Center) { SF("minus", 10.5f * s, if (on) Look.ink else Look.ink3) }
            T(qty.toString(), Look.inter(15f, W.Bold, monospaceDigits = true),
                if (on) Look.ink else Look.ink3, Modifier.widthIn(min = sdp(22f)))
            Box(Modifier.size(sdp(26f), sdp(30f))
                .press { QuoteStore.increment(qty, st, sid, scope) },
                contentAlignment = Alignment.Center) { SF("plus", 10.5f * s, if (on) Look.ink else Look.ink3) }
        }
        // The amount before discount is rebuilt as (chargedEx + discountEx) * 1.1, converting ex
        // to inc at 10%. For example, 90 charged plus 10 discount gives 110.
        PriceTag("from " + money(dbl(sv, "chargedInc") ?: 0.0), bool(sv, "edited") == true,
            ((dbl(sv, "chargedEx") ?: 0.0) + (dbl(sv, "discountEx") ?: 0.0)) * 1.1,
            dbl(sv, "listInc")) { v -> if (v == null) st.prices.remove(sid) else st.prices[sid] = v; st.reprice(scope) }
        Box(modifier = Modifier.padding(top = 2.dp), contentAlignment = Alignment.TopStart) {
            Tick(on)
        }
    }
}
