/*
 * Builds the page that connects one messaging app. MessageConnectPage asks Messages for the app's
 * connection info, then picks a step composable by the app id and hands it the loaded JSON and a
 * done callback. The SMS and web steps keep their own remembered state: the picked line or typed
 * address, a working flag and a problem message. They call Messages.connect in a coroutine and
 * clear working once the call ends. Shared pieces (numbered Steps, a text Field, an Actions row
 * with a gated pill button, and Problem) are reused by those steps, and several are internal, so
 * they are visible across the module.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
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
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BHairline
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.ui.PillButton
import androidx.compose.runtime.rememberCoroutineScope
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.list
import au.ixterio.vantage.ui.DotWord
import kotlinx.coroutines.launch

/**
 * Raw JSON text that slackManifest falls back to when the box sends no usable manifest; trim drops
 * the leading and trailing newlines the triple-quoted literal would otherwise carry into the
 * copied text.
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
 * Subtitle under the page title; an app id not listed here yields an empty string, so the subtitle
 * row still renders but shows no text.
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
internal fun copy(text: String): Result<Unit> = runCatching {
    // Any exception from the clipboard is caught by runCatching and comes back as a failed Result
    // instead of being thrown to the caller.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/** Opens [url] in the OS default browser. */
internal fun browse(url: String): Result<Unit> = runCatching {
    // A malformed url fails in the URI constructor, and a platform without desktop browsing
    // support fails in getDesktop or browse; either way the exception is returned as a failed
    // Result.
    Desktop.getDesktop().browse(URI(url))
}

/** Connect page for one messaging app: loads its connection info from the box and shows that app's setup step. */
@Composable
fun MessageConnectPage(app: String, back: () -> Unit, done: () -> Unit) {
    // Null means the info has not arrived yet; the lower column shows a waiting line until it is
    // set.
    var info by remember { mutableStateOf<JsonObject?>(null) }
    // Holds the failure message from connectInfo; only the SMS step receives it, and it shows it
    // only when no phone lines are listed.
    var infoProblem by remember { mutableStateOf<String?>(null) }
    // Keyed on app, so the request runs again if the page is recomposed for a different app.
    LaunchedEffect(app) {
        Messages.connectInfo(app)
            .onSuccess { info = it }
            .onFailure { t ->
                infoProblem = t.message
                // On failure the info becomes an empty object rather than staying null, so the
                // page leaves the waiting state and falls through to the app's own step with no
                // "problem" entry.
                info = buildJsonObject { }
            }
    }

    Column(Modifier.padding(bottom = sdp(22f))) {
        // Back link; tapping anywhere on the row calls back.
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
            // Apps with a symbol get it drawn in a rounded tile; the rest use ConnectorLogo at the
            // same 42 size, so the title lines up either way. symbol is called twice, and the
            // non-null assertion relies on both calls agreeing.
            if (Messages.symbol(app) != null) {
                Box(
                    Modifier.size(sdp(42f)).background(Look.rule, RoundedCornerShape(11.dp)),
                    contentAlignment = Alignment.Center,
                ) { SF(Messages.symbol(app)!!, size = 18f * s, color = Look.ink2) }
            } else ConnectorLogo(app, sdp(42f))
            // weight(1f) lets the title column take the remaining row width after the icon.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                T("Connect ${Messages.name(app)}", Look.inter(24f, W.Bold, tracking = -0.5f), Look.ink)
                T(msgGives(app), Look.inter(13.5f), Look.ink3)
            }
        }
    }

    // Width is capped at 640 scaled units so the steps stay readable on wide windows.
    Column(Modifier.widthIn(max = sdp(640f)), verticalArrangement = Arrangement.spacedBy(sdp(16f))) {
        val i = info
        if (i == null) {
            T("Asking your box…", Look.inter(13.5f), Look.ink3)
        } else {
            // A "problem" entry from the box replaces the whole app step with a warning; no setup
            // step or storage note is shown then.
            val problem = str(i, "problem")
            if (problem != null) {
                Row(
                    Modifier.fillMaxWidth().background(Look.warn.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
                        .padding(sdp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top,
                ) {
                    SF("exclamationmark.triangle", size = 12f * s, color = Look.warn, modifier = Modifier.padding(top = sdp(2f)))
                    // A problem that already ends in a full stop is shown as sent; otherwise a
                    // full stop and a fixed follow-on sentence are appended. For example "Not set
                    // up" becomes "Not set up. " followed by that sentence.
                    T(
                        if (problem.endsWith(".")) problem else "$problem. Corelink sets it up on your box; then this connects.",
                        Look.inter(13.5f, W.Medium), Look.ink,
                    )
                }
            } else {
                // The app id picks the step. Telegram and Slack share TokenStep and differ only in
                // their texts, placeholder, link and the optional manifest. Any id without a
                // branch gets a not-ready line.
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
                // Storage note shown under every app step, including the not-ready one, but never
                // alongside a problem.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    SF("lock.fill", size = 10.5f * s, color = Look.ink3, modifier = Modifier.padding(top = sdp(3f)))
                    T("Kept only on your box. Vantage on this computer never keeps it.", Look.inter(12.5f), Look.ink3)
                }
            }
        }
    }
}

