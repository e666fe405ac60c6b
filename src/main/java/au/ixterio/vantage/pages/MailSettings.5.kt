package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch

@Composable
private fun RecordConsentPage(q: String, done: () -> Unit) {
    val email = remember { mutableStateOf("") }
    val how = remember { mutableStateOf("") }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Recording is only offered once an address and the way consent was given are filled in.
    val ready = email.value.contains("@") && how.value.isNotEmpty()
    // Keyed on ready so the handler is rebuilt when the form changes state; otherwise a stale
    // lambda would keep the old answer.
    val record = remember(ready, scope, q, done) {
        {
            // The state holders go to submitConsent, not their current strings.
            if (ready) scope.launch { submitConsent(q, done, email, how, problem) }
        }
    }
    PageTop("Someone who agreed", "The Spam Act asks for this. One-to-one emails and invoices don't need it.") {
        PageButton("Not now", onClick = done)
        // The alpha only dims the button, which stays clickable; the ready check inside record is
        // what stops an incomplete form from submitting.
        Box(Modifier.alpha(if (ready) 1f else 0.45f)) {
            PageButton("Record it", "checkmark", true, record)
        }
    }
    Column(Modifier.widthIn(max = sdp(520f)).padding(top = sdp(28f)), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Boxed("Email address", "name@example.com", email.value, { email.value = it })
        Boxed("How they agreed", "Ticked \"keep me posted\" at checkout, 1 Oct 2026", how.value, { how.value = it })
        // Shows only while problem holds a message.
        problem.value?.let { T(it, Look.inter(12f, W.Medium), Look.bad) }
    }
}
