package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import java.time.ZoneId

@Composable private fun ReceiptCard(x: StripePage.Pay, biz: String) {
    // The paid time is shown in the device's time zone with lowercase am/pm. If PW.date yields
    // null, the line reads just "Paid ".
    val paid = PW.date(x.at)?.withZoneSameInstant(ZoneId.systemDefault())
        ?.let { PW.fmt(it, "EEE d MMM yyyy, h:mm a") }
        ?.replace("AM", "am")?.replace("PM", "pm").orEmpty()
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(sdp(6f))).padding(sdp(32f))) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(sdp(30f)).background(Color.Black, RoundedCornerShape(sdp(7f))), contentAlignment = Alignment.Center) {
                // An empty biz leaves the badge blank, since take(1) returns "".
                T(biz.take(1).uppercase(), Look.inter(11f, W.Bold), Color.White)
            }
            T(biz, Look.inter(14f, W.Semibold), Color.Black)
        }
        T("Receipt from $biz", Look.inter(12.5f), R_GREY, modifier = Modifier.padding(top = sdp(26f)))
        T(PW.money(x.amount), Look.inter(30f, W.Black, -0.8f), Color.Black,
            modifier = Modifier.padding(top = sdp(2f)))
        T("Paid $paid", Look.inter(12.5f), R_GREY, modifier = Modifier.padding(top = sdp(2f)))
        Column(Modifier.padding(top = sdp(22f)), verticalArrangement = Arrangement.spacedBy(sdp(9f))) {
            // Falls back to ref, then to a dash, when there is no receipt number.
            RLine("Receipt number", x.receiptNumber ?: x.ref ?: "–")
            // Unlike the rows around it, this has no dash fallback. With neither card nor wallet
            // present, the value is left blank.
            RLine("Paid with", listOfNotNull(x.card, x.wallet).joinToString(" · "))
            RLine("Paid by", x.who ?: x.email ?: "–")
        }
        Row(Modifier.fillMaxWidth().padding(top = sdp(26f))) {
            T(listOfNotNull(x.ref, x.what).joinToString(" · "), Look.inter(13f), Color.Black, modifier = Modifier.weight(1f))
            T(PW.money(x.amount), Look.inter(13f, tabular = true), Color.Black)
        }
        Row(Modifier.fillMaxWidth().padding(top = sdp(12f)).background(Color(0xFFF3F2EE), RoundedCornerShape(sdp(9f)))
            .padding(horizontal = sdp(14f), vertical = sdp(11f))) {
            T("Amount paid", Look.inter(13f, W.Black), Color.Black, modifier = Modifier.weight(1f))
            // Net of refunds, with a null refund counted as zero: 120.0 paid and 20.0 refunded
            // shows 100.0 here, while the lines above keep the full 120.0.
            T(PW.money(x.amount - (x.refunded ?: 0.0)), Look.inter(13f, W.Black, tabular = true), Color.Black)
        }
        // Shown only for a positive refund.
        if ((x.refunded ?: 0.0) > 0) T("${PW.money(x.refunded ?: 0.0)} was refunded.", Look.inter(12f), R_GREY, modifier = Modifier.padding(top = sdp(8f)))
        T("Questions about this payment? Contact $biz.", Look.inter(12f), R_GREY, modifier = Modifier.padding(top = sdp(26f)))
    }
}

private val R_GREY: Color = Tw.Slate400
