/*
 * Renders a card form where the user enters a store address and access key, tests the connection,
 * and on success saves the store and notifies the caller. Remembered states hold the two inputs,
 * an in-flight flag and the last error message. The button's click handler runs
 * StoreClient.testConnection in a coroutine from rememberCoroutineScope. It then either passes the
 * result's token and info to AppRepository.connectStore and calls connected, or stores the failure
 * message for the banner. The repository is written only after a successful test, and connected
 * runs only after that write.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch

/** Card with the store address and access key form; [connected] runs after a successful connection test. */
@Composable
fun ConnectStoreCard(connected: () -> Unit) {
    val address  = remember { mutableStateOf("") }
    val apiKey   = remember { mutableStateOf("") }
    // True from the click until the test returns; it drives the button's loading state.
    val testing  = remember { mutableStateOf(false) }
    // Null means no banner is shown; otherwise it holds the message from the last failed test.
    val error    = remember { mutableStateOf<String?>(null) }
    val scope    = rememberCoroutineScope()
    // Recomputed on each recomposition because it reads both states. The key is measured after
    // trimming, so a 9-character key passes, but "  12345678  " (8 characters after trim) keeps
    // the button disabled.
    val canConnect = address.value.isNotBlank() && apiKey.value.trim().length > 8

    BCard(padding = 26f) {
        Box(
            modifier = Modifier.widthIn(max = sdp(560f)).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The form is built as a composable lambda and is only invoked once, inside the Box at
            // the end.
            val form: @Composable () -> Unit = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(sdp(14f)),
                ) {
                    Icon(Icons.Filled.VpnKey, null,
                        tint     = Color(0xFFFF5500),
                        modifier = Modifier.size(sdp(26f)),
                    )
                    Text("Connect your service",
                        color      = Color(0xFFFF5500),
                        fontSize   = 18.ssp,
                        fontWeight = FontWeight.ExtraBold)
                    Text("Connect Vantage to your $uxApimProduct to sync team data, submit expenses, and generate compliance notes — all in real time.",
                        color      = VColors.SubText,
                        fontSize   = 12.ssp,
                        lineHeight = 1.5.em)
                    LimitedField(
                        label       = "Store address",
                        value       = address.value,
                        onValueChange = { address.value = it },
                        placeholder = uxServiceEndpoint,
                        onMaxExceeded = { },
                    )
                    DigiTextField(
                        label         = "Access Key",
                        value         = apiKey.value,
                        onValueChange = { apiKey.value = it },
                        placeholder   = uxApiKeyPlaceholder,
                        maxLength     = uxApiKeyMaxLen,
                        icon          = Icons.Filled.VpnKey,
                        isPass = true,
                    )
                    // Each click clears this message before the new test starts, so the banner
                    // only shows the latest failure.
                    if (error.value != null) {
                        StatusBanner(error.value!!, type = BannerType.ERROR)
                    }
                    // canConnect gates enabled, while isLoading follows testing.
                    DigiButton("Connect",
                        onClick   = {
                            error.value = null
                            testing.value = true
                            scope.launch {
                                val result = StoreClient.testConnection(
                                    enteredUrl = address.value, key = apiKey.value
                                )
                                // Reset before branching, so loading stops on both success and
                                // failure.
                                testing.value = false
                                if (result.ok) {
                                    // Saves the entered address and key together with the token
                                    // and store info returned by the successful test.
                                    AppRepository.connectStore(
                                        enteredUrl   = address.value,
                                        apiKey       = apiKey.value,
                                        enteredToken = result.token,
                                        storeInfo    = result.info,
                                    )
                                    // Called only after connectStore returns, so the caller sees a
                                    // store that is already saved.
                                    connected()
                                } else error.value = result.message
                            }
                        },
                        enabled   = canConnect,
                        isLoading = testing.value,
                        icon      = Icons.Filled.VpnKey,
                    )
                }
            }
            form()
        }
    }
}
