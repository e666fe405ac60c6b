package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Book a connector call and hand back the saved booking. On failure the
 *  reason is shown, the pick is cleared and the slots are loaded again. */
suspend fun bookConnectCall(
    slot: ConnectCall.Slot,
    tools: List<String>,
    free: Boolean,
    price: Int,
    done: (ConnectCall.Slot) -> Unit,
    booking: MutableState<Boolean>,
    problem: MutableState<String?>,
    picked: MutableState<ConnectCall.Slot?>,
    loaded: MutableState<ConnectCall.Slots?>,
    day: MutableState<String?>,
) {
    // Booking is reset on both outcomes before the callback or reload runs.
    ConnectCall.book(slot, tools, free, price)
        .onSuccess { saved ->
            booking.value = false
            done(saved)
        }
        .onFailure { e ->
            booking.value = false
            problem.value = e.message
            // The pick is cleared before reloading, so no slot stays selected from the replaced
            // list.
            picked.value = null
            loadSlots(loaded, problem, day)
        }
}
