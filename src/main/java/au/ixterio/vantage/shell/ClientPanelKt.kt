package au.ixterio.vantage.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import au.ixterio.vantage.net.BoxConnection
import au.ixterio.vantage.net.BoxPass
import au.ixterio.vantage.net.BoxShelf
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.CloudShelf
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.net.isCloud
import au.ixterio.vantage.pages.AccessKeyScreen
import au.ixterio.vantage.pages.CloudNameBusinessPage
import au.ixterio.vantage.pages.CloudTrustPage
import au.ixterio.vantage.pages.CloudUnreachable
import au.ixterio.vantage.pages.ConnectBoxCard
import au.ixterio.vantage.model.Business
import androidx.compose.ui.Alignment
import au.ixterio.vantage.pages.LoginPage
import au.ixterio.vantage.pages.SetupPlan
import au.ixterio.vantage.theme.Look

// Top-level client flow: settles old stored sessions once, picks the screen to show
// (access key, login, trust, naming, business view, waiting or unreachable), and
// starts the account's background work.
@Composable
fun ClientPanel(houseKey: () -> Unit) {
    // Runs once, on first composition.
    remember {
        // Wrapped in remember so old sessions are settled on the first composition only, not on
        // every recomposition; the true is just the remembered value.
        BoxShelf.settleOld()
        true
    }

    // Set when IXTERIO_CONNECT is "key": the access-key screen shows first.
    var testing by remember { mutableStateOf(System.getenv("IXTERIO_CONNECT") == "key") }
    // Bumped to re-read the paired business and its setup state.
    val roundState = remember { mutableStateOf(0) }
    var round by roundState
    // The box business whose three keys are asked for again after signing in again.
    var pairingFor by remember { mutableStateOf<Business?>(null) }
    // The business paired through the stored box pass; none when IXTERIO_LOGIN is set.
    val flightBusiness = remember(round) {
        // Any value of IXTERIO_LOGIN skips the stored pass and forces the sign-in path.
        if (System.getenv("IXTERIO_LOGIN") != null) return@remember null
        BoxPass.load()?.let { BoxConnection.business() }
    }
    // True for a paired business whose stored setup plan is missing or finished.
    var showSetup by remember(round) {
        mutableStateOf(flightBusiness != null && SetupPlan.load()?.finished != false)
    }
    // The paired business, replaced by matching box updates.
    var business by remember(round) { mutableStateOf(flightBusiness) }
    // The business picker, opened through Nav.chooseBusiness.
    val showBusinessesState = remember { mutableStateOf(false) }
    var showBusinesses by showBusinessesState
    // Set by the picker's create action; while set, the naming page shows.
    var addingFrom by remember { mutableStateOf<Pair<String?, Unit>?>(null) }
    // Set while the first business is being made, until it opens.
    var naming by remember { mutableStateOf(false) }
    val cloudScope = rememberCoroutineScope()
    // The cloud business whose page is open; none shows the waiting, unreachable
    // or naming page.
    val cloudOpenState = remember { mutableStateOf(CloudShelf.openBusiness) }
    var cloudOpen by cloudOpenState
    // Lets other screens open the business picker through Nav.
    Nav.chooseBusiness = remember { { showBusinesses = true } }
    // A box update to the paired business replaces it and refreshes Nav.
    val fresh = BoxWatch.updated
    LaunchedEffect(fresh) {
        BoxWatch.updated?.let { f ->
            if (f.id == business?.id) { business = f; Nav.refresh(f) }
        }
    }
    // Returning here means the sign-in check and every effect below never start while the
    // access-key screen shows.
    if (testing) {
        AccessKeyScreen(back = { testing = false }, done = houseKey)
        return
    }
    // Signing out resets the cloud account and closes the open business.
    LaunchedEffect(DigiAccount.open) {
        // Keyed on the open flag, so this also runs on the first composition and resets a start
        // that is already signed out.
        if (!DigiAccount.open) { CloudAccount.reset(); cloudOpen = null }
    }
    val signedIn = DigiAccount.open
    if (!signedIn) {
        LoginPage()
        return
    }
    // Links the open box for each signed-in user.
    LaunchedEffect(DigiAccount.session?.userId) {
        DigiAccount.linkOpenBox()
    }
    // Starts the cloud account for each signed-in user.
    LaunchedEffect(DigiAccount.session?.userId) { CloudAccount.start(cloudScope) }
    // The device must be trusted before the cloud shell opens.
    if (CloudAccount.mustTrust) {
        CloudTrustPage()
        return
    }

    // With nothing open and nothing being named, the first cloud business opens.
    val businesses = CloudAccount.businesses
    LaunchedEffect(businesses) {
        // The naming check keeps a business the user is naming, from the picker or as the first,
        // from being replaced by the first listed one; a box open in its own frame stays too.
        if (cloudOpen == null && addingFrom == null && !naming && !(showSetup && business != null)) {
            CloudAccount.businesses.firstOrNull()?.let { s ->
                val nb = CloudShelf.business(s)
                CloudShelf.open(nb)
                cloudOpen = nb
                Nav.open(nb)
            }
        }
    }
    // Naming a business started from the picker; the new business opens.
    addingFrom?.let { _ ->
        CloudNameBusinessPage(
            onCancel = { addingFrom = null },
            onNamed = { nb ->
                // A counter made here opens in its own frame.
                if (!nb.isCloud) {
                    addingFrom = null
                    return@CloudNameBusinessPage openBusiness(cloudScope, cloudOpenState, showBusinessesState, roundState, nb)
                }
                CloudShelf.open(nb)
                cloudOpen = nb
                addingFrom = null
                showBusinesses = false
                Nav.open(nb)
            },
        )
        // Each early return keeps exactly one page composed; effects declared after it are not
        // started on that pass.
        return
    }

    cloudOpen?.let { cb ->
        when {
            // Adding from the picker sets addingFrom, so the naming page takes over on the next
            // composition.
            showBusinesses -> BusinessesPage(
                current = cb.id,
                choose = { pick -> openBusiness(cloudScope, cloudOpenState, showBusinessesState, roundState, pick) },
                add = { showBusinesses = false; addingFrom = null to Unit },
                close = { showBusinesses = false },
            )

            else -> CloudBusiness(cb)
        }
        return
    }

    // Signing in again to a box: its address, secret key and licence key, then the box decides.
    pairingFor?.let { b ->
        Box(Modifier.fillMaxSize().background(Look.paper), contentAlignment = Alignment.Center) {
            ConnectBoxCard { f ->
                BoxShelf.settle(b.id)
                BoxConnection.save(b, f.address)
                pairingFor = null
                round++
            }
        }
        return
    }

    // With no cloud business open, a paired box whose setup is done opens in its working shape.
    // Signing in again sets its pass aside, as signing out of a box does, and reads the shelf
    // again.
    if (showSetup) business?.let { b ->
        // Its rail's "Switch business" opens the picker here too.
        if (showBusinesses) return BusinessesPage(
            current = b.id,
            choose = { pick -> openBusiness(cloudScope, cloudOpenState, showBusinessesState, roundState, pick) },
            add = { showBusinesses = false; addingFrom = null to Unit },
            close = { showBusinesses = false },
        )
        BoxBusiness(b, signInAgain = {
            BoxPass.setAside(); BoxConnection.setAside(); SetupPlan.setAside()
            BoxShelf.afterSignOut()
            BoxWatch.state = BoxWatch.State.Fine
            // The box pairs again into a folder of its own, filed under the same business.
            BoxShelf.beginAdding()
            pairingFor = b
            round++
        })
        return
    }

    // Signed in with no business open: a blank page while waiting, the unreachable
    // page when the cloud can't be reached, otherwise naming a first business.
    if (CloudAccount.waiting) {
        // A blank paper-coloured page rather than a spinner while the cloud account loads.
        Box(Modifier.fillMaxSize().background(Look.paper))
        return
    }
    if (CloudAccount.phase == CloudAccount.Phase.Unreachable) {
        CloudUnreachable()
        return
    }
    CloudNameBusinessPage(
        onMaking = { naming = true },
        onNamed = { nb ->
            naming = false
            if (!nb.isCloud) return@CloudNameBusinessPage openBusiness(cloudScope, cloudOpenState, showBusinessesState, roundState, nb)
            CloudShelf.open(nb)
            cloudOpen = nb
            Nav.open(nb)
        },
    )
}
