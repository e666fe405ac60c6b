/*
 * Lets the user pick a messaging channel and then shows the connect form for it.
 * MessageConnect.view keeps the chosen channel id in remembered state, draws one tab per entry in
 * Messages.channels, and picks a step composable by that id. MailStep and TeamsStep gather input,
 * call Messages.connectInfo in a coroutine, and either call their done callback or show the error
 * message. TeamsStep adds a device-code flow: a pending reply stores a code, and that code starts
 * a polling effect that runs until the status is connected or a call fails.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

object MessageConnect {
    @Composable
    fun view(nav: NavHostController) {
        // Starts on the first channel's "id" if it is a String. If the list is empty or the id is
        // not a String, it starts on "mail".
        val channel = remember { mutableStateOf((Messages.channels.getOrNull(0)?.get("id") as? String) ?: "mail") }
        // Starts at zero and is only passed to Shell in this file.
        val earned = remember { mutableStateOf(0.0) }
        Shell("", nav, earned) {
            ConnectHead(
                "Connect a channel",
                "Paste a provider key and Vantage picks the channel it opens. Everything else is configured here.",
                back = { nav.popBackStack() },
            )
            Card {
                Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                    Eyebrow("Or choose one yourself")
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                        for (case in Messages.channels) {
                            // An entry with no String id gets "", and its tab still sets the
                            // channel to "". That value falls through to MailStep below.
                            val id = case["id"] as? String ?: ""
                            ChannelTab(case["name"] as? String ?: "", icon_(case["icon"] as? String ?: ""), channel.value == id) {
                                channel.value = id
                            }
                        }
                    }
                }
            }
            // Any id not named here, including "mail" and "", shows MailStep. The Discord,
            // Telegram and WhatsApp steps are given no done callback.
            when (channel.value) {
                "signal" -> SignalStep(wrap(nav))
                "discord" -> BotStep("discord", "Discord", "gamecontroller", "Parking away from our screens.")
                "meta" -> MetaStep(wrap(nav))
                "teams" -> TeamsStep(wrap(nav))
                "telegram" -> BotStep("telegram", "Telegram", "paperplane", "A bot token from @BotFather is all Vantage needs.")
                "twilio" -> TwilioStep(wrap(nav))
                "whatsapp" -> LinkStep("whatsapp", "WhatsApp", "message", "Link the official business app on the laptop - nothing to install")
                "xmpp" -> XmppStep(wrap(nav))
                else -> MailStep(wrap(nav))
            }
        }
    }
}

// MARK: — Connect steps

private fun htmlDoc(title: String, message: String): ByteArray {
    // encodeToByteArray writes the page text as UTF-8 bytes.
    val doc = CallbackPage.page(title, message)
    return doc.encodeToByteArray()
}

/**
 * Maps a channel's icon name to the icon shown on its tab; any other name, including "", gets
 * "message". For example, "envelope" becomes "envelope.open".
 */
private fun icon_(name: String): String {
    return when (name) {
        "envelope" -> "envelope.open"
        "globe" -> "square.dashed"
        "person.2" -> "person.2"
        "phone" -> "phone"
        else -> "message"
    }
}

