package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun SrcLine(st: PS, modifier: Modifier) {
    val all = st.all ?: return
    // number shown on a source chip; a null kind counts every source
    fun count(k: String?): Int = all.sources.count { k == null || it.kind == k }
    val ok = all.sources.filter { it.ok }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        // multiple payment systems → system filter chips; one system → just its logo + name
        if (ok.size > 1) {
            Row(
                Modifier.background(MS.field, CircleShape).padding(sdp(3f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(4f)), verticalAlignment = Alignment.Top,
            ) {
                SrcChip(st, null, "All", count(null))
                ok.forEach { s -> SrcChip(st, s.kind, s.name, count(s.kind)) }
            }
        } else {
            ServiceLogo(ok.firstOrNull()?.kind ?: "stripe", 18f)
            T(ok.firstOrNull()?.name ?: "Stripe", Look.inter(12.5f, W.Semibold), color = Look.ink2, maxLines = 1)
        }
        Box(Modifier.size(sdp(6f)).background(Look.good, CircleShape))
        T("connected · read when you open this page", Look.inter(12.5f), color = Look.ink3, maxLines = 1)
        all.sources.filter { !it.ok }.forEach { s ->
            T("${s.name} couldn't be read just now", Look.inter(12.5f, W.Medium), color = Look.warn, maxLines = 1)
        }
    }
}
