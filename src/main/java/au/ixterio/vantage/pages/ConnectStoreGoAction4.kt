/*
 * Packs the arguments for connectStoreCardGo into a no-argument function object; invoking it
 * forwards them in the order that function takes, with the connected callback last.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ConnectStoreGoAction4(
    private val ready: Boolean,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val connected: () -> Unit,
    private val address: MutableState<String>,
    private val key: MutableState<String>,
) : () -> Unit {
    /**
     * ready is a value fixed at construction, while the MutableState fields pass the shared state
     * objects themselves.
     */
    override fun invoke() = connectStoreCardGo(ready, scope, working, problem, address, key, connected)
}
