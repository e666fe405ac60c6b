/*
 * Runs the systems page load in a fixed order: reload Pulse, run askFromHere over list and state,
 * read biz's tools into tl and toolsNote, then call setSystemsChecking with false.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Service
import au.ixterio.vantage.model.Business
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

internal class SystemsPageLoad(
    private val list: List<Service>,
    private val state: SnapshotStateMap<String, Pair<Boolean, Int?>>,
    private val biz: Business,
    private val tl: MutableState<List<BoxConnectors.Service>?>,
    private val toolsNote: MutableState<String?>,
    private val checking: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        Pulse.load()
        askFromHere(list, state)
        readTools(biz, tl, toolsNote)
        // Called last, so it runs only after the three calls above have returned; nothing here
        // catches exceptions, so a throw from any of them skips it.
        setSystemsChecking(checking, false)
    }
}
