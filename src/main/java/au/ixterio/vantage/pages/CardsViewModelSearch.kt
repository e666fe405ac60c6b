package au.ixterio.vantage.pages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// The merchant pick list: type, and matching merchants are fetched as you go.
internal suspend fun CS.searchMerchants(scope: CoroutineScope, q: String, src: String) {
    delay(280)                                          // type, then we ask
    val got = AirwallexCards.merchants(q, src)
    if (!scope.isActive) return                         // cancelled while we waited
    merchantHits   = got
    // Hits and the query they answer are set together, and only when the search was not cancelled.
    merchantFor    = q
}
