/*
 * Shows a grid of mail providers for a business and a sheet that connects one mailbox. Pressing a
 * card's Connect button runs connectAction, then pick, which stores the business in Mail.target
 * and pushes a page holding MailConnectSheet. The sheet keeps its form in remembered state and
 * derives `ready` from it. go() posts the fields to the endpoint with a business query; the reply
 * either reports the mailbox connected, which calls done, or carries a device code. A code
 * switches the sheet to a code view and starts a loop that posts "finish" until the mailbox
 * connects or a post fails.
 */
@file:JvmName("MailConnectPageKt")

package au.ixterio.vantage.pages

import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.postJson
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.bSurface
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.HttpError
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.shell.PageStack
import java.util.Locale

/*
 * Mail connect.
 *
 * The provider is picked from logos and plain-language labels. Google
 * Workspace, Microsoft 365 and iCloud need only an app password or a
 * one-time sign-in code; only the "any other email" door asks for server
 * details.
 */
internal data class MailKind(
    val id: String, val name: String, val icon: String, val kind: String,
    val how: String, val tint: Color, val short: List<String>,
)

/**
 * Order matters: MailConnectSheet falls back to the last entry for an unknown provider id, and
 * MailTile's default is the first. Every `how` here is empty, so the cards skip that line. `short`
 * holds the three card steps, which are separate from the longer sheet steps.
 */
internal val mailKinds = listOf(
    MailKind("gmail", "Google Workspace or Gmail", "envelope.fill", "App password",
        "", Color(0.86f, 0.27f, 0.22f),
        listOf("Turn on 2-Step Verification", "Make an app password called Vantage",
               "Paste it here with the address")),
    MailKind("microsoft", "Microsoft 365 or Outlook", "envelope.badge.fill",
        "Sign in with a code", "", Color(0.0f, 0.47f, 0.83f),
        listOf("Register Vantage once, as an admin", "Get a code here",
               "Sign in at Microsoft as the business")),
    MailKind("icloud", "iCloud Mail", "icloud.fill", "App password", "",
        Color(0.25f, 0.55f, 0.95f),
        listOf("Open your Apple account", "Make an app-specific password",
               "Paste it here with the address")),
    MailKind("other", "Any other email", "at", "Server details", "",
        Color(0.45f, 0.45f, 0.5f),
        listOf("Find the incoming (IMAP) server", "Find the outgoing (SMTP) server and port",
               "Paste them with the password")),
)

/**
 * Corner radius is 29% of size and the icon 40% of it, so size 40 gives an 11.6 dp corner and an
 * icon of 16 times s. The radius is in plain dp, while the box size goes through sdp.
 */
@Composable
internal fun MailTile(k: MailKind = mailKinds.first(), size: Float = 40f) {
    Box(Modifier.size(sdp(size)).background(k.tint, RoundedCornerShape((size * 0.29f).dp)),
        contentAlignment = Alignment.Center) { SF(k.icon, size * 0.4f * s, Color.White) }
}

/**
 * Used both for the sheet's setup steps and for the numbered points under the provider grid on the
 * page.
 */
@Composable
private fun StepNumber(n: Int) {
    Box(Modifier.size(sdp(24f)).background(Look.rule, RoundedCornerShape(7.dp)),
        contentAlignment = Alignment.Center) {
        T("$n", Look.inter(12.5f, W.Semibold), Look.ink2)
    }
}

/**
 * The sheet that connects a mailbox: the provider's setup steps and its fields, and for
 * Microsoft a device code to type in at Microsoft while the sheet waits for the sign-in.
 */
