package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI

/**
 * trim() drops the newlines around the raw string, so the text starts at "{" and ends at "}".
 */
val SLACK_MANIFEST = """
{
  "display_information": { "name": "Vantage", "description": "Brings your Slack messages into Vantage's Inbox." },
  "features": { "bot_user": { "display_name": "Vantage", "always_online": true } },
  "oauth_config": { "scopes": { "bot": [
    "im:history", "im:read", "mpim:history", "mpim:read", "channels:history", "channels:read",
    "groups:history", "groups:read", "chat:write", "users:read"
  ] } },
  "settings": { "org_deploy_enabled": false, "socket_mode_enabled": false, "token_rotation_enabled": false }
}
""".trim()

/**
 * An unknown app gives an empty string, which still takes a line under the title.
 */
fun msgGives(app: String): String = when (app) {
    "sms" -> "Texts to and from your business number"
    "imessage" -> "Your own iMessages, on a Mac"
    "web" -> "A chat box on your website"
    "slack" -> "Messages and channels you share with clients"
    "teams" -> "Your Teams chats"
    "telegram" -> "Chats you choose"
    else -> ""
}

/** Copies [text] to the system clipboard. */
private fun copy(text: String): Result<Unit> = runCatching {
    // Clipboard errors, such as a headless session, come back as a failed Result instead of being
    // thrown. A null owner means no notice is given when another program takes the clipboard.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/** Opens [url] in the OS default browser. */
private fun browse(url: String): Result<Unit> = runCatching {
    // Both an unsupported desktop and a malformed URL end up as a failed Result, not an exception.
    Desktop.getDesktop().browse(URI(url))
}

/** Connect page for one messaging app: loads its connection info from the box and shows that app's setup step. */
@Composable
fun MessageConnectPage(app: String, back: () -> Unit, done: () -> Unit) {
    var info by remember { mutableStateOf<JsonObject?>(null) }
    var infoProblem by remember { mutableStateOf<String?>(null) }
    // Keyed on app, so the lookup runs again whenever the page is shown for a different app.
    LaunchedEffect(app) {
        Messages.connectInfo(app)
            .onSuccess { info = it }
            .onFailure { t ->
                infoProblem = t.message
                // An empty object replaces null so the "Asking your box…" text goes away on
                // failure too. The failure message survives in infoProblem, which only the SMS
                // step receives.
                info = buildJsonObject { }
            }
    }

    Column(Modifier.padding(bottom = sdp(22f))) {
        Row(
            Modifier.press(onClick = back).padding(bottom = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SF("chevron.left", size = 13.5f * s, color = Look.ink3)
            T("Connected tools", Look.inter(13.5f, W.Medium), Look.ink3)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // symbol is called again below, and the !! there relies on it returning the same
            // non-null value.
            if (Messages.symbol(app) != null) {
                Box(
                    Modifier.size(sdp(42f)).background(Look.rule, RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center,
                ) { SF(Messages.symbol(app)!!, size = 18f * s, color = Look.ink2) }
            } else ConnectorLogo(app, sdp(42f))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                T("Connect ${Messages.name(app)}", Look.inter(24f, W.Bold, tracking = -0.5f), Look.ink)
                T(msgGives(app), Look.inter(13.5f), Look.ink3)
            }
        }
    }

    Column(Modifier.widthIn(max = sdp(640f)), verticalArrangement = Arrangement.spacedBy(sdp(16f))) {
        // Copied to a local so the null check can smart-cast; a delegated var cannot be
        // smart-cast.
        val i = info
        if (i == null) {
            T("Asking your box…", Look.inter(13.5f), Look.ink3)
        } else {
            val problem = str(i, "problem")
            if (problem != null) {
                Row(
                    Modifier.fillMaxWidth().background(Look.warn.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                        .padding(sdp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top,
                ) {
                    SF("exclamationmark.triangle", size = 12f * s, color = Look.warn, modifier = Modifier.padding(top = sdp(2f)))
                    // A problem with no final period gets a follow-up sentence. "Not installed"
                    // shows as "Not installed. Corelink sets it up on your box; then this
                    // connects." Text already ending in "." is shown as is.
                    T(
                        if (problem.endsWith(".")) problem else "$problem. Corelink sets it up on your box; then this connects.",
                        Look.inter(13.5f, W.Medium), Look.ink,
                    )
                }
            } else {
                // A "text" or "link" sent by the box replaces the built-in wording or URL for that
                // step.
                when (app) {
                    "telegram" -> TokenStep(
                        app,
                        listOf(
                            "In Telegram, open @BotFather, send /newbot and follow its two questions. It gives you a bot token.",
                            "Paste the token below and press Connect.",
                            str(i, "text") ?: "In Telegram, open Settings, Telegram Business, Chatbots, and add your bot.",
                        ),
                        "Bot token", "123456789:AA…", str(i, "link") ?: "https://t.me/BotFather",
                        "Open BotFather", null, done,
                    )
                    "slack" -> TokenStep(
                        app,
                        listOf(
                            "Go to api.slack.com/apps, press Create New App, then From a manifest, and pick your workspace.",
                            "Paste the manifest below (Copy), press Next, then Create.",
                            "Press Install to Workspace, then Allow.",
                            "Under OAuth & Permissions, copy the Bot User OAuth Token (it starts with xoxb-) and paste it below.",
                        ),
                        "Bot User OAuth Token", "xoxb-…", str(i, "link") ?: "https://api.slack.com/apps",
                        "Open Slack apps", slackManifest(i), done,
                    )
                    "teams" -> TeamsStep(done)
                    "sms" -> SmsStep(i, infoProblem, done)
                    "web" -> WebStep(i, done)
                    else -> T("This app isn't ready to connect yet.", Look.inter(14f), Look.ink3)
                }
                // This note only appears when the box reported no problem.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SF("lock.fill", size = 10.5f * s, color = Look.ink3, modifier = Modifier.padding(top = sdp(3f)))
                    T("Kept only on your box. Vantage on this computer never keeps it.", Look.inter(12.5f), Look.ink3)
                }
            }
        }
    }
}
