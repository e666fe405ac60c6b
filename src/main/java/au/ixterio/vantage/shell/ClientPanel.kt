/*
 * Draws the client panel screens: a picker for connected businesses, the cloud and Box business
 * panels, and three preview shells. Each panel or shell puts BRail beside a PagesHost whose page
 * is chosen from Nav.section. The panels and shells call Nav.paint() first and then read the
 * shared Nav state (business, section, entering). Each page is wrapped in key(business id,
 * section), so a change of either value builds the page afresh. openBusiness switches businesses:
 * it updates CloudShelf or BoxShelf, BoxWatch and the caller's MutableStates, and then calls
 * Nav.open.
 */
package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.CloudShelf
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.SF
import kotlin.text.take
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.CloudCallsPage
import au.ixterio.vantage.pages.CloudHomePage
import au.ixterio.vantage.pages.ComingPage
import au.ixterio.vantage.pages.SettingsPage
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.pages.BoxCustomersPage
import au.ixterio.vantage.pages.BoxHomePage
import au.ixterio.vantage.pages.BoxOrdersPage
import au.ixterio.vantage.pages.BoxProductsPage
import au.ixterio.vantage.pages.BoxRefusedCover
import au.ixterio.vantage.pages.CafeHomePage
import au.ixterio.vantage.pages.CalendarPage
import au.ixterio.vantage.pages.CallsPage
import au.ixterio.vantage.pages.CardsPage
import au.ixterio.vantage.pages.ConnectorsPage
import au.ixterio.vantage.pages.InboxPage
import au.ixterio.vantage.pages.JobPage
import au.ixterio.vantage.pages.KitchenPage
import au.ixterio.vantage.pages.PaymentsPage
import au.ixterio.vantage.pages.TablesPage
import au.ixterio.vantage.pages.CafeOrderPage
import au.ixterio.vantage.pages.MoneyPage
import au.ixterio.vantage.pages.AgentsPage
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.net.BoxShelf
import au.ixterio.vantage.net.isCloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Businesses page ─────────────────────────────────────────────────────────
// The connected businesses to pick between.

@Composable
internal fun BusinessesPage(current: String, choose: (Business) -> Unit, add: () -> Unit, close: () -> Unit) {
    // remember reads CloudShelf.saved only on first composition; recompositions of this page reuse
    // that value rather than reading the shelf again.
    val connected = remember { CloudShelf.saved }
    Box(Modifier.fillMaxSize().background(Look.paper), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(start = 28.dp, end = 28.dp, top = 80.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(
                    "Your businesses", Look.inter(28f, W.Black, -0.7f), Look.ink,
                    modifier = Modifier.weight(1f),
                )
                PillButton("Done", action = { close() })
            }
            Spacer(Modifier.height(18.dp))
            BHairline()
            for (s in connected) {
                // Rows match the open business by id against current, so tapping the open row only
                // closes the page and never calls choose for the same business again.
                val isCurrent = s.business.id == current
                Row(
                    Modifier.fillMaxWidth().press(action = { if (isCurrent) close() else choose(s.business) })
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RailMark(s.business)
                    Column(Modifier.weight(1f)) {
                        T(s.business.name, Look.inter(15f, W.Semibold), Look.ink)
                        // The connected line appears only when connectedAt has at least ten
                        // characters, and take(10) keeps the first ten; a 25-character value shows
                        // ten characters, and a 6-character value shows no line at all.
                        if (s.connectedAt.length >= 10)
                            T("Connected " + s.connectedAt.take(10), Look.inter(12.5f), Look.ink3)
                    }
                    // The open business is marked with a green "Open" word, and every other row
                    // gets an arrow to show that tapping switches to it.
                    if (isCurrent) DotWord("Open", Look.good) else SF("arrow.right", 12f, Look.ink3)
                }
                BHairline()
            }
            // This row only calls add(); the page itself adds nothing to the connected list.
            Row(
                Modifier.fillMaxWidth().press(action = { add() }).padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF("plus", 14f, Look.ink2)
                T("Add a business", Look.inter(15f, W.Semibold), Look.ink2)
            }
        }
    }
}