@Composable
fun MailConnectSheet(
    provider: String,
    endpoint: String? = "mail/connect",
    done: () -> Unit,
) {
    // This state is remembered but not saved, so it lasts only while the sheet stays in
    // composition. The port starts as "465", which matches the send fallback.
    val address = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val imapHost = remember { mutableStateOf("") }
    val smtpHost = remember { mutableStateOf("") }
    val smtpPort = remember { mutableStateOf("465") }
    val tenant = remember { mutableStateOf("") }
    val clientId = remember { mutableStateOf("") }
    // `working` blocks a second send; `problem` is shown in red under the form; a non-null `code`
    // switches to the code view and starts polling.
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf<String?>(null) }
    val codeUrl = remember { mutableStateOf("https://microsoft.com/devicelogin") }
    // Seconds between sign-in polls; a reply may change it, and a floor of 3 seconds is applied
    // where it is used.
    val every = remember { mutableStateOf(5.0) }
    val scope = rememberCoroutineScope()

    // An unknown provider id gets the "other" tile, and the `when` blocks below also fall into
    // their else branches for it.
    val kind = mailKinds.firstOrNull { it.id == provider } ?: mailKinds.last()
    // Without a Mail.target the request goes to the "ixterio" business.
    val business = Mail.target?.id ?: "ixterio"
    // With the default endpoint and no target, this gives "mail/connect?business=ixterio".
    val path = "$endpoint?business=$business"

    // Long setup steps for the sheet, shown numbered until a device code arrives; the else branch
    // covers "other" and any unknown id.
    val steps = when (provider) {
        "icloud" -> listOf(
            "Go to account.apple.com and sign in. Open Sign-In and Security, then App-Specific Passwords.",
            "Press the + button, call it Vantage, and copy the password it shows.",
            "Paste it below with your iCloud email address."
        )
        "microsoft" -> listOf(
            "Go to entra.microsoft.com and sign in as an admin. Open App registrations and press New registration. Call it Vantage, choose \"this organizational directory only\", and register.",
            "Under Authentication, turn on \"Allow public client flows\" and save.",
            "Under API permissions, add Microsoft Graph delegated permissions Mail.ReadWrite, Mail.Send, User.Read and offline_access, then press Grant admin consent.",
            "Copy the Application (client) ID from the app's Overview page, and type your business's email domain below."
        )
        "gmail" -> listOf(
            "Two-Step Verification must be on for this Google account (myaccount.google.com, then Security).",
            "Go to myaccount.google.com/apppasswords, call the app password Vantage, and press Create.",
            "Copy the 16-letter password and paste it below with your email address."
        )
        else -> listOf(
            "Find your mail server's name in your email host's help pages. It usually looks like mail.yourdomain.com.au.",
            "Use your email address and its password. If your host offers app passwords, make one called Vantage instead."
        )
    }

    val ready = when (provider) {
        "other" -> address.value.contains("@") && password.value.trim().length >= 6 && imapHost.value.contains(".")
        else -> {
            // Microsoft ignores address and password: the tenant domain needs a dot, and the
            // trimmed client id must be at least 36 characters.
            if (provider == "microsoft") tenant.value.contains(".") && clientId.value.trim().length >= 36
            else address.value.contains("@") && password.value.trim().length >= 6
        }
    }

    // Heading over the sheet, chosen from the provider string.
    val title = when (provider) {
        "icloud" -> "Connect iCloud Mail"
        "microsoft" -> "Connect Microsoft 365"
        "gmail" -> "Connect Gmail"
        else -> "Connect your email"
    }

    // Posts a body to the connect path; a failure is shown as the problem and gives null.
    suspend fun post(body: JsonObject, timeout: Long): JsonObject? =
        try {
            // Any exception from the request is caught here, so callers only need to handle a null
            // result.
            postJson(path, body, timeout)
        } catch (e: Exception) {
            // A null exception message leaves `problem` null, so a failure can end with no error
            // line shown.
            problem.value = e.message
            null
        }

    // Poll for the sign-in while a device-flow code is on screen.
    LaunchedEffect(code.value) {
        // The effect is keyed on the code, so it restarts when a new code arrives. When the code
        // goes null, the running loop is cancelled and the restarted effect returns at once.
        if (code.value == null) return@LaunchedEffect
        while (code.value != null) {
            // The interval is never below 3 seconds: an `every` of 5.0 waits 5000 ms, and 1.5 is
            // raised to 3000 ms.
            delay((max(3.0, every.value) * 1000).toLong())
            // A failed poll clears the code, which brings back the form with the problem text.
            // Success leaves the loop only through the connected check.
            val json = post(buildJsonObject { put("provider", "microsoft"); put("finish", true) }, 60)
                ?: run { code.value = null; return@LaunchedEffect }
            // Clearing the code before done() hides the code view and stops the loop even if the
            // sheet stays on screen.
            if (json.bool("connected") == true) { code.value = null; done(); return@LaunchedEffect }
            // A reply without "every" keeps the previous interval.
            json.dbl("every")?.let { every.value = it }
        }
    }

    fun go() {
        // Every field's enter action calls go(), so this guard is what stops a send before the
        // form is ready or while one is already running.
        if (!ready || working.value) return
        // `working` is set before the coroutine starts, so a second Enter pressed before the reply
        // comes back is rejected by the guard.
        working.value = true
        // Clears the old error so only the result of this attempt is shown.
        problem.value = null
        scope.launch {
            // The Microsoft body carries only the tenant domain and client id. The others carry
            // the address and password, and "other" adds server details.
            val json = if (provider == "microsoft") buildJsonObject {
                put("provider", provider)
                put("tenant", tenant.value.trim())
                put("client", clientId.value.trim())
            } else buildJsonObject {
                put("provider", provider)
                put("address", address.value.trim())
                put("password", password.value.trim())
                if (provider == "other") {
                    put("imaphost", imapHost.value.trim())
                    // A blank SMTP host falls back to the IMAP host.
                    put("smtphost", smtpHost.value.trim().ifEmpty { imapHost.value.trim() })
                    // The port is parsed at send time: " 587 " becomes 587, and blank or "abc"
                    // becomes 465.
                    put("smtpport", smtpPort.value.trim().toIntOrNull() ?: 465)
                }
            }
            // Microsoft only asks for a code here and gets the shorter timeout; the other
            // providers get 180, the same units that postJson takes.
            val res = post(json, if (provider == "microsoft") 60 else 180)
            // Cleared before the result is read, so the button is enabled again whether the post
            // failed or succeeded.
            working.value = false
            // A null result means post already put the error into `problem`.
            if (res == null) return@launch
            if (res.bool("connected") == true) done() else {
                // A reply that is not connected is checked for a device code; "url" and "every"
                // are optional and keep their current values when absent.
                val share = (res["code"] as? JsonPrimitive)?.contentOrNull
                if (share != null) {
                    code.value = share
                    (res["url"] as? JsonPrimitive)?.contentOrNull?.let { codeUrl.value = it }
                    res.dbl("every")?.let { every.value = it }
                } else if (provider == "microsoft") {
                    problem.value = "We couldn't start sign-in. Try again."
                }
            }
        }
    }

    // The layout runs header, then either the code view or the steps and fields, then the problem
    // text, a divider and the buttons.
    Column(
        modifier = Modifier.widthIn(max = sdp(540f)).fillMaxWidth().bSurface(16f).padding(sdp(28f)),
        verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
            MailTile(kind, 40f)
            Column(verticalArrangement = Arrangement.spacedBy(sdp(2f)), horizontalAlignment = Alignment.Start) {
                T(title, Look.inter(21f, W.Black, -0.4f), Look.ink)
                // The "mail/accounts" endpoint is the add-another-mailbox case; every other
                // endpoint shows the kind's method label.
                T(
                    if (endpoint == "mail/accounts") "Another email for this business"
                    else "${kind.kind}, kept only on your box",
                    Look.inter(12.5f), Look.ink3
                )
            }
        }

        // A local copy lets the null check smart-cast. The Copy button then takes the code shown
        // in this composition.
        val c = code.value
        // The code view appears only for Microsoft; other providers keep the form even if `code`
        // is set.
        if (provider == "microsoft" && c != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                StepNumber(1)
                // The scheme is stripped only for display; Open still browses the full URL.
                T("Open ${codeUrl.value.removePrefix("https://")} and type this code.",
                    Look.inter(13.5f), Look.ink, Modifier.padding(top = sdp(2f)))
            }
            Row(
                Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(12.dp)).padding(sdp(16f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                T(c, Look.inter(30f, W.Black, 1f, true),
                    Look.ink, maxLines = 1, softWrap = false)
                Spacer(Modifier.weight(1f))
                PillButton("Copy", "doc.on.doc") {
                    // Clipboard errors are swallowed, so a failed copy shows nothing to the user.
                    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(c), null) }
                }
                PillButton("Open", "arrow.up.right", primary = true) {
                    // A URI that will not parse or a desktop that cannot open a browser fails
                    // silently here.
                    runCatching { Desktop.getDesktop().browse(URI(codeUrl.value)) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                StepNumber(2)
                T("Sign in with the business's Microsoft account and press Continue.",
                    Look.inter(13.5f), Look.ink, Modifier.padding(top = sdp(2f)))
            }
            T("Waiting for you to sign in at Microsoft…", Look.inter(13f), Look.ink3)
        } else {
            // Steps are numbered from 1 from their list position.
            Column(verticalArrangement = Arrangement.spacedBy(sdp(9f)), horizontalAlignment = Alignment.Start) {
                steps.forEachIndexed { i, step ->
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                        StepNumber(i + 1)
                        T(step, Look.inter(13.5f), Look.ink, Modifier.padding(top = sdp(2f)))
                    }
                }
            }

            if (provider == "microsoft") {
                MailField("Your business's email domain", "yourbusiness.com.au", "globe", tenant.value,
                    { s -> tenant.value = s }, false) { go() }
                MailField("Application (client) ID", "Application ID", "person.badge.key", clientId.value,
                    { s -> clientId.value = s }, false) { go() }
            } else {
                MailField("Email address", "you@yourbusiness.com.au", "envelope", address.value,
                    { s -> address.value = s }, false) { go() }
                // The label differs only for "other"; the field is masked in both cases.
                MailField(when (true) { (provider == "other") -> "Password or app password"; else -> "App password" },
                    "xxxx xxxx xxxx xxxx", "key", password.value, { s -> password.value = s }, true) { go() }
            }
            if (provider == "other") {
                MailField("Incoming mail server (IMAP)", "mail.yourdomain.com.au", "tray.and.arrow.down",
                    imapHost.value, { s -> imapHost.value = s }, false) { go() }
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        // May stay blank, because go() then sends the IMAP host.
                        MailField("Outgoing mail server (SMTP)", "Same as above if blank",
                            "tray.and.arrow.up", smtpHost.value, { s -> smtpHost.value = s }, false) { go() }
                    }
                    Box(Modifier.width(sdp(110f))) {
                        // Free text; a value that does not parse as a number becomes 465 only when
                        // it is sent.
                        MailField("Port", "465", "number", smtpPort.value, { s -> smtpPort.value = s }, false) { go() }
                    }
                }
            }

            if (provider == "microsoft") {
                T("Your password stays with Microsoft. If your company blocks code sign-in, ask your IT admin.",
                    Look.inter(12.5f), Look.ink3)
            }
        }

        // Shown under both the form and the code view, so poll failures appear here too.
        problem.value?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }

        Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(10f), Alignment.End), verticalAlignment = Alignment.Top) {
            // Calls done at once, even while a send is working or a code is polling; leaving
            // composition cancels the poll loop.
            PillButton("Not now") { done() }
            // Hidden while a code is shown, so no second code can be requested during polling.
            if (code.value == null) {
                // Dimmed to 0.6 only when the form is not ready and nothing is running; it still
                // takes clicks, and go() ignores them.
                Box(Modifier.alpha(if (ready || working.value) 1f else 0.6f)) {
                    PillButton(
                        if (working.value) "Checking…" else if (provider == "microsoft") "Get a code" else "Connect",
                        "arrow.right", primary = ready && !working.value,
                        onClick = { go() }
                    )
                }
            }
        }
    }
}

