package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3ToggleRow
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BMenu
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.MenuChip
import au.ixterio.vantage.ui.MenuItem
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Create, or edit, a saved template. */
@Composable
private fun TemplatePage(t: JsonObject?, addresses: List<String>, q: String?, done: () -> Unit) {
    // remember has no keys, so these fields take their values from t on the first composition
    // only. A later t does not reset them.
    val name = remember { mutableStateOf(str(t, "name") ?: "") }
    // Only a saved kind of "promotional" starts with this switched on.
    val announcement = remember { mutableStateOf(str(t, "kind") == "promotional") }
    // Uses the saved sender, or else the first address. It is null when there are none, and Save
    // then refuses.
    val from = remember { mutableStateOf(str(t, "from") ?: addresses.firstOrNull()) }
    val subject = remember { mutableStateOf(str(t, "subject") ?: "") }
    val text = remember { mutableStateOf(str(t, "body") ?: "") }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val preview = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Only lowercase letters and underscores inside braces count as fill-ins, so "{Name}" stays as
    // typed. Subject and body are joined with a newline, so no match can span the two. For
    // "Invoice {invoice_number}, due {due_date}" this gives [invoice_number, due_date], in
    // first-seen order with no repeats.
    val fills = """\{([a-z_]+)\}""".toRegex()
        .findAll(subject.value + "\n" + text.value).map { it.groupValues[1] }.distinct().toList()

    // "due_date" becomes "Due Date": split on underscores, with each word's first letter
    // capitalised.
    fun words(fill: String): String =
        fill.split('_').joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    // Swaps each fill-in for its bracketed label, e.g. "{due_date}" becomes "[Due Date]". Braces
    // that the pattern does not match are left alone.
    fun shown(s: String) = fills.fold(s) { acc, f -> acc.replace("{$f}", "[${words(f)}]") }

    // Renders the preview half a second after the last change.
    LaunchedEffect(text.value, subject.value, from.value) {
        // Changing any key cancels the running effect, including its pending delay, so rendering
        // waits until typing pauses. A blank body clears the preview at once, without waiting.
        if (text.value.isBlank()) { preview.value = null; return@LaunchedEffect }
        delay(500)
        // A null from render leaves the preview null, so the plain bracketed text is shown
        // instead.
        preview.value = HouseEmail
            .render(shown(text.value), shown(subject.value), "", null, from.value ?: "")?.first
    }

    PageTop(if (t == null) "New template" else "Edit template", t?.let { str(it, "name") }) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.height(sdp(30f)).clip(RoundedCornerShape(8.dp)).background(Look.paper)
                    .border(1.dp, Look.rule2, RoundedCornerShape(8.dp))
                    .clickable { done() }.padding(horizontal = sdp(12f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico("arrow", Look.ink2, sdp(10f))
                T("Back", Look.inter(12f, W.Medium), Look.ink2)
            }
            BButton("Save", primary = true, busy = working.value) {
                // A null result means the name was not accepted.
                val n = GroupMail.cleanName(name.value)
                // The checks run in this order and only the first failure is shown.
                when {
                    n == null -> problem.value = "It needs a name you will recognise."
                    from.value == null -> problem.value = "Add an address to send from first."
                    subject.value.isBlank() -> problem.value = "Write the subject line."
                    text.value.isBlank() -> problem.value = "Write the email itself."
                    else -> if (!working.value) {
                        working.value = true; problem.value = null
                        scope.launch {
                            val ok = GroupMail.save(
                                groupId = q ?: "",
                                specimenId = str(t, "specimen_id"),
                                name = n,
                                from = from.value ?: "",
                                subject = subject.value,
                                announcement = announcement.value,
                                body = text.value,
                            )
                            // Cleared before done() or the error, so the button is never left busy
                            // after either outcome.
                            working.value = false
                            // The error from GroupMail is preferred; the fixed message is used
                            // only when it gives none.
                            if (ok) done() else problem.value = GroupMail.lastError
                                ?: "Could not save that. Try once more."
                        }
                    }
                }
            }
        }
    }

    Row(
        modifier = Modifier.padding(top = sdp(28f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(40f)),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.widthIn(max = sdp(600f)).weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With no addresses the picker is hidden, so from stays null.
            if (addresses.isNotEmpty()) Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Eyebrow("From")
                BMenu(addresses.map { a -> MenuItem(a) { from.value = a } }) {
                    MenuChip(from.value ?: "Choose")
                }
            }
            Boxed("Name", "Invoice reminder", name.value) { name.value = it }
            B3ToggleRow("An announcement", "Only to people who agreed.", announcement.value) {
                announcement.value = !announcement.value
            }
            Boxed("Subject", "Invoice {invoice_number}, due {due_date}", subject.value) {
                subject.value = it
            }

            // A large writing area for the email body.
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Eyebrow("Words")
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 320.dp)
                        .background(Look.paper, RoundedCornerShape(10.dp))
                        .border(1.dp, Look.rule2, RoundedCornerShape(10.dp)).padding(8.dp),
                ) {
                    BasicTextField(
                        value = text.value, onValueChange = { text.value = it },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp),
                        textStyle = Look.inter(13f, color = Look.ink),
                        cursorBrush = SolidColor(Look.accent2),
                    )
                }
            }

            T(
                if (fills.isEmpty()) "Put a fill-in in {curly_brackets}, like {client_name}."
                else "Fill-ins: " + fills.joinToString { words(it) },
                Look.inter(11.5f), Look.ink3,
            )
            problem.value?.let { T(it, Look.inter(12f, W.Medium), Look.bad) }
        }

        // The rendered preview.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("Preview")
            Column(
                modifier = Modifier.fillMaxWidth().background(Look.paper, RoundedCornerShape(14.dp))
                    .border(1.dp, Look.rule2, RoundedCornerShape(14.dp)).padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                T(shown(subject.value).ifEmpty { "(no subject)" }, Look.inter(16f, W.Bold), Look.ink)
                BHairline()
                val p = preview.value
                // This shows until a render arrives, and also whenever render returns nothing.
                if (p != null) EmailDesignText(p) else T(
                    if (text.value.isBlank()) "Write the words to see the email."
                    else shown(text.value), Look.inter(14f), Look.ink2,
                )
            }
            T("Words in [brackets] fill in when it sends.", Look.inter(11.5f), Look.ink3)
        }
    }
}
