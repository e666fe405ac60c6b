package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Loads the orders through [read]; on failure keeps the last ones and flags noOrders only when none were loaded yet. */
internal suspend fun BoxStore.loadOrders(orders: MutableState<BoxStore.Orders?>, noOrders: MutableState<Boolean>, read: suspend () -> BoxStore.Answer<BoxStore.Orders>) {
    val result = read()
    // The cast assumes a Got from read() holds Orders; anything else throws ClassCastException.
    if (result is BoxStore.Answer.Got) { orders.value = result.value as BoxStore.Orders; noOrders.value = false }
    else if (orders.value == null) noOrders.value = true
}