/** Label over a rounded one-line input with an icon, placeholder and optional password mask. */
@Composable
private fun MailField(
    label: String,
    hint: String,
    icon: String,
    text: String,
    set: (String) -> Unit,
    secret: Boolean,
    submit: () -> Unit,
) {
    // The caller owns the value: the field shows `text` and reports every edit through `set`.
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        T(label, Look.inter(12.5f, W.Medium), Look.ink3)
        Row(
            Modifier
                .fillMaxWidth()
                .height(sdp(40f))
                .background(Look.paper, RoundedCornerShape(10.dp))

                .padding(horizontal = sdp(12f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(sdp(16f)), contentAlignment = Alignment.Center) {
                SF(icon, 12.5f * s, Look.ink3)
            }
            Box(Modifier.weight(1f)) {
                // The hint is drawn in the same box under the text field, only while the value is
                // empty.
                if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1)
                BasicTextField(
                    value = text,
                    onValueChange = set,
                    modifier = Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                        // Enter submits on key-up; the event is consumed so the field never sees it.
                        if (e.key == Key.Enter && e.type == KeyEventType.KeyUp) { submit(); true } else false
                    },
                    singleLine = true,
                    textStyle = Look.inter(14f, color = Look.ink),
                    cursorBrush = SolidColor(Look.accent2),
                    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                )
            }
        }
    }
}

