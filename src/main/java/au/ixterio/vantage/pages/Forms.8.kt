package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Screen for writing an email to the client [c], with a live preview of the drawn email. */
@Composable fun WriteToClient(c: JsonObject, done: () -> Unit) {
    val ev = Addresses.evaluator
    var subject by remember { mutableStateOf("") }
    var headline by remember { mutableStateOf("") }
    var blurb by remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    var senders by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var from by remember { mutableStateOf("hello@studio.example") }
    var preview by remember { mutableStateOf<Triple<String, String, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val to = str(c, "email")?.trim().orEmpty()
    // First word of the name, but only if it has two or more letters. "Jo Smith" gives "Jo", while
    // "J Smith" falls back to the company, then the full name, then "there".
    val first = str(c, "name")?.trim()?.split(" ")?.firstOrNull()?.takeIf { it.length > 1 }
        ?: str(c, "company") ?: str(c, "name") ?: "there"
    // Paragraphs are split on blank lines, and empty pieces are dropped, so "a\n\n\n\nb" gives
    // ["a", "b"] rather than three paragraphs.
    val paragraphs = body.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
    // Both the preview and the Send button need a recipient, a subject and at least one paragraph.
    val ready = to.isNotEmpty() && subject.isNotEmpty() && paragraphs.isNotEmpty()

    // The request body for the email service.
    fun fields() = buildJsonObject {
        put("to", to)
        put("from", from)
        put("firstName", first)
        putJsonArray("paragraphs") { paragraphs.forEach { add(JsonPrimitive(it)) } }
        // Buttons are always sent as an empty list.
        putJsonArray("buttons") {}
        // Optional edits are left out when empty rather than sent as empty strings.
        if (subject.isNotEmpty()) put("subjectEdit", subject)
        if (headline.isNotEmpty()) put("headlineEdit", headline)
        if (blurb.isNotEmpty()) putJsonArray("blurbEdit") { add(JsonPrimitive(blurb)) }
    }

    LaunchedEffect(Unit) {
        // If the senders cannot be loaded, the list stays empty instead of failing the screen.
        senders = runCatching {
            val r = Http.json("GET", Http.join(ev, "api/email/senders"))
            list(getObj(r), "senders")
        }.getOrDefault(emptyList())
    }
    // Redraws the preview a short pause after the last change to the draft.
    LaunchedEffect(subject, headline, blurb, body, from) {
        // Any edit clears the "sent" notice, so it never describes a draft that has since changed.
        sent = null
        // An incomplete draft clears the preview at once, with no pause and no request.
        if (!ready) { preview = null; return@LaunchedEffect }
        // Each edit restarts this effect and cancels the pending pause, so only a pause of 450 ms
        // with no further change reaches the preview call.
        delay(450)
        runCatching {
            getObj(Http.json("POST", Http.join(ev, "api/email/preview"), body = fields(), timeout = 25))
        }.onSuccess { o ->
            preview = Triple(
                str(o, "subject") ?: subject,
                str(o, "text") ?: paragraphs.joinToString("\n\n"),
                str(o, "html") ?: "",
            )
            // Only a successful preview clears an earlier problem. After a failure, the last
            // preview stays on screen.
            problem = null
        }.onFailure { problem = it.message }
    }

    PageTop("Write to ${str(c, "company") ?: str(c, "name") ?: "them"}", if (to.isEmpty()) "No email on file" else to,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                HeaderButton("Close", done)
                // The button is hidden while a send is in flight, so a second tap cannot send
                // twice.
                if (ready && !busy) {
                    Spacer(Modifier.width(sdp(8f)))
                    SymbolButton("paperplane", "Send it", primary = true) {
                        busy = true; problem = null
                        scope.launch {
                            runCatching {
                                val r = Http.json("POST", Http.join(ev, "api/email/send"),
                                    body = fields())
                                // The recipient the service reports is shown, or the draft's own
                                // address if it reports none.
                                sent = str(getObj(r), "sentTo") ?: to
                            }.onFailure { problem = it.message ?: "It did not go." }
                            // This runs after success or failure, so the button always comes back.
                            busy = false
                        }
                    }
                }
            }
        },
    )
    (sent ?: problem)?.let { T(it, Look.inter(12.5f, W.Semibold), if (sent != null) Look.good else Look.bad, Modifier.padding(top = sdp(14f))) }

    Row(Modifier.padding(top = sdp(28f)), horizontalArrangement = Arrangement.spacedBy(sdp(40f)), verticalAlignment = Alignment.Top) {
        Column(Modifier.widthIn(max = sdp(560f)).weight(1f), verticalArrangement = Arrangement.spacedBy(13.dp)) {
            LabelledField("Subject", "Tuesday's visit", subject, { subject = it })
            LabelledField("Headline", "Defaults to the subject", headline, { headline = it })
            LabelledField("One line under it", "A short recap and one thing I need from you.", blurb, { blurb = it })
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                T("The message", Look.inter(11.5f, W.Bold), Look.ink2)
                Box(Modifier.fillMaxWidth().heightIn(min = 300.dp).background(Look.paper, RoundedCornerShape(10.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                    BasicTextField(body, { body = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 280.dp),
                        textStyle = Look.inter(13f, color = Look.ink),
                        cursorBrush = SolidColor(Look.accent2))
                }
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            T("What they will see", Look.inter(12.5f, W.Medium), Look.ink3)
            val p = preview
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(14.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(14.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (p == null) T(if (ready) "Drawing it…" else "Fill in a subject and a message", Look.inter(12.5f), Look.ink3)
                else {
                    T(p.first, Look.inter(16f, W.Bold), Look.ink)
                    BHairline()
                    // The HTML design when there is one, otherwise the plain text.
                    if (p.third.isNotEmpty()) EmailDesignText(p.third)
                    else T(p.second, Look.inter(14f), Look.ink2)
                }
            }
            T("Drawn by Acme's quote engine, the same email the Mac sends.", Look.inter(12.5f), Look.ink3)
        }
    }
}
