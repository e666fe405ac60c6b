package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.min

private fun getThumb(img: MutableState<ImageBitmap?>) = img.value
private fun setThumb(img: MutableState<ImageBitmap?>, v: ImageBitmap?) { img.value = v }

private fun getReadAt(now: MutableState<Long>) = now.value
private fun setReadAt(now: MutableState<Long>, v: Long) { now.value = v }

// Placeholder bar shown while a reading is in progress.
@Composable
private fun readingBar(w: Float, h: Float) =
    Box(Modifier.widthIn(max = sdp(w)).fillMaxWidth().height(sdp(h))
        .background(Look.rule, RoundedCornerShape(min(8f, h / 2).dp)))
private fun getConnectAddress(address: MutableState<String>) = address.value
private fun setConnectAddress(address: MutableState<String>, v: String) { address.value = v }
private fun getConnectKey(key: MutableState<String>) = key.value
private fun setConnectKey(key: MutableState<String>, v: String) { key.value = v }
private fun getConnectWorking(working: MutableState<Boolean>) = working.value
private fun setConnectWorking(working: MutableState<Boolean>, v: Boolean) { working.value = v }
private fun getConnectProblem(problem: MutableState<String?>) = problem.value
private fun setConnectProblem(problem: MutableState<String?>, v: String?) { problem.value = v }

/** Tries the entered address and key; on success clears the key and reports back, otherwise shows why. */
internal fun connectStoreCardGo(
    ready: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    address: MutableState<String>,
    key: MutableState<String>,
    connected: () -> Unit
) {
    // Ignores the call while the form is not ready or a connect is already running, so repeated
    // taps start only one attempt.
    if (!ready || getConnectWorking(working)) return
    // Set before launching, so a second call made before the coroutine runs is already turned away
    // by the check above.
    setConnectWorking(working, true)
    // Clears the previous failure so an old message does not stay on screen during the new
    // attempt.
    setConnectProblem(problem, null)
    scope.launch {
        // A null result means success; any other value is the reason to show. Both fields are
        // trimmed, so stray spaces are not sent.
        val why = BoxStore.connect(getConnectAddress(address).trim(), getConnectKey(key).trim())
        // Reset on both outcomes, so the form can be submitted again after a failure.
        setConnectWorking(working, false)
        // The key is cleared only on success; the address is kept either way, and after a failure
        // the key is kept too.
        if (why == null) { setConnectKey(key, ""); connected() } else setConnectProblem(problem, why)
    }
}

private fun <T> getStoreAnswer(answer: MutableState<BoxStore.Answer<T>>) = answer.value
private fun <T> setStoreAnswer(answer: MutableState<BoxStore.Answer<T>>, v: BoxStore.Answer<T>) { answer.value = v }
private fun getStoreRound(round: MutableState<Int>) = round.value
private fun setStoreRound(round: MutableState<Int>, v: Int) { round.value = v }
private fun getStoreReadAt(readAt: MutableState<Long?>) = readAt.value
private fun setStoreReadAt(readAt: MutableState<Long?>, v: Long?) { readAt.value = v }
private fun getStoreReading(reading: MutableState<Boolean>) = reading.value
private fun setStoreReading(reading: MutableState<Boolean>, v: Boolean) { reading.value = v }

private fun getHomeOrders(orders: MutableState<BoxStore.Answer<BoxStore.Orders>?>) = orders.value
/**
 * These setters are internal while the matching getters stay private, so other files can only
 * assign the home answers, not read them here.
 */
internal fun setHomeOrders(orders: MutableState<BoxStore.Answer<BoxStore.Orders>?>, v: BoxStore.Answer<BoxStore.Orders>?) { orders.value = v }
private fun getHomeProducts(products: MutableState<BoxStore.Answer<BoxStore.Products>?>) = products.value
internal fun setHomeProducts(products: MutableState<BoxStore.Answer<BoxStore.Products>?>, v: BoxStore.Answer<BoxStore.Products>?) { products.value = v }
private fun getHomeCustomers(customers: MutableState<BoxStore.Answer<BoxStore.Customers>?>) = customers.value
internal fun setHomeCustomers(customers: MutableState<BoxStore.Answer<BoxStore.Customers>?>, v: BoxStore.Answer<BoxStore.Customers>?) { customers.value = v }

private fun getHomeRound(round: MutableState<Int>) = round.value
private fun setHomeRound(round: MutableState<Int>, v: Int) { round.value = v }

private fun getHomeReadAt(readAt: MutableState<Long?>) = readAt.value
private fun setHomeReadAt(readAt: MutableState<Long?>, v: Long?) { readAt.value = v }

private fun getHomeReading(reading: MutableState<Boolean>) = reading.value
private fun setHomeReading(reading: MutableState<Boolean>, v: Boolean) { reading.value = v }

// Fixed-size placeholder bar for the home page's reading state.
@Composable
private fun homeReadingBar(w: Float, h: Float) =
    Box(Modifier.size(sdp(w), sdp(h)).background(Look.sunk, RoundedCornerShape(6.dp)))