@Composable
fun MailConnect(b: Business, done: () -> Unit) {
    // Page header and sentence, then a grid with one card per mail kind, then a grid of three
    // numbered points.
    Column {
        PageHeader(b.name, "Inbox")
        PageSentence("Connect the business's email.", modifier = Modifier.padding(top = sdp(10f)))
        Box(Modifier.padding(top = sdp(24f))) {
            // Both dp arguments are multiplied by s before the overload below unwraps them.
            EqualGrid(
                226.dp * s, 16.dp * s, 16.dp * s,
                listOf(4, 2, 1),
                mailKinds.map { k -> @Composable {
                    Column(
                        Modifier.fillMaxSize().bSurface(r = 16.dp).padding(sdp(20f)),
                        verticalArrangement = Arrangement.spacedBy(sdp(10f))
                    ) {
                        Row(Modifier.fillMaxWidth().padding(bottom = sdp(2f)), verticalAlignment = Alignment.Top) {
                            MailTile(k, 38f)
                            Spacer(Modifier.weight(1f))
                            T(k.kind, Look.inter(12.5f, W.Medium), color = Look.ink3, maxLines = 1)
                        }
                        T(k.name, Look.inter(16f, W.Bold, -0.2f), color = Look.ink)
                        // Every kind currently has an empty `how`, so this line never shows.
                        if (k.how.isNotEmpty()) {
                            T(k.how, Look.inter(13f), color = Look.ink2)
                        }
                        Column(
                            Modifier.padding(top = sdp(2f)),
                            verticalArrangement = Arrangement.spacedBy(sdp(6f))
                        ) {
                            // Inside this lambda, `s` is the step text and hides the imported name
                            // `s`.
                            k.short.forEachIndexed { i, s ->
                                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                                    T(
                                        "${i + 1}", Look.inter(12.5f, W.Medium), color = Look.ink3,
                                        modifier = Modifier.width(sdp(12f))
                                    )
                                    T(s, Look.inter(12.5f), color = Look.ink2)
                                }
                            }
                        }
                        // The weighted spacer pushes the button to the card's bottom, and its
                        // minimum keeps a gap of at least 6 when the card is full.
                        Spacer(Modifier.weight(1f).heightIn(min = sdp(6f)))
                        // Keyed on business, callback and kind, so the click lambda is rebuilt
                        // only when one of them changes.
                        PillButton("Connect", "link", onClick = remember(b, done, k) { { connectAction(k, b, done) } })
                    }
                } }
            )
        }
        Column(Modifier.padding(top = sdp(34f)), verticalArrangement = Arrangement.spacedBy(sdp(14f))) {
            // Inside the mapping lambda the destructured `s` is the subtitle text; an empty
            // subtitle is skipped.
            EqualGrid(
                230.dp * s, 28.dp * s, 16.dp * s,
                listOf(3, 1),
                listOf(
                    Triple(1, "It reads", ""),
                    Triple(2, "It sorts", ""),
                    Triple(3, "It waits for you", "Nothing is sent until you press Send.")
                ).map { (n, t, s) -> @Composable {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.Top) {
                        StepNumber(n)
                        Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                            T(t, Look.inter(14f, W.Semibold), color = Look.ink)
                            if (s.isNotEmpty()) {
                                T(s, Look.inter(13f), color = Look.ink2)
                            }
                        }
                    }
                } }
            )
        }
    }
}

// Runs when a mail kind's Connect button is pressed.
private fun connectAction(k: MailKind, b: Business, done: () -> Unit) {
    // Only the kind's id is passed on; pick does the rest.
    pick(b, done, k.id)
}

/* Opens the connect sheet for the picked provider; closing it pops the page and reports done. */
internal fun pick(business: Business, done: () -> Unit, id: String) {
    // Set before the push because the sheet reads Mail.target when it composes to build its
    // business query.
    Mail.target = business
    PageStack.push("Inbox") {
        // Pops the page first, then runs the caller's callback; remembered per callback so the
        // sheet keeps a stable lambda.
        val onDone = remember(done) { { PageStack.back(); done() } }
        MailConnectSheet(provider = id, done = onDone)
    }
}

/** [EqualGrid] with its widths given in dp. */
@Composable
private fun EqualGrid(minWidth: Dp, spacing: Dp, rowSpacing: Dp, counts: List<Int>, cells: List<@Composable () -> Unit>) {
    // Passes each width's raw dp number to the Float overload of the same name.
    EqualGrid(minWidth.value, spacing.value, rowSpacing.value, counts, cells)
}

