package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.BoxPass
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.Json

/**
 * BoxDevicesCard — the box and the devices on it.
 * The device list is read from the box when the card is shown and is kept
 * only in memory.
 */
@Composable
fun BoxDevicesCard(b: Business) {
    var devices by remember { mutableStateOf<List<Triple<String, String, Boolean>>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the box is asked once per time the card enters composition, with no retry
    // while it stays shown.
    LaunchedEffect(Unit) {
        devices = runCatching {
            val r = BoxClient.get("/devices") ?: return@runCatching null
            if (r.first != 200) return@runCatching null
            val obj = Json.parseToJsonElement(String(r.second)).obj
            obj.list("devices").map {
                val app = it.str("app")
                // A missing name gets a fallback. Any app value other than "jot", including none,
                // shows as "Vantage". "you" counts only when it is exactly true.
                Triple(
                    it.str("name") ?: "A device",
                    if (app == "jot") "Vantage Pocket" else "Vantage",
                    it.bool("you") == true,
                )
            }
        }.getOrNull()
        // Every failure path (no response, a non-200 status, or a parse error caught by
        // runCatching) leaves devices null, so this flag separates "gave up" from "still loading".
        failed = devices == null
    }
    BCard(20f) {
        T("Your box", Look.inter(15f, W.Bold), Look.ink)
        Line("Business", b.name)
        // With no saved pass, the address shows as empty.
        Line("Box address", BoxPass.load()?.address.orEmpty())
        Line("This device", BoxClient.deviceName())

        T(
            "Devices on your box",
            Look.inter(12.5f, W.Medium),
            Look.ink3,
            Modifier.padding(top = sdp(14f), bottom = sdp(4f)),
        )
        // A local copy lets the null checks below smart-cast, which a delegated state property
        // does not allow.
        val list = devices
        when {
            list == null && failed -> T(
                "Your box did not answer. Check Tailscale is on, then come back to this page.",
                Look.inter(13f), Look.ink3)
            list == null -> T("Reading the list from your box…", Look.inter(13f), Look.ink3)
            else -> list.forEach { (name, kind, you) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = sdp(6f)),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight gives the name the spare width, keeping the kind at the row's
                    // end.
                    T(name, Look.inter(13.5f, W.Medium), Look.ink,
                        Modifier.weight(1f))
                    T(
                        if (you) "$kind · this device" else kind,
                        Look.inter(13.5f), Look.ink3)
                }
            }
        }
    }
}
