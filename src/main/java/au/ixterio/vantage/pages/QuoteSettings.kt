/*
 * Renders the quoting settings screen: the defaults a new quote starts with, what the client's
 * page shows, and a read-only price list grouped by kind. QuotesTopic keeps its screen state in
 * remembered Compose state. A one-off effect pulls the shared settings and fetches the price
 * catalogue, and the result decides whether the list shows an error, a loading row or the priced
 * groups. Every edit goes through change, which updates the local value first and then sends it on
 * the remembered scope. Tapping an item sets openItem, and PriceDetail then replaces the whole
 * screen until its back callback clears it.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3Loading
import au.ixterio.vantage.ui.B3Segments
import au.ixterio.vantage.ui.B3ToggleRow
import au.ixterio.vantage.ui.PanelCard
import au.ixterio.vantage.ui.Segment
import au.ixterio.vantage.ui.SetGroup
import au.ixterio.vantage.ui.SetHead
import au.ixterio.vantage.ui.SetLine
import au.ixterio.vantage.ui.SetLinkRow
import au.ixterio.vantage.ui.SetRow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/// The quoting settings: how a new quote starts, what the client's page shows,
/// and the price list.
///
/// Prices are shown, not edited. Changing one means changing Stripe, and that
/// is left to Vantage on the Mac.
@Composable
fun QuotesTopic(business: Business?) {
    val name = business?.name ?: "Quillbrook"
    // With no business given, this is treated as IxteRio.
    val isIxteRio = business == null || business.id == "ixterio"

    // The scope belongs to this composition, so sends still running are cancelled when the topic
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Holds the message from the most recent send that failed. A later send that succeeds sets it
    // back to null.
    var problem by remember { mutableStateOf<String?>(null) }
    var prices by remember { mutableStateOf<JsonObject?>(null) }
    // Set only when the catalogue fetch throws. Once set, it takes priority over the catalogue in
    // the when below.
    var pricesProblem by remember { mutableStateOf<String?>(null) }
    // Holds the id of the item being viewed. While it is non-null, the detail screen is drawn
    // instead of this topic.
    var openItem by remember { mutableStateOf<String?>(null) }

    /// Applies a change locally, then sends it; a failed send is reported in
    /// `problem`.
    fun change(key: String, value: JsonPrimitive, applyLocally: () -> Unit) {
        // The local value stays as applied whether or not the send succeeds. Only problem reports
        // a failure.
        applyLocally()
        scope.launch {
            val saved = BusinessSettings.send(key, value)
            // Each send overwrites problem, so when several sends are in flight, the last one to
            // finish decides what is shown.
            problem = if (saved) null
                else "That change could not reach Quillbrook's box. Check Tailscale is on, then try again."
        }
    }

    // This runs once when the topic is first shown. A business other than IxteRio never pulls
    // settings or prices.
    LaunchedEffect(Unit) {
        if (!isIxteRio) return@LaunchedEffect
        // Runs to completion before the price request starts, because both calls run in order
        // inside one coroutine.
        BusinessSettings.pull()
        try {
            // Any exception from the request, or from reading its result as an object, is caught
            // below. In that case prices stays null.
            prices = Http.json("GET", Http.join(Addresses.evaluator,
                "api/prices")).obj
        } catch (error: Exception) {
            pricesProblem = "The quoting server did not answer: ${error.message}"
        }
    }

    // This return leaves the composable early, so nothing below it is composed, including the
    // header.
    openItem?.let { id ->
        PriceDetail(prices, id) { openItem = null }
        return
    }

    SetHead("Quotes and prices")

    problem?.let {
        T(it, Look.inter(13f, W.Semibold), Look.bad,
            Modifier.padding(bottom = sdp(14f)))
    }

    // For other businesses, the screen shows only the header, any problem line and this card.
    if (!isIxteRio) {
        PanelCard("Standard prices", "tag") {
            T("$name has no price list yet.", Look.inter(12.5f),
                Look.ink3)
        }
        return
    }

    SetGroup("A new quote starts with") {
        SetRow("Payments", "The client can still change it on their page.") {
            // A missing stage count is shown as two, so the "Two" segment is selected.
            val current = BusinessSettings.stages ?: 2
            B3Segments(listOf(1 to "In full", 2 to "Two", 3 to "Three").map { (count, title) ->
                Segment(title, current == count) {
                    change("defaultStages", JsonPrimitive(count)) {
                        BusinessSettings.stages = count
                        // Only the default that changed is passed. The other argument is null.
                        QuoteStore.applyDefaults(count, null)
                    }
                }
            })
        }
        SetRow("Go-live") {
            val current = BusinessSettings.goLiveWeeks ?: 2
            B3Segments(listOf(2, 4, 6, 8).map { weeks ->
                Segment("$weeks weeks", current == weeks) {
                    change("goLiveWeeks", JsonPrimitive(weeks)) {
                        BusinessSettings.goLiveWeeks = weeks
                        QuoteStore.applyDefaults(null, weeks)
                    }
                }
            })
        }
    }

    // The value is copied into a local because a delegated state property cannot be smart-cast
    // inside the when.
    val catalog = prices
    when {
        pricesProblem != null -> SetGroup("Prices") {
            SetRow("Prices could not be read", pricesProblem)
        }
        catalog == null -> SetGroup("Prices") { B3Loading() }
        else -> {
            // A missing rate or used reads as zero, and a missing gst reads as 0.1. For example, a
            // paid of 100 is shown as the dollars of 110 inc GST.
            val rate = dbl(catalog, "rate") ?: 0.0
            val used = dbl(catalog, "used") ?: 0.0
            val gst = dbl(catalog, "gst") ?: 0.1
            val items = list(catalog, "items")

            SetGroup("What your time costs") {
                SetRow("Your hourly cost", "${PriceMaths.dollars(rate)} an hour")
            }

            for (kind in listOf("service", "hardware", "care")) {
                // Retired items are left out here and listed later. Items whose kind is not one of
                // these three never appear in these groups.
                val theseItems = items.filter { str(it, "kind") == kind && str(it, "retired") == null }
                if (theseItems.isEmpty()) continue
                SetGroup(PriceMaths.kindWord(kind)) {
                    for (obj in theseItems) {
                        val paid = PriceMaths.paid(obj)
                        val cost = PriceMaths.cost(obj, rate, used)
                        val margin = PriceMaths.margin(paid, cost)
                        // Care items are priced per month, so their detail line gains " a month".
                        val monthly = kind == "care"
                        SetLinkRow(
                            title = str(obj, "name") ?: "",
                            detail = PriceMaths.dollars(paid * (1 + gst)) +
                                (if (monthly) " a month" else "") + " inc GST · you keep " +
                                PriceMaths.dollars(paid - cost),
                            action = { openItem = str(obj, "id") },
                            tail = {
                                T(PriceMaths.percent(margin),
                                    Look.inter(13f, W.Semibold, tabular = true),
                                    PriceMaths.colour(margin))
                            },
                        )
                    }
                }
            }

            // Any item with a retired value is listed here, whatever its kind.
            val retired = items.filter { str(it, "retired") != null }
            if (retired.isNotEmpty()) SetGroup("No longer offered") {
                for (obj in retired) {
                    SetLinkRow(str(obj, "name") ?: "", "Not in new quotes.",
                        action = { openItem = str(obj, "id") })
                }
            }

            // Editing a price means editing Stripe, and it is not done from here.
            T("For now, prices are changed in Vantage on the Mac.",
                Look.inter(12f), Look.ink3, Modifier.padding(bottom = sdp(24f)))
        }
    }

    SetGroup("The client's page") {
        B3ToggleRow("A sentence under each line", null, BusinessSettings.descriptions ?: true) {
            // The argument is evaluated before applyLocally runs, so both the sent value and the
            // local value are the negation of the old value. A null old value counts as true, so
            // the first tap sends false.
            change("clientDescriptions",
                JsonPrimitive(!(BusinessSettings.descriptions ?: true))) {
                BusinessSettings.descriptions = !(BusinessSettings.descriptions ?: true)
            }
        }
        B3ToggleRow("Show \"Year one, everything\"",
            "The build plus eleven months of care, as one figure.",
            BusinessSettings.yearOne ?: true) {
            change("clientYearOne",
                JsonPrimitive(!(BusinessSettings.yearOne ?: true))) {
                BusinessSettings.yearOne = !(BusinessSettings.yearOne ?: true)
            }
        }
    }
}

@Composable
private fun PriceDetail(catalog: JsonObject?, id: String, back: () -> Unit) {
    // Looks the item up again in the current catalogue by id and takes the first match.
    val obj = catalog?.let { list(it, "items") }?.firstOrNull { str(it, "id") == id }
    // Calling back during composition clears openItem in the caller, so the next recomposition
    // shows the list again.
    if (catalog == null || obj == null) {
        // Nothing to show, so go back.
        back()
        return
    }
    // These use the same defaults as the list, so the figures on both screens agree.
    val rate = dbl(catalog, "rate") ?: 0.0
    val used = dbl(catalog, "used") ?: 0.0
    val gst = dbl(catalog, "gst") ?: 0.1

    val paid = PriceMaths.paid(obj)
    val cost = PriceMaths.cost(obj, rate, used)
    val margin = PriceMaths.margin(paid, cost)
    val monthly = str(obj, "kind") == "care"

    // The last two arguments give the way back: the parent title and the callback that clears
    // openItem.
    SetHead(str(obj, "name") ?: "", str(obj, "about"), "Quotes and prices", back)

    SetGroup("The price") {
        SetLine("The client pays",
            PriceMaths.dollars(paid * (1 + gst)) + (if (monthly) " a month" else "") + " inc GST")
        SetLine("Before GST", PriceMaths.dollars(paid))
        SetLine("It costs you", PriceMaths.dollars(cost))
        SetLine("You keep", PriceMaths.dollars(paid - cost))
        SetRow("Margin", PriceMaths.line(margin)) {
            T(PriceMaths.percent(margin),
                Look.inter(13.5f, W.Semibold, tabular = true),
                PriceMaths.colour(margin))
        }
    }

    // The retired value is put into the sentence exactly as it is stored.
    str(obj, "retired")?.let {
        T("No longer offered since $it.", Look.inter(12.5f), Look.ink3,
            Modifier.padding(bottom = sdp(12f)))
    }

    T("Changing this price also changes it in Stripe, so for now it is changed in " +
        "Vantage on the Mac.", Look.inter(12.5f), Look.ink3)
}
