/*
 * Binds sc and sa so each call forwards its Occurrence and string, along with them, to moneyAct.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Occurrence
import kotlinx.coroutines.CoroutineScope

class MoneyActRef2(private val sc: CoroutineScope, private val sa: MutableState<String>) : (Occurrence, String) -> Unit {
    override fun invoke(o: Occurrence, d: String) { moneyAct(sc, sa, o, d) }
}