@Composable
private fun MailStep(done: () -> Unit) {
    val address = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val advanced = remember { mutableStateOf(false) }
    val imap = remember { mutableStateOf("") }
    val smtp = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val view = LocalPlatformContext.current
    val scope = rememberCoroutineScope()

    // Does nothing unless the address contains "@", the same test that enables the button in
    // Actions. The password is never checked, so it may be empty.
    fun submit() {
        if (address.value.contains("@")) {
            problem.value = null
            working.value = true
            val config = mutableMapOf<String, String>("address" to address.value, "password" to password.value)
            // Host overrides are sent only while the advanced section is open and the value has a
            // dot. Text left in a closed section is ignored, and a value like "imap" is dropped.
            if (advanced.value && imap.value.contains(".")) {
                config["host"] = imap.value
            }
            if (advanced.value && smtp.value.contains(".")) {
                config["smtp"] = smtp.value
            }
            scope.launch {
                val result = Messages.connectInfo("mail", config)
                // Cleared before branching, so the button works again after both outcomes. A
                // failure with no message sets problem back to null.
                working.value = false
                if (result.isSuccess) {
                    done()
                } else {
                    problem.value = result.exceptionOrNull()?.message
                }
            }
        }
    }

    // Points store builds on Android to the desktop app for setting up mail.
    @Composable
    fun UseLaptop() {
        T("Easier on the laptop.", Look.inter(14.0f, W.Bold))
        T(
            "Set this up through the desktop app and it joins here by itself.",
            Look.inter(13.0f),
            Look.ink3,
        )
        Row {
            Spacer(Modifier.weight(1f))
            PillButton(
                "Install to Launcher",
                leading = "desktopcomputer",
                onClick = { scope.launch { Setup.openDesktopApp(view) } },
            )
        }
    }

    T(
        "Enter your address and the agent works out the hosts. For anything unusual, choose advanced.",
        Look.inter(13.0f), Look.ink3,
    )
    T("Email address", Look.inter(13.0f, W.Bold))
    TextInput(
        address.value, { address.value = it }, "angus@example.com", leading = "envelope",
        submit = { submit() },
    )
    T("Password or app password", Look.inter(13.0f, W.Bold))
    SecureInput(
        password.value, { password.value = it }, "provider.emailPasswordHint", leading = "key",
        submit = { submit() },
    )
    T(
        "Gmail and some others need a generated app password instead of your normal one.",
        Look.inter(12.5f), Look.ink3,
    )

    // Mail sign-in needs a web browser, so Android users are warned up front.
    if (Platform.isAndroid) {
        Warning("No browser on this phone", "Mail needs a sign-in and this phone has no web browser to do it in, so it will have to finish on a computer.")
    }

    // Store builds on Android stop here. They never show the advanced fields or the connect
    // button, only any earlier problem.
    if (Platform.isAndroid && Platform.isStore) {
        UseLaptop()
        Problem(problem.value)
        return
    }

    Disclosure("Advanced settings", advanced)
    if (advanced.value) {
        T("IMAP server", Look.inter(13.0f, W.Bold))
        TextInput(
            imap.value, { imap.value = it }, "Detected from your address", leading = "server.rack",
            submit = { submit() },
        )
        T("SMTP server for sending", Look.inter(13.0f, W.Bold))
        TextInput(
            smtp.value, { smtp.value = it }, "Usually the same as the IMAP server", leading = "airplane",
            submit = { submit() },
        )
    }

    Problem(problem.value)
    Actions("Connect mail", address.value.contains("@"), working.value, ::submit)
}

