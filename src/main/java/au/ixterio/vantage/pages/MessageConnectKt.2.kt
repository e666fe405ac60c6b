package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import kotlinx.coroutines.launch

/**
 * A connect step that takes a pasted token: the steps to get one, the
 * manifest to copy when there is one, the token field and a link to the
 * provider's page.
 */
@Composable
private fun TokenStep(
    app: String,
    steps: List<String>,
    label: String,
    hint: String,
    link: String,
    linkLabel: String,
    manifest: String?,
    done: () -> Unit,
) {
    var token by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // At least 12 characters, and for Slack it has to be the bot token.
    val ready = token.trim().length >= 12 && (app != "slack" || token.trim().startsWith("xoxb-"))

    // Hands the token to the agent to check, then finishes the step or shows why not.
    fun go() {
        // Field also calls this on submit, so readiness is checked here too, not only through the
        // disabled button.
        if (!ready) return
        working = true
        // Drops the last message so it doesn't linger during a new check.
        problem = null
        scope.launch {
            val reply = askAgent(validateAsk(app, token.trim()), 240)
            // Reset before any outcome so Connect works again after a failure.
            working = false
            // A reply that is neither accepted nor rejected is shown as a reach failure, not a bad
            // token.
            if (validateOk(reply)) done()
            else problem =
                if (validateRejected(reply))
                    "${displayName(app)} didn't accept that token. Copy it again."
                else "I couldn't reach that just now. Try again."
        }
    }

    Steps(steps)
    if (manifest != null) CopyWell("The manifest", manifest, 16)
    Field(label, hint, "key", token, { token = it }, secret = true, ::go)
    // Blank input shows no warning; the trimmed prefix check matches ready.
    if (app == "slack" && token.isNotBlank() && !token.trim().startsWith("xoxb-")) {
        T("That isn't the bot token. It starts with xoxb-.", Look.inter(13f), Look.warn)
    }
    Problem(problem)
    Actions("Connect", ready, working, ::go) {
        PillButton(linkLabel, "arrow.up.right") { browse(link) }
    }
}
