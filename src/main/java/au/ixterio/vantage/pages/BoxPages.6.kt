package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import kotlinx.coroutines.launch

/** Connect button for one tool; variant 0 is shown as the primary action.
 *  A finished connection bumps [round]. */
@Composable private fun ConnectButton(business: Business, deviceKey: String, variant: Int, round: MutableState<Int>) {
    // Keyed on business and deviceKey, so the same click handler is reused across recompositions
    // and rebuilt only when either changes.
    val go = remember(business, deviceKey) { { connectTool(business, deviceKey) { round.value++ } } }
    when (variant) {
        0 -> BPrimary("Connect", "link", onClick = go)
        else -> BQuiet("Connect", "link", onClick = go)
    }
}

/** Starts copying the business data unless a copy is already running,
 *  clearing the previous result and failure first. */
private fun startCopy(
    scope: kotlinx.coroutines.CoroutineScope,
    copying: androidx.compose.runtime.MutableState<Boolean>,
    failed: androidx.compose.runtime.MutableState<Boolean>,
    copied: androidx.compose.runtime.MutableState<java.io.File?>,
    business: Business
) {
    // The flag is set before the launch, so a second call made before the coroutine starts returns
    // here.
    if (copying.value) return
    copying.value = true
    failed.value = false
    copied.value = null
    scope.launch { copyTask(business, copied, failed, copying) }
}
