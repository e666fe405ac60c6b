package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads the Cafe page for a business: reads the cafe answer and the phone listing concurrently
 * and writes the results into the screen state.
 */
suspend fun CoroutineScope.loadCafeHome(
    business: Business,
    answer: MutableState<CafeHome.Answer?>,
    assistant: MutableState<String?>,
    callsToday: MutableState<Int?>,
) {
    // The cafe answer and the phone listing are fetched concurrently.
    val answerAsync = async { CafeHome.read() }
    val listingAsync = async { Phone.listing(business) }
    // The answer is stored before the listing is awaited, so it can show while the listing is
    // still loading.
    answer.value = answerAsync.await()
    // Every call is compared against this one date, even if the listing arrives after midnight.
    val today = LocalDate.now()
    val listing = listingAsync.await()
    assistant.value = listing?.assistant?.takeIf { it.isNotBlank() }
    // With no listing the count stays null, not zero. Call times are epoch milliseconds read in
    // the device's time zone.
    callsToday.value =  // incoming calls made today
        listing?.calls?.count { !it.outgoing &&
            Instant.ofEpochMilli(it.at.toLong()).atZone(ZoneId.systemDefault())
                .toLocalDate() == today }
}
