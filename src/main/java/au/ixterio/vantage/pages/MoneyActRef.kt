/*
 * Binds sc and sa into a two-argument callback that forwards each Occurrence and string to
 * moneyAct.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Occurrence
import kotlinx.coroutines.CoroutineScope

class MoneyActRef(private val sc: CoroutineScope, private val sa: MutableState<String>) : (Occurrence, String) -> Unit {
    override fun invoke(o: Occurrence, d: String) { moneyAct(sc, sa, o, d) }
}
