/*
 * Renders two cards for the quote page. ClientCard switches on QuoteStore.client: when it is set,
 * the card shows that client with Edit and Change actions; when it is null, the card shows a
 * search field, a New client button and up to ten matching clients to pick from. Picking a client
 * or pressing Change writes that field, and the card redraws in the other branch. PictureFold
 * takes up to six picked photos and, in a coroutine, passes each path to addPhoto in order, then
 * calls runPrice once photos holds at least one entry.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.ClientMark
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.launch

@Composable
private fun ClientCard() {
    // The branch below reads client on every composition, so setting it to a list entry or to null
    // is all it takes to switch views.
    val store = QuoteStore
    // The query is held by remember for this composition; choosing a client resets it, so the
    // picker opens empty the next time it appears.
    var search by remember { mutableStateOf("") }
    QuoteCard {
        val c = store.client
        if (c != null) {
            Row(Modifier.padding(horizontal = sdp(16f), vertical = sdp(14f)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(14f))) {
                // A missing or non-numeric id gives the mark 0, e.g. "abc".toIntOrNull() is null,
                // so 0 is passed.
                ClientMark(str(c, "id")?.toIntOrNull() ?: 0, sdp(44f))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    T("Quote for · Client", Look.inter(12.5f, W.Medium), Look.ink3)
                    // The elvis chain falls through only on null, so an empty business string is
                    // shown as it is and does not fall back to name.
                    T(str(c, "business") ?: str(c, "name") ?: "Client", Look.inter(20f, W.Black, -0.4f), Look.ink, maxLines = 1)
                    // Contact line: name, phone and email, skipping blank ones.
                    T(listOfNotNull(str(c, "name"), str(c, "phone"), str(c, "email")).filter { it.isNotEmpty() }.joinToString(" · "), Look.inter(13.5f), Look.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The warning appears when email is null or "", because both cases become an
                    // empty string before the check.
                    if ((str(c, "email") ?: "").isEmpty()) T("No email yet, needed before invoicing", Look.inter(12f, W.Medium), Look.bad)
                }
                // The form gets this client's id; when it calls back, the page is popped first and
                // scopeReload runs after.
                BQuiet("Edit") { PageStack.push("Quote") { ClientForm(str(c, "id")) { PageStack.back(); scopeReload() } } }
                BQuiet("Change") { store.client = null }
            }
        } else {
            // Pick an existing client, or add a new one.
            Column(Modifier.padding(horizontal = sdp(16f), vertical = sdp(14f)), verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    T("Who is this quote for?", Look.inter(17f, W.Bold), Look.ink, Modifier.weight(1f))
                    // Client search: a leading magnifying glass on a sunk pill.
                    Row(Modifier.width(sdp(220f)).height(sdp(34f)).background(Look.sunk, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                        SF("magnifyingglass", 12f * s, Look.ink3)
                        Box(Modifier.weight(1f)) {
                            if (search.isEmpty()) T("Search clients", Look.inter(13.5f), Look.ink3)
                            BasicTextField(value = search, onValueChange = { search = it }, textStyle = Look.inter(13.5f, color = Look.ink), singleLine = true, cursorBrush = SolidColor(Look.accent2), modifier = Modifier.fillMaxWidth())
                        }
                    }
                    // A null id opens a blank form; its callback passes the new id to pickClient
                    // once the form page is popped.
                    BPrimary("New client", "plus", { PageStack.push("Quote") { ClientForm(null) { id -> PageStack.back(); pickClient(id) } } })
                }
                // Example: " ACME " becomes "acme", which matches business "Acme Pty" because both
                // sides are lowercased.
                val q = search.trim().lowercase()
                // An empty query keeps every client; missing fields become "", so the text matched
                // is "business name" joined by one space.
                val matches = store.clients.filter { q.isEmpty() || "${str(it, "business") ?: ""} ${str(it, "name") ?: ""}".lowercase().contains(q) }
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                    // Only the first ten matches are shown, in a row the user can scroll sideways.
                    for (cl in matches.take(10)) {
                        Row(Modifier.height(sdp(40f)).background(Look.sunk, RoundedCornerShape(10.dp)).press { store.client = cl; search = "" }.padding(horizontal = 11.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ClientMark(str(cl, "id")?.toIntOrNull() ?: 0, sdp(22f))
                            Column {
                                T(str(cl, "business") ?: str(cl, "name") ?: "Client", Look.inter(13f, W.Semibold), Look.ink, maxLines = 1)
                                // listOfNotNull drops null fields but keeps empty ones, unlike the
                                // contact line, which also filters out blanks.
                                T(listOfNotNull(str(cl, "name"), str(cl, "status")).joinToString(" · "), Look.inter(11.5f), Look.ink3, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PictureFold() {
    QuoteCard {
        // rememberCoroutineScope ties the coroutine to this card, so the upload loop is cancelled
        // if the card leaves composition.
        val scope = rememberCoroutineScope()
        PickPhotos(max = 6) { paths ->
            scope.launch {
                // Clearing err first means a message from an earlier batch does not stay on
                // screen. A failed photo only sets the message, and the loop goes on with the next
                // path.
                err = null
                for (p in paths) {
                    try { addPhoto(p) } catch (_: Throwable) { err = "That photo didn't upload, try again." }
                }
                // runPrice runs once after the whole batch, and only if photos is non-empty. That
                // list may include photos added before this batch.
                photos.firstOrNull()?.let { runPrice() }
            }
        }
    }
}
