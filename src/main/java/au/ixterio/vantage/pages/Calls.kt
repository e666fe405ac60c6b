package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

import java.awt.Desktop
import java.net.URI
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** Formats an Australian E.164 number (+61…) in local digit groups. */
fun spoken(e164: String): String {
    if (!e164.startsWith("+61")) return e164
    // The +61 country code becomes the 0 trunk prefix, so "+61412345678" turns into "0412345678"
    // and "+61298765432" into "0298765432".
    val d = "0" + e164.drop(3)
    return when {
        // Mobiles (04, 10 digits) group 4-3-3, giving "0412 345 678". Other 10-digit numbers group
        // 2-4-4, giving "02 9876 5432". Any other length keeps the 0 prefix but stays ungrouped.
        d.startsWith("04") && d.length == 10 -> "${d.take(4)} ${d.drop(4).take(3)} ${d.takeLast(3)}"
        d.length == 10 -> "${d.take(2)} ${d.drop(2).take(4)} ${d.takeLast(4)}"
        else -> d
    }
}

private val AU = Locale.ENGLISH

@Composable
fun CallsPage(b: Business) {
    var listing by remember { mutableStateOf<PhoneListing?>(null) }
    var credit by remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on b.id, so both values reload when the business changes. They stay null until loaded.
    LaunchedEffect(b.id) {
        listing = Phone.listing(b)
        credit = Phone.credit(b)
    }
    Column(Modifier.fillMaxSize().padding(top = 32.dp), verticalArrangement = Arrangement.Top) {
        // Header with phone credit, voice-plan usage and top-up.
        Box(Modifier.padding(end = sdp(24f))) {
            PageHeader(b.name, "Calls") {
            val tw = credit.o("twilio")
            val vc = credit.o("voice")
            tw?.let {
                // Missing currency falls back to USD, which shows as "US$". Other codes show with
                // a trailing space, such as "AUD 12.50".
                val cur = it.str("currency") ?: "USD"
                T(
                    "Phone credit ${if (cur == "USD") "US$" else "$cur "}${"%.2f".format(it.dbl("balance") ?: 0.0)}",
                    Look.inter(13f, tabular = true),
                    if (it.bool("low") == true) Look.warn else Look.ink3
                )
            }
            // Voice plan usage as a ring (used / limit).
            val vUsed = vc.dbl("used"); val vLimit = vc.dbl("limit")
            // A zero limit is skipped to avoid dividing by zero. The ring gets a fraction, so 30
            // used of 120 gives 0.25.
            if (vUsed != null && vLimit != null && vLimit > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.CenterVertically) {
                    UsageRing(used = vUsed / vLimit, low = vc.bool("low") == true, size = 30f)
                    T("voice plan", Look.inter(13f), if (vc.bool("low") == true) Look.warn else Look.ink3)
                }
            }
            // The button appears only when a top-up link exists. runCatching swallows
            // browser-launch or URI failures.
            tw?.str("topUp")?.let { url ->
                PageButton("Top up", "plus", action = remember(url) {
                    { runCatching { Desktop.getDesktop().browse(URI(url)) } }
                })
            }
        }
        }
        PageSentence(sentence(listing), modifier = Modifier.padding(top = sdp(10f)))

        BoxWithConstraints(
            Modifier.padding(top = sdp(20f), end = sdp(24f), bottom = sdp(24f)).fillMaxSize()
        ) {
            val w = maxWidth.value
            Box(bSurface(Modifier.fillMaxSize(), 16f).clip(RoundedCornerShape(16.dp))) {
                Row {
                    CallsPane(
                        b,
                        minOf(maxOf(w * 0.36f, 320f * s), 470f * s)
                    )
                }
            }
        }
    }
}