// Draws the business panel: the rail, the active section pages, and the
// splash for a business being entered.
@Composable
internal fun CloudBusiness(b: Business) {
    // Land on b unless it is already open or another business is being entered.
    LaunchedEffect(Nav.business, Nav.entering) {
        // The effect re-runs whenever Nav.business or Nav.entering changes, so once a splash
        // clears entering while another business is open, b is landed again.
        if (Nav.business?.id != b.id && Nav.entering == null) Nav.land(b)
    }
    Nav.paint()
    Box(Modifier.fillMaxSize().background(Look.paper)) {
        // The panel — drawn whenever the open business is this one.
        Nav.business?.takeIf { it.id == b.id }?.let { open ->
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // The rail gets the open business, which by this point has the same id as b.
                BRail(open)
                val sec = Nav.section
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Pages are keyed on business and section so switching starts fresh.
                    key(open.id, sec) {
                        // The PagesHost flag is true only for Home and Calls.
                        PagesHost(sec == PanelSection.Home || sec == PanelSection.Calls) {
                            when (sec) {
                                PanelSection.Home -> CloudHomePage(open)
                                // Calls and Inbox share one page for cloud businesses.
                                PanelSection.Calls, PanelSection.Inbox -> CloudCallsPage(open)
                                PanelSection.Settings -> SettingsPage(open)
                                else -> ComingPage(open, sec)
                            }
                        }
                    }
                }
            }
        }
        // Splash for a business being entered.
        Nav.entering?.let { ent ->
            Splash(ent, landed = { Nav.land(ent) }, done = { Nav.entering = null })
        }
    }
}

/**
 * A Box business in its working shape: the rail beside the current section's
 * page, with the arrival splash and the refused cover drawn over them.
 */
@Composable
internal fun BoxBusiness(b: Business, signInAgain: () -> Unit) {
    // Start the Box watch once for as long as this screen is composed.
    LaunchedEffect(Unit) { BoxWatch.start(this) }
    // No business pinned — pin this one.
    LaunchedEffect(Nav.business, Nav.entering) { if (Nav.business == null && Nav.entering == null) Nav.land(b) }
    // Nav.paint() runs before any Nav value is read in this body.
    Nav.paint()
    Box(Modifier.fillMaxSize().background(Look.paper)) {
        // Unlike CloudBusiness, this draws whatever business Nav holds, not only b; b is landed
        // only when no business is pinned and none is being entered.
        Nav.business?.let { cur ->
            Row(Modifier.fillMaxSize()) {
                BRail(cur)
                val sec = Nav.section
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // Keyed on the business and section so each page keeps
                    // its own state.
                    key(cur.id, sec) {
                        // The PagesHost flag is true only for Home here.
                        PagesHost(sec == PanelSection.Home) {
                            when (sec) {
                                // Cafes get their own home page.
                                PanelSection.Home -> if (cur.isCafe) CafeHomePage(cur) else BoxHomePage(cur)
                                PanelSection.Calls -> CallsPage(cur)
                                PanelSection.Inbox -> InboxPage(cur)
                                // Only the Box settings page gets signInAgain, so it can send the
                                // user back through sign-in.
                                PanelSection.Settings -> SettingsPage(cur, signInAgain = signInAgain)
                                PanelSection.Kitchen -> KitchenPage(cur)
                                PanelSection.Tables -> TablesPage(cur)
                                PanelSection.Products -> BoxProductsPage(cur)
                                PanelSection.Orders -> BoxOrdersPage(cur)
                                PanelSection.Customers -> BoxCustomersPage(cur)
                                PanelSection.Calendar -> CalendarPage(cur)
                                PanelSection.Payments -> PaymentsPage(cur)
                                PanelSection.Cards -> CardsPage(cur)
                                // These sections share the per-section jobs page.
                                PanelSection.Sales, PanelSection.Accounting,
                                PanelSection.Staff,
                                PanelSection.Marketing, PanelSection.Ads,
                                -> JobPage(cur, sec.raw)
                                // Connectors has its own page; any section not listed above falls
                                // through to ComingPage.
                                PanelSection.Connectors -> ConnectorsPage(cur)
                                else -> ComingPage(cur, sec)
                            }
                        }
                    }
                }
            }
        }
        // Arrival splash while a business is being entered: it lands the
        // business once settled and clears the entering state when it ends.
        Nav.entering?.let { into ->
            Splash(into, landed = { Nav.land(into) }, done = { Nav.entering = null })
        }
        // The refused cover is drawn last, over the rest of the screen.
        BoxRefusedCover(Nav.business ?: b, signInAgain = signInAgain)
    }
}

