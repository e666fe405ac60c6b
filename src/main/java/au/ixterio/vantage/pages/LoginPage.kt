package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.ui.press

/** The login prompt as a dimmed overlay over the current page. The press box keeps taps from
 *  reaching the app behind it. */
@Composable
fun LogInOver() {
    // When no prompt is asked for, nothing is composed and taps reach the page.
    if (!LogInAsk.showing) return
    // Once signed in, and no longer choosing a password, the prompt is done.
    val signedIn = DigiAccount.session != null && !DigiAccount.choosingPassword
    // Keyed on signedIn, so done() runs once each time it turns true, not on every recomposition.
    LaunchedEffect(signedIn) { if (signedIn) LogInAsk.done() }
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.34f))
            .press {}
            .onPreviewKeyEvent { false },
        contentAlignment = Alignment.Center,
    ) {
        // Closing drops the prompt without waiting for sign-in.
        LoginPage(close = { LogInAsk.close() })
    }
}
