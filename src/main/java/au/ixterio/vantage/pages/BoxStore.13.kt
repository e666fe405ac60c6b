package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.coroutineScope

/**
 * Home page for a business whose shop lives on its box: reads orders, products and
 * customers from the store, then shows the view that fits what came back.
 */
@Composable
fun BoxHomePage(b: Business) {
    val orders = remember { mutableStateOf<BoxStore.Answer<BoxStore.Orders>?>(null) }
    val products = remember { mutableStateOf<BoxStore.Answer<BoxStore.Products>?>(null) }
    val customers = remember { mutableStateOf<BoxStore.Answer<BoxStore.Customers>?>(null) }
    // Bumping this key restarts the LaunchedEffect below; Refresh and both retry actions do only
    // that.
    val round = remember { mutableStateOf(0) }
    val readAt = remember { mutableStateOf<Long?>(null) }
    val reading = remember { mutableStateOf(false) }

    // A new round cancels a read still running and starts again. The answer states are not cleared
    // first, so the last results stay on screen while a refresh runs.
    LaunchedEffect(round.value) {
        reading.value = true
        // Orders, products and customers; returns once every read has finished.
        coroutineScope {
            loadBoxData(orders, products, customers)
        }
        // Stamped only after every read has returned, so the time shown never predates the data.
        readAt.value = System.currentTimeMillis()
        reading.value = false
        BoxWatch.look()
    }

    val o = orders.value
    val p = products.value
    // No store on this device: show the status page instead.
    if (o == BoxStore.Answer.NoStoreHere || p == BoxStore.Answer.NoStoreHere) { BoxStatusHome(b); return }

    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth()
                .padding(horizontal = 52f.sdp(), vertical = 34f.sdp())
        ) {
            Row(Modifier.fillMaxWidth().heightIn(min = 40f.sdp()), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                val day = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ENGLISH))
                T(day, Look.inter(13.5f, W.Medium), Look.ink3)
                Spacer(Modifier.weight(1f))
                // Refresh and read time appear only when both reads succeeded; the error views
                // carry their own retry.
                if (o is BoxStore.Answer.Got && p is BoxStore.Answer.Got) {
                    ReadAt(readAt.value, reading.value)
                    BQuiet(
                        "Refresh",
                        "arrow.clockwise",
                        { round.value++ },
                    )
                }
            }

            // Still reading until both orders and products have answered.
            if (o == null || p == null) { HomeReading() }
            else if (o == BoxStore.Answer.NotConnected || p == BoxStore.Answer.NotConnected) {
                Box(Modifier.padding(top = 30f.sdp()), contentAlignment = Alignment.TopStart) {
                    NotConnected({ round.value++ })
                }
            } else if (o is BoxStore.Answer.Got && p is BoxStore.Answer.Got) {
                // Customers may still be null or not Got here; only orders and products gate this
                // view.
                HomeReady(o.value, p.value, customers.value, readAt.value)
            } else {
                Box(Modifier.padding(top = 30f.sdp()), contentAlignment = Alignment.TopStart) {
                    // The orders reason wins when both reads failed.
                    val why = (o as? BoxStore.Answer.Failed)?.let { it.why } ?: (p as? BoxStore.Answer.Failed)?.let { it.why } ?: ""
                    Failed(why, reading.value, { round.value++ })
                }
            }
        }
    }
}