/** The cafe page with its rail beside the page for the current section. */
@Composable fun CafePreviewShell() {
    Nav.paint()
    // With no business open the function returns before the effect below is registered, so the
    // start check runs only once a business is open.
    val open = Nav.business ?: return

    // VANTAGE_START=cafe-order opens the cafe order page on start.
    LaunchedEffect(Unit) { if (System.getenv("VANTAGE_START") == "cafe-order") PageStack.push("Payments") { CafeOrderPage(open, "#1050") } }

    Box(Modifier.fillMaxSize().background(Look.paper)) {
        Row(Modifier.fillMaxSize()) {
            BRail(open)
            val sec = Nav.section
            Box(Modifier.weight(1f).fillMaxHeight()) {
                key(open.id, sec) {
                    PagesHost(sec == PanelSection.Home) {
                        when (sec) {
                            PanelSection.Home -> CafeHomePage(open)
                            PanelSection.Kitchen -> KitchenPage(open)
                            PanelSection.Tables -> TablesPage(open)
                            PanelSection.Calendar -> CalendarPage(open)
                            // Payments in this shell goes to the jobs page with the section's raw
                            // value, while BoxBusiness gives it PaymentsPage.
                            PanelSection.Payments -> JobPage(open, sec.raw)
                            else -> ComingPage(open, sec)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the business rail beside the page for the section that is open.
 * Draws nothing when no business is open.
 */
@Composable
fun MoneyPreviewShell() {
    Nav.paint()
    val open = Nav.business ?: return
    Box(
        Modifier
            .fillMaxSize()
            .background(Look.paper)
    ) {
        Row(
            Modifier
                .fillMaxSize(), verticalAlignment = Alignment.Top) {
            BRail(open)
            val sec = Nav.section
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // Restart the page host whenever the business or section changes.
                key(open.id, sec) {
                    // The PagesHost flag is false for every section in this shell.
                    PagesHost(false) {
                        when (sec) {
                            PanelSection.Settings    -> SettingsPage(open)
                            PanelSection.Payments    -> PaymentsPage(open)
                            PanelSection.Cards       -> CardsPage(open)
                            PanelSection.Connectors  -> ConnectorsPage(open)
                            // The money page sits on a Look.sheet background that fills the area,
                            // instead of the paper background behind the rail.
                            PanelSection.Money       -> Box(Modifier.fillMaxSize().background(Look.sheet)) { MoneyPage(open) }
                            else                     -> ComingPage(open, sec)
                        }
                    }
                }
            }
        }

    }
}

/**
 * Draws the rail beside the Agents or Settings page for the open business, sends every other
 * section to ComingPage, and draws nothing when no business is open.
 */
@Composable
fun AgentsPreviewShell() {
    Nav.paint()
    val biz = Nav.business ?: return
    Box(Modifier.fillMaxSize().background(Look.paper), contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxSize()) {
            BRail(biz)
            val section = Nav.section
            Box(Modifier.weight(1f).fillMaxHeight()) {
                key(biz.id, section) {
                    // The PagesHost flag is true only when the Agents section is open.
                    PagesHost(section == PanelSection.Agents) {
                        when (section) {
                            PanelSection.Agents -> AgentsPage(biz)
                            PanelSection.Settings -> SettingsPage(biz)
                            else -> ComingPage(biz, section)
                        }
                    }
                }
            }
        }
    }
}

// Reader and writer helpers for the client panel's mutable UI state,
// and the routine that opens a chosen business.

private var MutableState<Boolean>.testing: Boolean
    get() = value
    set(v) { value = v }

/**
 * Each of these properties reads and writes the state's value directly, so round.round++ reads the
 * value and writes it back plus one (3 becomes 4), and any reader of that state recomposes.
 */
private var MutableState<Int>.round: Int
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.setUp: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Business>.business: Business
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.showBusinesses: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Pair<String, Unit>?>.addingFrom: Pair<String, Unit>?
    get() = value
    set(v) { value = v }

private var MutableState<Business?>.cloudOpen: Business?
    get() = value
    set(v) { value = v }

/**
 * Opens b along one of two paths chosen by b.isCloud, hides the businesses list in both, and ends
 * each path with Nav.open(b).
 */
internal fun openBusiness(
    scope: CoroutineScope,
    cloudOpen: MutableState<Business?>,
    showBusinesses: MutableState<Boolean>,
    round: MutableState<Int>,
    b: Business,
) {
    // Cloud path: it opens b on CloudShelf and records it in cloudOpen, and leaves BoxShelf,
    // BoxWatch and round as they are.
    if (b.isCloud) {
        CloudShelf.open(b)
        cloudOpen.value = b
        showBusinesses.showBusinesses = false
        Nav.open(b)
        return
    }
    // Box path: it closes the cloud shelf and clears cloudOpen first, so no cloud business stays
    // recorded as open while a Box business is in use.
    CloudShelf.close()
    cloudOpen.value = null
    BoxShelf.open(b.id)
    // The watch is reset to Fine with nothing found before the new look starts, so state from the
    // previous business does not carry over to this one.
    BoxWatch.state = BoxWatch.State.Fine
    BoxWatch.found = null
    showBusinesses.showBusinesses = false
    // The round counter goes up on every Box open, even when the same business is opened again.
    round.round++
    scope.launch { BoxWatch.look() }
    // Nav.open runs last, after the shelf and watch state for b have been set.
    Nav.open(b)
}