// Reads the "manifest" entry: a non-blank string is used as is, an object is
// pretty-printed, anything else falls back to SLACK_MANIFEST.
private fun slackManifest(json: JsonObject): String =
    when (val m = json["manifest"]) {
        is JsonPrimitive -> m.contentOrNull?.takeIf { it.isNotBlank() } ?: SLACK_MANIFEST
        is JsonObject -> Json { prettyPrint = true }.encodeToString(JsonObject.serializer(), m)
        else -> SLACK_MANIFEST
    }

// Numbered list of setup steps inside a card, separated by hairlines.
@Composable
private fun Steps(steps: List<String>) {
    // Each step after the first is preceded by a hairline inset by 50, which equals 16 of row
    // padding plus the 22 badge plus 12 of spacing, so the line starts under the step text rather
    // than under the badge.
    BCard(0f) {
        steps.forEachIndexed { i, step ->
            if (i > 0) {
                BHairline(Modifier.padding(start = sdp(50f)))
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(16f), vertical = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    Modifier
                        .size(sdp(22f))
                        .background(Look.rule, RoundedCornerShape(7.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Badges count from 1: the step at index 0 shows "1".
                    T("${i + 1}", Look.inter(12f, W.Bold, tabular = true), Look.ink2)
                }
                T(
                    step,
                    Look.inter(13.5f),
                    Look.ink,
                    Modifier
                        .weight(1f)
                        .padding(top = sdp(2f)),
                )
            }
        }
    }
}

/** [Steps] for the token step, which stands in the connect page's other file. */
@Composable
internal fun MessageSteps(steps: List<String>) = Steps(steps)

// Labelled single-line input row with an icon and a placeholder hint; Enter calls submit.
@Composable
internal fun Field(label: String, hint: String, icon: String, text: String, set: (String) -> Unit, secret: Boolean, submit: () -> Unit) {
    // The label sits above a 42-high rounded box holding the icon and the input.
    Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Row(Modifier.fillMaxWidth().height(sdp(42f)).background(Look.sheet, RoundedCornerShape(11.dp)).border(1.dp, Look.rule2, RoundedCornerShape(11.dp)).padding(horizontal = sdp(13f)),
            horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(sdp(16f)), contentAlignment = Alignment.Center) {
                SF(icon, 12.5f * s, Look.ink3)
            }
            Box(Modifier.weight(1f)) {
                // Placeholder drawn in the same Box under the text field and only while the text
                // is empty, so it disappears on the first typed character.
                if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1, softWrap = false)
                // With secret set, the characters are masked on screen while set still receives
                // the real text.
                BasicTextField(
                    value = text, onValueChange = set, singleLine = true, textStyle = Look.inter(14f, color = Look.ink),
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(Look.accent2),
                    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { submit(); true } else false })
            }
        }
    }
}

// Row of optional extra content followed by a pill button that runs `go` once ready.
@Composable
internal fun Actions(
    label: String,
    ready: Boolean,
    working: Boolean,
    go: () -> Unit,
    extra: @Composable RowScope.() -> Unit = {},
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // extra is laid out first and the weighted Spacer pushes the button to the right edge.
        extra()
        Spacer(Modifier.weight(1f))
        // The button is dimmed to 0.55 whenever it cannot be used, which covers both not ready and
        // already working.
        Box(Modifier.alpha(if (ready && !working) 1f else 0.55f)) {
            PillButton(
                if (working) "Checking…" else label,
                "arrow.right",
                ready && !working,
                onClick = remember(ready, working, go) {
                    // Clicks are ignored until ready and while a check is running.
                    { if (ready && !working) go() }
                },
            )
        }
    }
}

