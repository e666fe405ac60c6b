/*
 * Captures a coroutine scope and six MutableState holders so inboxPageCheckNow can be passed
 * around as a plain () -> Unit. Each call hands over the same captured holders, so anything it
 * writes reaches every reader of those states.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class InboxPageCheckNowAction(
        private val scope: CoroutineScope,
        private val refreshing: MutableState<Boolean>,
        private val group: MutableState<String>,
        private val address: MutableState<String>,
        private val listing: MutableState<Result<Listing>>,
        private val seen: MutableState<ReplySeen>,
        private val msgs: MutableState<MsgListing>,
) : () -> Unit {
        override fun invoke() {
            // The argument order must match inboxPageCheckNow's parameters; group and address are
            // both MutableState<String>, so swapping them would still compile.
            inboxPageCheckNow(scope, refreshing, group, address, listing, seen, msgs)
        }
}