@Composable
private fun TeamsStep(done: () -> Unit) {
    var tenant by remember { mutableStateOf("") }
    var clientId by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf<String?>(null) }
    var url by remember { mutableStateOf("https://microsoft.com/devicelogin") }
    var every by remember { mutableStateOf(5.0) }
    val scope = rememberCoroutineScope()
    // Needs a dot in the domain and a trimmed client id of at least 36 characters, the length of
    // the hyphenated placeholder. For example, "contoso.com" with a full GUID passes, and
    // "contoso" never does.
    val ready = tenant.contains(".") && clientId.trim().length >= 36

    // Returns true only for "connected", after calling done. "pending" replaces the code, and
    // keeps the old url and interval when those keys are missing. Any other status, including a
    // missing one read as "", changes nothing and returns false.
    fun take(response: JsonObject): Boolean {
        val status = response["status"]?.jsonPrimitive?.contentOrNull ?: ""
        if (status == "connected") {
            done()
            return true
        }
        if (status == "pending") {
            code = response["userCode"]?.jsonPrimitive?.contentOrNull
            // A pending reply without userCode sets code to null. That ends polling and brings
            // back the form.
            url = response["verificationUri"]?.jsonPrimitive?.contentOrNull ?: url
            every = response["interval"]?.jsonPrimitive?.doubleOrNull ?: every
        }
        return false
    }

    fun go() {
        if (ready) {
            working = true
            problem = null
            scope.launch {
                val result = Messages.connectInfo(
                    "teams",
                    mapOf("email" to tenant, "clientId" to clientId.trim()),
                )
                working = false
                if (result.isSuccess) {
                    // Assumes a successful result carries a value. The Boolean is not needed here
                    // because take has already called done when connected.
                    take(result.getOrNull()!!)
                } else {
                    problem = result.exceptionOrNull()?.message
                }
            }
        }
    }

    // While a device code is shown, poll until sign-in finishes; an error drops the code.
    LaunchedEffect(code) {
        // Keyed on code, so a new code cancels and restarts the loop, and a null code starts
        // nothing.
        if (code == null) return@LaunchedEffect
        while (code != null) {
            // Waits at least three seconds whatever the server asks. For example, an interval of
            // 5.0 waits 5000 ms, and 1.5 waits 3000 ms.
            delay((maxOf(3.0, every) * 1000).toLong())
            // Only "wait" is sent on each poll, not the tenant or client id. A pending reply goes
            // back through take and may change code, which restarts this effect.
            Messages.connectInfo("teams", mapOf("wait" to "1"))
                .onSuccess { if (take(it)) return@LaunchedEffect }
                .onFailure {
                    problem = it.message
                    // Clearing the code ends the loop and returns to the setup form, with the
                    // error shown under it.
                    code = null
                }
        }
    }

    // Copied into a local so the delegated state can be smart-cast to non-null in the block below.
    val c = code
    if (c != null) {
        Steps(
            listOf(
                "Open ${url.removePrefix("https://")} and type this code.",
                "Sign in with the business's Microsoft account and press Continue.",
            )
        )
        Row(
            Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(12.dp)).padding(sdp(16f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // maxLines 1 with softWrap off keeps the code on one line at this large size.
            T(c, Look.inter(30f, W.Black, 1f, true), Look.ink, maxLines = 1, softWrap = false)
            Spacer(Modifier.weight(1f))
            PillButton("Copy", "doc.on.doc", onClick = { copy(c) })
            // Opens whatever verificationUri the last pending reply gave. It falls back to the
            // default device-login address.
            PillButton("Open", "arrow.up.right", true, onClick = { browse(url) })
        }
        T("Waiting for you to sign in at Microsoft\u2026", Look.inter(13f), Look.ink3)
        Problem(problem)
        return
    }

    Steps(
        listOf(
            "Go to entra.microsoft.com and sign in as an admin. Open App registrations and press New registration. Call it Vantage, choose \"this organizational directory only\", and register.",
            "Under Authentication, turn on \"Allow public client flows\" and save.",
            "Under API permissions, add Microsoft Graph delegated permissions Chat.ReadWrite, ChatMessage.Send, User.Read and offline_access, then press Grant admin consent.",
            "Copy the Application (client) ID from the app's Overview page, and type your business's email domain below. Already did this for Microsoft mail? Use the same app and add the Teams permissions.",
        )
    )
    Field("Your business's email domain", "yourbusiness.com.au", "globe", tenant, { tenant = it }, false, ::go)
    Field("Application (client) ID", "00000000-0000-0000-0000-000000000000", "person.badge.key", clientId, { clientId = it }, false, ::go)
    T(
        "Your password stays with Microsoft. If your company blocks code sign-in, ask your IT admin.",
        Look.inter(12.5f), Look.ink3,
    )
    Problem(problem)
    // The same ready test gates both this button and the submit action on each field.
    Actions("Get a code", ready, working, ::go)
}