// Shows the problem message, if any.
@Composable
internal fun Problem(p: String?) {
    // A null message renders nothing, so callers clear the message by setting it to null.
    if (p != null) {
        T(p, Look.inter(13.5f, W.Medium), Look.bad)
    }
}

// The SMS step of the connect screen: it lists the business's phone lines, lets the user
// pick the one to text from, and shows the connect action.
@Composable
private fun SmsStep(
    info: JsonObject?,
    infoProblem: String?,
    done: () -> Unit,
) {
    // Local row model for one phone line built from the "numbers" array of the info.
    class Line(
        val number: String,
        val label: String,
        val connected: Boolean,
        val needsDoor: Boolean,
    )

    // Entries without a "number" string are dropped. A missing label falls back to spokenNumber of
    // the number. connected is true only for an explicit true, so a missing or null value counts
    // as not connected. needsDoor matches one exact textsIn value.
    val numbers = list(info, "numbers").mapNotNull { o ->
        val n = str(o, "number") ?: return@mapNotNull null
        Line(
            number = n,
            label = str(o, "label") ?: spokenNumber(n),
            connected = bool(o, "connected") == true,
            needsDoor = str(o, "textsIn") == "needs-the-door",
        )
    }
    // Preselects the first line that is not yet connected. With lines A (connected) and B (not), B
    // starts picked; if every line is connected nothing is picked and Connect stays disabled.
    var picked by remember { mutableStateOf(numbers.firstOrNull { !it.connected }?.number) }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // With no usable lines, the load failure message is shown if there was one, otherwise a fixed
    // hint; the list and Connect action are skipped.
    if (numbers.isEmpty()) {
        T(
            infoProblem ?: "This business has no phone number that can text yet. Set one up in Phone first, then come back.",
            Look.inter(14f), Look.ink2,
        )
        return
    }

    T(
        str(info, "step") ?: "Pick the number to text from. Replies to it show in the inbox.",
        Look.inter(14f), Look.ink2,
    )
    Column(
        Modifier
            .fillMaxWidth()
            .background(Look.sheet, RoundedCornerShape(14.dp))
            .border(1.dp, Look.rule, RoundedCornerShape(14.dp)),
    ) {
        numbers.forEachIndexed { i, line ->
            if (i > 0) BHairline()
            // on marks the currently picked row; a connected row shows a checkmark regardless of
            // the pick.
            val on = picked == line.number
            Row(
                Modifier.fillMaxWidth()
                    // Lines that are already connected can't be picked again.
                    .then(if (line.connected) Modifier else Modifier.press { picked = line.number })
                    .padding(horizontal = sdp(16f), vertical = sdp(13f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF(if (line.connected) "checkmark" else if (on) "largecircle.fill.circle" else "circle",
                    15f * s, if (line.connected) Look.good else if (on) Look.accent2 else Look.ink3)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(line.label, Look.inter(15f, W.Semibold, tight = true),
                        if (line.connected) Look.ink3 else Look.ink)
                    // The warning about incoming texts is only for lines not yet connected.
                    if (line.needsDoor && !line.connected) {
                        T("Texts out work now. Texts in need IxteRio's public door.",
                            Look.inter(12.5f), Look.warn)
                    }
                }
                if (line.connected) DotWord("Connected", Look.good)
            }
        }
    }

    Problem(problem)
    // Connect is enabled only once a line is picked; go re-reads picked and stops if it is null.
    Actions(
        "Connect", ready = picked != null, working = working,
        go = {
            val number = picked ?: return@Actions
            working = true; problem = null
            scope.launch {
                try {
                    // getOrThrow turns a failed Result into a thrown exception, so a failure lands
                    // in the catch below and done runs only after a successful connect.
                    Messages.connect("sms", mapOf("number" to number)).getOrThrow()
                    done()
                } catch (e: Exception) {
                    // A failure with no message gets a fixed fallback text.
                    problem = e.message ?: "Could not connect that line."
                }
                // Reset after both success and caught failure, so the button comes back in either
                // case.
                working = false
            }
        },
    )
}

// WebStep builds the website chat step. It lists the sites already added with their lines to copy,
// shows the setup steps and the address field, and the actions that add a site.
// Members used here but declared elsewhere in the file:
//   private fun Steps(steps: List<String>)
//   private fun Field(label: String, hint: String, icon: String, text: String, set: (String) -> Unit, secret: Boolean, submit: () -> Unit)
//   private fun CopyWell(label: String, text: String, maxLines: Int)
//   private fun Actions(label: String, ready: Boolean, working: Boolean, go: () -> Unit, extra: @Composable RowScope.() -> Unit)
//   private fun Problem(p: String?)
//   private fun go(scope: CoroutineScope, working: MutableState<Boolean>, site: MutableState<String>, problem: MutableState<String?>, done: () -> Unit, made: MutableState<WebStepSite?>)
//   class WebStepSite(val site: String, val script: String)

@Composable
private fun WebStep(info: JsonObject, done: () -> Unit) {
    // Only sites that carry a "script" are kept. The display name falls back from "site" to
    // "label" to "your website".
    val had = info.list("sites").mapNotNull {
        val s = it.str("script") ?: return@mapNotNull null
        WebStepSite(it.str("site") ?: it.str("label") ?: "your website", s)
    }
    // The line for the address just added: shown first, above the ones already there.
    val made = remember { mutableStateOf<WebStepSite?>(null) }
    // The typed address; go clears it after a line is made, so the field is ready for another
    // site.
    val site = remember { mutableStateOf("") }; val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }; val scope = rememberCoroutineScope()
    /** added first, without repeating one already listed below. */
    val shown = listOfNotNull(made.value) + had.filter { it.site != made.value?.site }
    // The intro text, field label and button label all switch on whether any site is shown yet.
    if (shown.isEmpty()) {
        T("A small \"Message us\" button on your website. Visitors write; you answer here, and they see it on the page straight away.", Look.inter(14f), Look.ink2)
    } else {
        Steps(listOf(
            "Copy the line for your website.",
            "Paste it on every page, just before </body>. Site builders call this custom code, or code in the footer.",
            "Open your website: a \"Message us\" button shows bottom right. Chats come into Inbox under Website chat.",
        ))
        // One copy well per shown site, holding its script line.
        for (w in shown) CopyWell(label = w.site, text = w.script)
    }
    val siteLabel = if (shown.isEmpty()) "Your website's address" else "Another website"
    // Enter in the field bypasses the Actions ready check and calls go directly, which is why go
    // checks working and the dot itself.
    Field(siteLabel, "yourbusiness.com.au", "globe", site.value, { site.value = it }, false, { go(scope, working, site, problem, done, made) })
    Problem(problem.value)
    Actions(
        label = if (shown.isEmpty()) "Make my chat line" else "Add this website",
        ready = site.value.contains("."),
        working = working.value,
        go = { go(scope, working, site, problem, done, made) },
        // Done is offered once there is at least one site.
        extra = { if (shown.isNotEmpty()) PillButton("Done", "checkmark") { done() } },
    )
}

/** Connects the web app for the typed site; the line for a new site is kept to be shown, and
 *  with no line to show the step is done. */
private fun go(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    site: MutableState<String>,
    problem: MutableState<String?>,
    done: () -> Unit,
    made: MutableState<WebStepSite?>,
) {
    // Guards against a second call while one is running and against an address without a dot; both
    // can reach here through Enter in the field.
    if (working.value || !site.value.contains(".")) return
    working.value = true
    problem.value = null
    scope.launch {
        // The address is trimmed before it is sent, so " shop.com " goes out as "shop.com".
        Messages.connect("web", mapOf("site" to site.value.trim())).onSuccess { r ->
            val line = str(r, "script")
            // A success without a "script" line has nothing to copy, so the step ends through
            // done. Otherwise the new line is stored in made, which lists it first and brings up
            // the Done button.
            if (line == null) done()
            else {
                // The site name from the response wins; the trimmed typed address is used only
                // when the response has no "site".
                made.value = WebStepSite(str(r, "site") ?: site.value.trim(), line)
                site.value = ""
            }
        }.onFailure { problem.value = it.message }
        // Cleared after success and failure alike, so the field and button become usable again.
        working.value = false
    }
}

