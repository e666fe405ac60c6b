/*
 * Builds Compose panel functions for store data and keeps them as fixed values in one object. The
 * customers builder takes an orders reader and reloads the orders whenever the round number
 * changes. It then turns the loaded orders and the customer list into summary figures and a card.
 * The order result and a failure flag live in two remembered states: the launched load writes them
 * and the panel reads them on each recomposition. The products, no-orders and orders panels are
 * taken from elsewhere and, like the customers panel, are exposed only through the getter
 * functions.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.twotone.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.theme.Look

import java.time.ZonedDateTime

object ComposableSingletons_BoxStoreKt {
    /**
     * Customers panel for one round. "New" counts only customers whose since date is non-null and
     * falls within the last 30 days; "Came back" counts non-empty keys in the order counts with
     * more than one order. The orders come from [readOrders]: the box's, or a shop's own store's.
     */
    fun customers(readOrders: suspend () -> BoxStore.Answer<BoxStore.Orders>): @Composable (BoxStore.Customers, Int) -> Unit =
        { c: BoxStore.Customers, round: Int ->
            // Load the orders again for every round, so returning customers can be counted.
            val ordersState: MutableState<BoxStore.Orders?> = remember { mutableStateOf(null) }
            val noOrdersState = remember { mutableStateOf(false) }
            LaunchedEffect(round) { run {
                // If the load throws, the failure flag is set so that "Came back" reports that the
                // orders could not be read instead of staying on "reading their orders". The
                // exception itself is dropped.
                try {
                    // Both states are remembered, so a new round reuses the same holders.
                    // LaunchedEffect cancels the previous round's load when the key changes.
                    BoxStore.loadOrders(ordersState, noOrdersState, readOrders)
                } catch (_: Exception) {
                    writeNoOrders(noOrdersState, true)
                }
            } }
            val orders = readOrders(ordersState)
            val ordersList = orders?.orders ?: emptyList()
            val counts = BoxStore.orderCounts(ordersList)
            // The orders are complete once every order of the store has been read.
            val complete = readOrders(ordersState)?.let { it.orders.size >= it.count } ?: false
            val came = counts.entries.count { it.key.isNotEmpty() && it.value > 1 }

            val newAll =
                c.customers.count { BoxStore.date(it.since)?.isAfter(ZonedDateTime.now().minusDays(30)) == true }
            val withAccount = c.customers.count { it.account == true }
            Figures(
                listOf(
                    Fig(
                        "Customers",
                        String.format("%,d", c.count),
                        if (withAccount == 0) "none with an account" else "$withAccount with an account"
                    ),
                    Fig(
                        "New",
                        newAll.toString(),
                        "in the last 30 days",
                        if (newAll > 0) Look.good else null
                    ),
                    Fig(
                        "Came back",
                        if (readOrders(ordersState) == null) "0" else came.toString(),
                        when {
                            // Loaded orders take precedence over the failure flag, and the flag is
                            // checked only while no orders are held. For example, counts of {"a":
                            // 3, "": 2, "b": 1} give 1, because the empty key is skipped and "b"
                            // bought once; before any orders arrive the figure shows "0".
                            readOrders(ordersState) != null -> "bought more than once"
                            readNoOrders(noOrdersState) -> "orders could not be read"
                            else -> "reading their orders"
                        }
                    ),
                )
            )
            StoreCard(
                "Newest first", PanelSection.Customers.railIcon,
                if (c.customers.isEmpty()) null else if (c.customers.size < c.count) "${c.customers.size} of ${
                    String.format(
                        "%,d",
                        c.count
                    )
                }" else "${String.format("%,d", c.count)} in all",
            ) {
                // The card body receives the per-key order counts and the completeness flag. For
                // example, 40 orders read out of a store count of 120 gives complete = false.
                storeCardContent(c, counts, ordersState, complete)
            }
        }

    /**
     * The default customers panel reads its orders from BoxStore.orders(), the box's own store.
     */
    private var `lambda$806260800`: @Composable (BoxStore.Customers, Int) -> Unit = customers { BoxStore.orders() }

    private val `lambda$447553306`: @Composable (BoxStore.Products, Int) -> Unit = ComposableSingletonsBoxStoreKt.storeProducts

    private val `lambda$1555931791`: @Composable ColumnScope.() -> Unit = ComposableSingletonsBoxStoreKt.noOrdersYet

    private val `lambda$1695480988`: @Composable (BoxStore.Orders, Int) -> Unit = ordersPanel

    /**
     * Each getter returns the value held in the matching private field.
     */
    fun `getLambda$447553306$vantage_desktop`(): @Composable (BoxStore.Products, Int) -> Unit = `lambda$447553306`

    fun `getLambda$1555931791$vantage_desktop`(): @Composable ColumnScope.() -> Unit = `lambda$1555931791`

    fun `getLambda$1695480988$vantage_desktop`(): @Composable (BoxStore.Orders, Int) -> Unit = `lambda$1695480988`

    fun `getLambda$806260800$vantage_desktop`(): @Composable (BoxStore.Customers, Int) -> Unit = `lambda$806260800`

    /**
     * These helpers only get or set the state's value. Reading a value inside a composable
     * subscribes that composable to later writes.
     */
    private fun readOrders(state: MutableState<BoxStore.Orders?>): BoxStore.Orders? {
        return state.value
    }

    private fun writeOrders(state: MutableState<BoxStore.Orders?>, orders: BoxStore.Orders?) {
        state.value = orders
    }

    private fun readNoOrders(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun writeNoOrders(state: MutableState<Boolean>, noOrders: Boolean) {
        state.value = noOrders
    }
}
