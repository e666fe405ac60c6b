package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.House
import au.ixterio.vantage.pages.AgentsPage
import au.ixterio.vantage.pages.BHome
import au.ixterio.vantage.pages.BSearchPanel
import au.ixterio.vantage.pages.CafeHomePage
import au.ixterio.vantage.pages.CallsPage
import au.ixterio.vantage.pages.CalendarPage
import au.ixterio.vantage.pages.CardsPage
import au.ixterio.vantage.pages.ComingPage
import au.ixterio.vantage.pages.ConnectorsPage
import au.ixterio.vantage.pages.InboxPage
import au.ixterio.vantage.pages.KitchenPage
import au.ixterio.vantage.pages.MoneyPage
import au.ixterio.vantage.pages.PaymentsPage
import au.ixterio.vantage.pages.QuotePage
import au.ixterio.vantage.pages.SearchPanel
import au.ixterio.vantage.pages.SettingsPage
import au.ixterio.vantage.pages.StoreCustomersPage
import au.ixterio.vantage.pages.StorePage
import au.ixterio.vantage.pages.TablesPage
import au.ixterio.vantage.pages.ClientsPage
import au.ixterio.vantage.pages.SystemsPage
import au.ixterio.vantage.pages.WorkPage
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ControlPanel — the panel's whole frame.
@Composable
fun ControlPanel() {
    // Seeded from House.on once when first composed; after that only the wake screen's callback
    // sets it.
    var connected by remember { mutableStateOf(House.on) }
    // A scope for the waiting screen's button to start the work with.
    val scope = rememberCoroutineScope()

    // STEP 1 — the wake screen. Open until the house wakes.
    if (!connected) {
        // The wake button starts the watchers here, and the LaunchedEffect below calls
        // startWatching again once this screen gives way; the watching flag turns that second call
        // into a no-op.
        ClientPanel { connected = true; scope.launch { startWatching(scope) } }
        // Ends this composition early, so none of the effects or frame below exist until connected
        // is true.
        return
    }

    // STEP 2 — the lobby, business detail, the pages.
    // Wire the house alerts + the rest once the house wakes.
    LaunchedEffect(Unit) { startWatching(this) }

    // While a business is open, watch it for work happening there. Keyed on
    // the id so switching business re-aims it.
    LaunchedEffect(Nav.business?.id) { Pulse.watch(Nav.business, this) }

    // An alert asks to open a business: land there and show its Agents.
    LaunchedEffect(AgentWatch.opening) {
        // Only the first component of opening is used; a null opening does nothing.
        val (bizId) = AgentWatch.opening ?: return@LaunchedEffect
        // An id not yet in Businesses.all is ignored rather than opened.
        Businesses.all.firstOrNull { it.id == bizId }?.let { biz ->
            if (Nav.business?.id != biz.id) Nav.land(biz)
            Nav.go(PanelSection.Agents)
        }
    }

    Nav.paint()

    Box(Modifier.fillMaxSize().background(Look.paper)) {
        // Inside a business: the rail on the left, the section on the
        // right. Otherwise the lobby.
        val biz = Nav.business
        if (biz != null) {
            Row(Modifier.fillMaxSize()) {
                BRail(biz)
                // `key` swaps the whole page the instant the business OR
                // the section changes — a new subject gets a new page,
                // not a fresh look at the old one.
                val sec = Nav.section
                // Only Home and Agents are framed.
                val framed = sec == PanelSection.Home || sec == PanelSection.Agents
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    key(biz.id, sec) {
                        // framed is true only for Home and Agents; every other section is passed
                        // false.
                        PagesHost(framed) {
                            when (sec) {
                                PanelSection.Home -> if (biz.isCafe) CafeHomePage(biz) else BHome(biz)
                                PanelSection.Kitchen -> KitchenPage(biz)
                                PanelSection.Tables -> TablesPage(biz)
                                PanelSection.Settings -> SettingsPage(biz)
                                PanelSection.Inbox -> InboxPage(biz)
                                PanelSection.Calls -> CallsPage(biz)
                                PanelSection.Calendar -> CalendarPage(biz)
                                PanelSection.Agents -> AgentsPage(biz)
                                // The store's customer page needs both the shop kind and a store
                                // API; a shop without one falls back to ClientsPage.
                                PanelSection.Clients ->
                                    if (biz.kind == "shop" && biz.storeApi != null) StoreCustomersPage(biz)
                                    else ClientsPage(biz)
                                PanelSection.Store -> StorePage(biz)
                                PanelSection.Quote ->
                                    if (biz.id == "ixterio") QuotePage(biz) else ComingPage(biz, sec)
                                PanelSection.Money -> MoneyPage(biz)
                                PanelSection.Payments -> PaymentsPage(biz)
                                PanelSection.Cards -> CardsPage(biz)
                                PanelSection.Work -> WorkPage(biz)
                                PanelSection.Systems -> SystemsPage(biz)
                                PanelSection.Connectors -> ConnectorsPage(biz)
                                else -> ComingPage(biz, sec)
                            }
                        }
                    }
                    // The search panel, over the page, where the business has it
                    // and it is open.
                    if (SearchPanel.on(biz) && SearchPanel.open) BSearchPanel(biz)
                }
            }
        } else if (Nav.settingsFromLobby) {
            // Settings opened from the lobby — the page with no business.
            Row(Modifier.fillMaxSize()) {
                // The back callback clears the flag, which returns the frame to the lobby.
                SettingsPage(null) { Nav.settingsFromLobby = false }
            }
        } else {
            Lobby()
        }
        // Opening a business shows its splash over everything, then drops
        // you in.
        Nav.entering?.let { biz ->
            Splash(biz, landed = { Nav.land(biz) }, done = { Nav.entering = null })
        }
    }
}

private fun Float.dp(): Dp = Dp(this)

// startWatching starts the background loads and watchers. Runs once.
private var watching = false
/**
 * Runs its body at most once per process: watching is never reset, so any later call does nothing,
 * even one with a new scope.
 */
suspend fun startWatching(scope: kotlinx.coroutines.CoroutineScope) {
    if (watching) return
    // Set before anything launches, so a second call arriving while these start returns at once.
    watching = true

    // The lobby list.
    scope.launch { Businesses.refresh() }

    // The owner's first name.
    scope.launch { FirstName.load() }

    // What each business is owed.
    scope.launch { Quotes.loadOwing() }

    // The crew's own alerts.
    AgentWatch.start(scope)

    // Watch the open business for work happening there (see Pulse).
    Pulse.start(scope)

    // Open the business named by `startIn`, if none is open yet.
    Businesses.all.firstOrNull { it.id == AppSettings.startIn }?.let {
        // Reads Businesses.all as it stands when this line runs, not after the refresh launched
        // above; an id absent then opens nothing. A business already open is never replaced.
        if (Nav.business == null) Nav.land(it)
    }
}
