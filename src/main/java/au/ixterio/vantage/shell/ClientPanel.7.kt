package au.ixterio.vantage.shell

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxShelf
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.net.CloudShelf
import au.ixterio.vantage.net.isCloud
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reader and writer helpers for the client panel's mutable UI state,
// and the routine that opens a chosen business.

private var MutableState<Boolean>.testing: Boolean
    get() = value
    set(v) { value = v }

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

private fun openBusiness(
    scope: CoroutineScope,
    cloudOpen: MutableState<Business?>,
    showBusinesses: MutableState<Boolean>,
    round: MutableState<Int>,
    b: Business,
) {
    if (b.isCloud) {
        CloudShelf.open(b)
        cloudOpen.value = b
        showBusinesses.showBusinesses = false
        Nav.open(b)
        // Cloud businesses skip the watch reset and the round bump.
        return
    }
    // A local business closes any open cloud shelf and clears cloudOpen, so only one source stays
    // open.
    CloudShelf.close()
    cloudOpen.value = null
    BoxShelf.open(b.id)
    // Reset the watch state and findings before look() runs, so results from the previous business
    // don't carry over.
    BoxWatch.state = BoxWatch.State.Fine
    BoxWatch.found = null
    showBusinesses.showBusinesses = false
    // The new count marks this opening as distinct from the last one.
    round.round++
    scope.launch { BoxWatch.look() }
    Nav.open(b)
}
