package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

/**
 * All state is owned by the caller and passed in as MutableState, so this form keeps nothing of
 * its own between recompositions.
 */
@Composable
private fun connectStoreCardForm(
    ready: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    problem: MutableState<String?>,
    connected: () -> Unit,
    address: MutableState<String>,
    key: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(18f))) {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            T(
                text = "Connect your store",
                style = Look.inter(22f, W.Bold, -0.4f),
                color = Look.ink,
            )
        }

        // ----- The steps, in plain language -----
        Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
            StoreStep(
                n = 1,
                parts = listOf(
                    "Open your store's admin in your browser." to false,
                ),
            )
            StoreStep(
                n = 2,
                parts = listOf(
                    "Go to " to false,
                    "Settings" to true,
                    ", then " to false,
                    "Secret API Keys" to true,
                    ", and press Create. Call it Vantage." to false,
                ),
            )
            StoreStep(
                n = 3,
                parts = listOf(
                    "Copy the key it shows (it starts with " to false,
                    "sk_" to true,
                    ") and paste it below." to false,
                ),
            )
        }

        // ----- The two fields -----
        StoreField(
            label = "Store admin address",
            icon = "globe",
            hint = "admin.yourstore.com.au",
            text = address.value,
            set = { address.value = it },
            secret = false,
            submit = { go(ready, scope, working, problem, connected, address, key) },
        )
        // Both fields and the button call go with the same arguments, so Enter in either field
        // starts the same connect as a click. This submit isn't gated on ready here; ready is
        // passed to go.
        StoreField(
            label = "Admin key",
            icon = "key.fill",
            hint = "Starts with sk_",
            text = key.value,
            set = { key.value = it },
            secret = true,
            submit = { go(ready, scope, working, problem, connected, address, key) },
        )

        // The error line appears only while problem holds text; setting it to null removes it.
        problem.value?.let {
            T(
                text = it,
                style = Look.inter(13f, W.Medium),
                color = Look.bad,
            )
        }

        // Clicks are blocked unless the caller reports ready and no check is running. The label
        // switches while working is true.
        PillButton(
            label = if (working.value) "Checking your store\u2026" else "Connect my store",
            icon = "link",
            enabled = ready && !working.value,
        ) { go(ready, scope, working, problem, connected, address, key) }
    }
}
