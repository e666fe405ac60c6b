package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun rememberTick(periodMillis: Long): Instant {
    var now by remember { mutableStateOf(Instant.now()) }
    // Keyed on periodMillis, so a new period cancels this loop and starts another; it also stops
    // when the composable leaves composition.
    LaunchedEffect(periodMillis) {
        while (true) {
            delay(periodMillis)
            now = Instant.now()
        }
    }
    return now
}

@Composable
fun KitchenPage() {
    var kitchen by remember { mutableStateOf(Kitchen.State()) }
    var noCafe by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var tapNote by remember { mutableStateOf<String?>(null) }
    var readAt by remember { mutableStateOf<Instant?>(null) }
    var round by remember { mutableStateOf(0) }
    var stamp by remember { mutableStateOf(0) }
    // ids of orders with a tap still in flight
    val busy = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()

    // one tap per order at a time; the returned note is shown and later cleared
    fun tap(o: Kitchen.Order, action: String) {
        // Check and add run together before launching, so a second tap on the same order is
        // dropped.
        if (o.id in busy) return
        busy += o.id
        scope.launch {
            val note = Kitchen.tap(o.id, action)
            // The order is freed before the note is shown, so a repeat tap is possible as soon as
            // the result appears.
            busy -= o.id
            tapNote = note
            round++
            if (note != null) {
                // clear the note after a while unless a newer one replaced it
                delay(8000)
                // Compared by string equality, so a newer note with the same text is also cleared
                // by this older timer.
                if (tapNote == note) tapNote = null
            }
        }
    }
}

@Composable
fun KitchenLoad() {
    var changing by remember { mutableStateOf(false) }
}

@Composable
fun LimitField(save: suspend (Int) -> String?) {
    var text by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // saves the value unless a save is already running; the result is the problem to show, if any
    fun go(value: Int?) {
        // A null value saves nothing and leaves the current problem shown.
        val n = value ?: return
        if (working) return
        working = true
        problem = null
        scope.launch {
            // A null result clears the problem.
            problem = save(n)
            working = false
        }
    }
}

@Composable
fun UpcomingOrdersPage() {
    var kitchen by remember { mutableStateOf(Kitchen.State()) }
    var problem by remember { mutableStateOf<String?>(null) }
}
