package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Loads the orders; on failure keeps the last ones and flags noOrders only when none were loaded yet. */
internal suspend fun BoxStore.loadOrders(orders: MutableState<BoxStore.Orders?>, noOrders: MutableState<Boolean>) {
    val result = BoxStore.orders()
    // The cast assumes a Got from orders() holds Orders; anything else throws ClassCastException.
    if (result is BoxStore.Answer.Got) { orders.value = result.value as BoxStore.Orders; noOrders.value = false }
    else if (orders.value == null) noOrders.value = true
}
