package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.postJson
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.sdp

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
    val address = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val imapHost = remember { mutableStateOf("") }
    val smtpHost = remember { mutableStateOf("") }
    val smtpPort = remember { mutableStateOf("465") }
    val tenant = remember { mutableStateOf("") }
    val clientId = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf<String?>(null) }
    val codeUrl = remember { mutableStateOf("https://microsoft.com/devicelogin") }
    val every = remember { mutableStateOf(5.0) }
    val scope = rememberCoroutineScope()

    // An unknown provider uses the last entry in mailKinds.
    val kind = mailKinds.firstOrNull { it.id == provider } ?: mailKinds.last()
    // Without a Mail.target the request goes to the "ixterio" business.
    val business = Mail.target?.id ?: "ixterio"
    val path = "$endpoint?business=$business"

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
            // A Microsoft setup sends no address or password, only a domain with a dot and a
            // client ID of at least 36 characters, which is the length of a hyphenated GUID.
            if (provider == "microsoft") tenant.value.contains(".") && clientId.value.trim().length >= 36
            else address.value.contains("@") && password.value.trim().length >= 6
        }
    }

    val title = when (provider) {
        "icloud" -> "Connect iCloud Mail"
        "microsoft" -> "Connect Microsoft 365"
        "gmail" -> "Connect Gmail"
        else -> "Connect your email"
    }

    // Posts a body to the connect path; a failure is shown as the problem and gives null.
    suspend fun post(body: JsonObject, timeout: Long): JsonObject? =
        try {
            postJson(path, body, timeout)
        } catch (e: Exception) {
            // The problem shown is the exception's message, which may be null, so no text appears.
            problem.value = e.message
            null
        }

    // Poll for the sign-in while a device-flow code is on screen.
    LaunchedEffect(code.value) {
        // The effect restarts whenever the code changes, so clearing it cancels the polling, and a
        // null code has nothing to poll for.
        if (code.value == null) return@LaunchedEffect
        while (code.value != null) {
            // The wait is floored at 3 seconds whatever the server sends: every = 1.5 waits 3000
            // ms, and the default 5.0 waits 5000 ms.
            delay((max(3.0, every.value) * 1000).toLong())
            val json = post(buildJsonObject { put("provider", "microsoft"); put("finish", true) }, 60)
                ?: run { code.value = null; return@LaunchedEffect }
            // A connected reply clears the code before done() so the loop cannot run again.
            if (json.bool("connected") == true) { code.value = null; done(); return@LaunchedEffect }
            // The server may change the interval between polls; its value still passes through the
            // 3-second floor.
            json.dbl("every")?.let { every.value = it }
        }
    }

    fun go() {
        // Every field's enter action calls go(), so this guard is what stops a send before the
        // form is ready.
        if (!ready) return
        working.value = true
        problem.value = null
        scope.launch {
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
                    // A port that does not parse, such as "abc" or "", is sent as 465.
                    put("smtpport", smtpPort.value.trim().toIntOrNull() ?: 465)
                }
            }
            // Microsoft gets a timeout of 60 and the password providers 180.
            val res = post(json, if (provider == "microsoft") 60 else 180)
            // Working is cleared before the reply is checked, so the button comes back on failure
            // too.
            working.value = false
            if (res == null) return@launch
            if (res.bool("connected") == true) done() else {
                // A reply that is not connected but carries a code starts the device flow, and
                // this sets off the polling effect.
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

    Column(
        modifier = Modifier.widthIn(max = sdp(540f)).fillMaxWidth().bSurface(16f).padding(sdp(28f)),
        verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
            MailTile(kind, 40f)
            Column(verticalArrangement = Arrangement.spacedBy(sdp(2f)), horizontalAlignment = Alignment.Start) {
                T(title, Look.inter(21f, W.Black, -0.4f), Look.ink)
                T(
                    if (endpoint == "mail/accounts") "Another email for this business"
                    else "${kind.kind}, kept only on your box",
                    Look.inter(12.5f), Look.ink3
                )
            }
        }

        // The code is read once into a local so the Copy action below uses the same value that is
        // shown.
        val c = code.value
        if (provider == "microsoft" && c != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                StepNumber(1)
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
                    // Clipboard and browser calls can throw, for example with no desktop
                    // available; runCatching makes such a press do nothing.
                    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(c), null) }
                }
                PillButton("Open", "arrow.up.right", primary = true) {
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
                MailField(when (true) { provider == "other" -> "Password or app password"; else -> "App password" },
                    "xxxx xxxx xxxx xxxx", "key", password.value, { s -> password.value = s }, true) { go() }
            }
            if (provider == "other") {
                MailField("Incoming mail server (IMAP)", "mail.yourdomain.com.au", "tray.and.arrow.down",
                    imapHost.value, { s -> imapHost.value = s }, false) { go() }
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        MailField("Outgoing mail server (SMTP)", "Same as above if blank",
                            "tray.and.arrow.up", smtpHost.value, { s -> smtpHost.value = s }, false) { go() }
                    }
                    Box(Modifier.width(sdp(110f))) {
                        MailField("Port", "465", "number", smtpPort.value, { s -> smtpPort.value = s }, false) { go() }
                    }
                }
            }

            if (provider == "microsoft") {
                T("Your password stays with Microsoft. If your company blocks code sign-in, ask your IT admin.",
                    Look.inter(12.5f), Look.ink3)
            }
        }

        problem.value?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }

        Box(Modifier.fillMaxWidth().height(1.dp).background(Look.rule))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(sdp(10f), Alignment.End), verticalAlignment = Alignment.Top) {
            PillButton("Not now") { done() }
            // While a code is on screen only "Not now" remains, because the polling drives what
            // happens next.
            if (code.value == null) {
                // The button is dimmed when the form is not ready, but stays full while a request
                // is running.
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
