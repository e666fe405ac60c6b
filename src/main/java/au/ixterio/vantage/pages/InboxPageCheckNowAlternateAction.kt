/*
 * Holds a scope plus six MutableState references behind a () -> Unit and, on each invoke, runs
 * inboxPageCheckNow with exactly those references in a fixed order.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class InboxPageCheckNowAlternateAction(
        private val scope: CoroutineScope,
        private val refreshing: MutableState<Boolean>,
        private val group: MutableState<String>,
        private val address: MutableState<String>,
        private val listing: MutableState<Result<Listing>>,
        private val seen: MutableState<ReplySeen>,
        private val msgs: MutableState<MsgListing>,
) : () -> Unit {
        override fun invoke() {
            inboxPageCheckNow(scope, refreshing, group, address, listing, seen, msgs)
        }
}
