package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Matrix layout of the service, hardware and care blocks on the quote page.
@Composable
private fun Matrix(scope: CoroutineScope) {
    val st = QuoteStore
    // Without a quote, only the loading text is shown and the whole matrix is skipped.
    val q = st.quote ?: run {
        T("Loading prices…", Look.inter(14f), Look.ink3, Modifier.padding(top = 40.dp)); return
    }
    val services = q.list("allServices")
    Column(verticalArrangement = Arrangement.spacedBy(sdp(13f))) {
        // Row 1: staff + site
        if (services.matrixHas("staff") && services.matrixHas("site")) {
            // IntrinsicSize.Min bounds the row by its children's intrinsic height, so the two
            // side-by-side blocks can share one height.
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                // The 3:2 weights match the column counts passed, so columns keep the same width
                // in both boxes.
                Box(Modifier.weight(3f)) { ServiceBlock("staff", 3, scope) }
                Box(Modifier.weight(2f)) { ServiceBlock("site", 2, scope) }
            }
        } else {
            // The pair is used only when both ids exist; otherwise each block is laid out alone at
            // full width.
            ServiceBlock("staff", 3, scope); ServiceBlock("site", 3, scope)
        }
        // web, then infra
        ServiceBlock("web", 5, scope)
        ServiceBlock("infra", 5, scope)
        // hardware + advisory
        val hw = q.list("allHardware")
        if (hw.isNotEmpty() && services.matrixHas("advisory")) {
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(4f)) { HardwareBlock(scope) }
                Box(Modifier.weight(1f)) { ServiceBlock("advisory", 1, scope) }
            }
        } else {
            if (hw.isNotEmpty()) HardwareBlock(scope)
            // Advisory is still requested here even when it is absent from allServices.
            ServiceBlock("advisory", 4, scope)
        }
        // care (if present)
        if (q.list("allCare").isNotEmpty()) CareBlock(scope)
        // Anything else
        val known = listOf("staff","site","web","infra","advisory")
        // Groups whose id is missing also pass this filter and are rendered with an empty id.
        st.groups.filter { it.str("id") !in known }.forEach { g -> ServiceBlock(g.str("id") ?: "", columns = 5, scope = scope) }
    }
}

/**
 * An entry with no "id" never matches.
 */
private fun List<JsonObject>.matrixHas(id: String): Boolean = any { it.str("id") == id }

// Service id → SF Symbol name for service blocks
private fun symbol(id: String): String = when (id) {
    "staff" -> "person.2"; "site" -> "mappin"; "web" -> "globe"; "infra" -> "gearshape"; "advisory" -> "lightbulb"
    "front-desk" -> "person.wave"; "onsite" -> "building"; "connect" -> "link"; "security" -> "lock"
    "website" -> "globe"; "integration" -> "link"; "ecommerce" -> "cart"; "audit" -> "magnifyingglass"
    "care" -> "heart"; "backup" -> "externaldrive"; "workflow" -> "arrow.triangle.branch"; "webapp" -> "iphone"
    "front-desk-care" -> "heart"; "store-care" -> "bag"; "website-care" -> "globe"; "webapp-care" -> "iphone"; "essentials-care" -> "heart"
    "ups" -> "bolt"; "net-small" -> "wifi"; "hardware" -> "cpu"
    "box" -> "cube"; "box-custom" -> "cube"; "net-large" -> "network"; "essentials" -> "server.rack"; "cloud-setup" -> "cloud"
    "staff-extra" -> "person.2"; "connect-plus" -> "link"; "google-ads" -> "megaphone"
    else -> "circle.grid"
}
