/*
 * Runs the three BoxStore reads as concurrent children of the receiver scope and suspends until
 * every result is stored in its state.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Pull the three reads the home summary shows, in parallel.
suspend fun CoroutineScope.loadBoxHome(
    orders: MutableState<BoxStore.Answer<BoxStore.Orders>?>,
    products: MutableState<BoxStore.Answer<BoxStore.Products>?>,
    customers: MutableState<BoxStore.Answer<BoxStore.Customers>?>,
) {
    val o = async { BoxStore.orders() }
    val p = async { BoxStore.products() }
    val cust = async { BoxStore.customers() }
    // The awaits run in a fixed order, so products and customers are published only after the
    // orders read returns.
    orders.value = o.await()
    products.value = p.await()
    customers.value = cust.await()
}
