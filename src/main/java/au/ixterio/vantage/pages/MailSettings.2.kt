/*
 * Builds the email settings screens of one business and the CSV text of its sign-ups sheet.
 * EmailSettingsPage keeps every piece of screen state in remembered MutableState values: which
 * MailPart is showing, the fetched mail status, templates and consent, and the open confirmation
 * panels. Each increment of round re-runs the three fetches, so pushed sub-pages and the
 * disconnect and take-off actions bump it to refresh. Changes go out through POSTs, and any
 * refusal text lands in problem, which is drawn under whichever part is showing.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.ui.SmallSpinner
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.o
import au.ixterio.vantage.net.str
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.SetGroup
import au.ixterio.vantage.ui.SetHead
import au.ixterio.vantage.ui.SetLinkRow
import au.ixterio.vantage.ui.SetRow
import au.ixterio.vantage.ui.T
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The sign-ups sheet as CSV: a header row, then one row per record. */
internal fun signupsCsv(list: List<JsonObject?>?): String {
    // The header line and each record line go into doc as BODY paragraphs in order, and csv turns
    // each record's cells into one line, so the header must be written first.
    val doc = au.ixterio.vantage.store.Alto()
    val csv = au.ixterio.vantage.store.Csv(doc)
    doc.para("First name,Last name,Email,Date,Stage,Source,Business", au.ixterio.vantage.store.Style.BODY, null)
    // A null list yields the header alone, and null records are skipped rather than written as
    // empty rows.
    for (l in list ?: emptyList()) {
        val o = l ?: continue
        // The contact name is split at its first space: "Ann Lee Smith" gives first name "Ann" and
        // last name "Lee Smith", while "Cher" gives "Cher" and an empty last name, because
        // substringAfter falls back to "".
        val you = str(o, "contactName") ?: ""
        // The date keeps only its first ten characters, and a missing stage or source falls back
        // to "Signed up" and "thread".
        doc.para(
            csv.row(
                listOf(
                    you.substringBefore(" "),
                    you.substringAfter(" ", ""),
                    str(o, "email") ?: "",
                    str(o, "date")?.take(10) ?: "",
                    str(o, "stage") ?: "Signed up",
                    str(o, "source") ?: "thread",
                    str(o, "contactBusiness") ?: "",
                )
            ),
            au.ixterio.vantage.store.Style.BODY,
            null,
        )
    }
    // One fixed character is put before the text that doc.alto() returns.
    return "\uFEFF" + doc.alto()
}

/**
 * Unknown provider keys and null both read as "your mailbox", so the heading still makes a
 * sentence.
 */
private fun providerName(p: String?): String = when (p) {
    "gmail" -> "Gmail"
    "outlook" -> "Outlook"
    "icloud" -> "iCloud"
    "generic" -> "your mail provider"
    else -> "your mailbox"
}

/** A few words on what an address is, or null when none fits. */
private fun kind(a: JsonObject, main: String?): String? = when {
    // The branches are tried in order and only the first match counts, so a main address that also
    // has a mailbox still reads as "the main one".
    str(a, "address") == main -> "the main one"
    str(a, "mailbox") != null -> "with a mailbox of its own"
    bool(a, "writeOnly") == true -> "to reply from"
    bool(a, "group") == true -> "goes to " + int_(a, "members") + " people"
    // This matches when the part before "@" holds a dot, as in "first.last".
    str(a, "address")?.substringBefore("@")?.contains(".") == true -> "with a name on it"
    else -> null
}

/** A tappable link in the given color. */
@Composable
private fun SetLink(title: String, color: Color = Look.ink, onClick: () -> Unit) {
    // The link is plain text made clickable, drawn at 13 with medium weight.
    T(title, Look.inter(13f, W.Medium), color, Modifier.clickable(onClick = onClick))
}

/** The screens of the email settings. */
enum class MailPart { Overview, Addresses, Templates, Announcements, Pictures }

/**
 * Only one MailPart is drawn at a time, and switching parts only sets part.value, so all fetched
 * data stays loaded across switches.
 */
@Composable
fun EmailSettingsPage(businessId: String, name: String, back: () -> Unit) {
    // Every request sends this query so that the server acts on this business.
    val q = "business=$businessId"
    // The starting part comes from the VANTAGE_SETTINGS_MAIL environment variable, matched against
    // the enum names ignoring case; an unset or unmatched value opens Overview.
    val part = remember {
        mutableStateOf(
            MailPart.entries.firstOrNull { it.name.equals(System.getenv("VANTAGE_SETTINGS_MAIL").orEmpty(), true) }
                ?: MailPart.Overview,
        )
    }
    val status = remember { mutableStateOf<JsonObject?>(null) }
    val templates = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val consent = remember { mutableStateOf<JsonObject?>(null) }
    // This counter exists only as the LaunchedEffect key, and incrementing it is the way to
    // reload.
    val round = remember { mutableStateOf(0) }
    // Holds the address whose take-off confirmation is open, or null; only an address equal to
    // this string shows its panel.
    val takingOff = remember { mutableStateOf<String?>(null) }
    val disconnecting = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }

    val scope = rememberCoroutineScope()
    // The three fetches run one after another, and each failure or null result keeps the previous
    // value, so a failed refresh never blanks the screen.
    LaunchedEffect(round.value) {
        status.value = runCatching { getObj(Route.get("mail?group=reply&$q")) }.getOrNull() ?: status.value
        templates.value = runCatching { list(getObj(Route.get("mail/templates?$q")), "templates") }.getOrNull() ?: templates.value
        consent.value = runCatching { getObj(Route.get("mail/consent?$q")) }.getOrNull() ?: consent.value
    }

    // These values are derived again on every recomposition; before the status arrives, addresses
    // is empty and limit falls back to 10.
    val addresses = list(status.value, "addresses")
    val limit = int_(status.value, "limit") ?: 10
    val main = str(status.value, "address")
    // Only addresses without a mailbox field count as own; they go to the names page and to the
    // take-off check.
    val own = addresses.filter { str(it, "mailbox") == null }

    when (part.value) {
        MailPart.Overview -> {
            // At most four local parts are listed, each ending in "@", and the rest are counted in
            // the summary.
            val locals = addresses.take(4).map { (str(it, "address") ?: "").substringBefore("@") + "@" }
            SetHead("Email", null, "Connected tools", onBack = back)
            val st = status.value
            when {
                // A null status means the first fetch has not finished or has failed, so a spinner
                // shows instead of the groups.
                st == null -> SmallSpinner()
                bool(st, "connected") != true -> SetGroup(content = { MailNotConnected() })
                else -> {
                    // A missing health value counts as healthy; any value other than "ok" shows
                    // the warning dot.
                    val ok = str(st, "health") == "ok" || str(st, "health") == null
                    SetGroup {
                        SetRow("Connected to ${providerName(str(st, "provider"))}", main) {
                            DotWord(if (ok) "Reading" else "Needs a look", if (ok) Look.good else Look.warn)
                        }
                    }
                    SetGroup("Mailbox") {
                        // With six addresses and a limit of 10, this reads "6 of 10 · " plus four
                        // local parts and " and 2 more"; with no addresses, only "0 of 10"
                        // remains.
                        SetLinkRow(
                            "Addresses",
                            "${addresses.size} of $limit" +
                                if (locals.isEmpty()) "" else " · " + locals.joinToString(", ") +
                                    if (addresses.size > 4) " and ${addresses.size - 4} more" else "",
                            onClick = { part.value = MailPart.Addresses },
                        )
                        SetLinkRow(
                            "Templates",
                            "${templates.value.size} ready-made email${if (templates.value.size == 1) "" else "s"}",
                            onClick = { part.value = MailPart.Templates },
                        )
                        // The counts are the number of entries in the agreed and stopped objects,
                        // and they are 0 while consent is still null.
                        val a = o(consent.value, "agreed")?.size ?: 0
                        val s = o(consent.value, "stopped")?.size ?: 0
                        SetLinkRow(
                            "Announcements",
                            "$a agreed · $s asked to stop",
                            onClick = { part.value = MailPart.Announcements },
                        )
                    }
                    SetGroup("Reading") {
                        SetLinkRow(
                            "Pictures in emails",
                            "Left out on this device. Show as designed opens the email's design in your browser.",
                            onClick = { part.value = MailPart.Pictures },
                        )
                    }
                    // Disconnecting takes two taps: the red link opens this panel, and only its
                    // Disconnect button launches the request.
                    if (disconnecting.value) {
                        Column(
                            Modifier.fillMaxWidth().background(Look.sunk, RoundedCornerShape(12.dp)).padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            T("Disconnect ${providerName(str(st, "provider"))}?", Look.inter(14f, W.Semibold), Look.ink)
                            T(
                                "New mail stops coming in. Reconnect from Inbox; you pick the addresses again.",
                                Look.inter(12.5f), Look.ink2,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The request runs in the page's coroutine scope and gets the
                                // page's own states, so it can report a problem, close the panel
                                // and bump round.
                                PillButton("Disconnect", onClick = {
                                    scope.launch { emailSettingsDisconnect(q, problem, disconnecting, round) }
                                })
                                PillButton("Not now", onClick = { disconnecting.value = false })
                            }
                        }
                    } else {
                        SetLink("Disconnect this mailbox", Look.bad) { disconnecting.value = true }
                    }
                }
            }
        }
        MailPart.Addresses -> {
            // Every back action here goes through toOverview, so an open take-off panel does not
            // come back on the next visit.
            SetHead(
                "Addresses", "${addresses.size} of $limit", "Email",
                onBack = { toOverview(part, takingOff) },
            ) {
                // The names page receives only the own addresses, and its done callback pops it
                // and bumps round to reload the status.
                PageButton("Names") {
                    val only = bool(status.value, "only") == true
                    PageStack.push("Settings") {
                        NamesPage(own, only, q) {
                            PageStack.back()
                            round.value++
                        }
                    }
                }
            }
            SetGroup {
                // Each row's trailing link comes from addressRow, which sets takingOff to open the
                // confirmation just beneath that row.
                addresses.forEach { a ->
                    val addr = str(a, "address") ?: ""
                    SetRow(addr, kind(a, main)) { addressRow(a, addr, main, own, takingOff) }
                    if (takingOff.value == addr) {
                        Column(
                            Modifier.fillMaxWidth().background(Look.sunk, RoundedCornerShape(12.dp)).padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            T("Take $addr off this inbox?", Look.inter(14f, W.Semibold), Look.ink)
                            // The warning depends on the address: one with its own mailbox stops
                            // being read, and any other stops showing and can no longer send.
                            T(
                                if (str(a, "mailbox") != null)
                                    "Its mail stops coming in here. Mail already read stays."
                                else
                                    "Mail to it stops showing here and you can't send from it. Nothing is deleted. To stop it arriving, remove it in iCloud too.",
                                Look.inter(12.5f), Look.ink2,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // The removal is given the address, its status and the UI states,
                                // so it can update the list, close the panel and ask for a reload.
                                PillButton("Take it off", onClick = {
                                    scope.launch { emailSettingsRemoveAccount(a, q, problem, own, addr, status, takingOff, round) }
                                })
                                PillButton("Not now", onClick = { takingOff.value = null })
                            }
                        }
                    }
                }
            }
            // The note shows only when the status sets "only" to true.
            if (bool(status.value, "only") == true) {
                T("Reading only mail sent to these addresses.", Look.inter(12.5f), Look.ink3)
            }
            T(
                "Adding another email account, with its password, is done in Vantage on the Mac for now. It is the same box.",
                Look.inter(12.5f), Look.ink3,
                Modifier.padding(top = 8.dp),
            )
        }
        MailPart.Templates -> {
            SetHead("Templates", null, "Email", onBack = { toOverview(part, takingOff) }) {
                PageButton("New template", "plus") {
                    // The new template gets every address string, with missing ones as "", to
                    // offer as senders.
                    val a = addresses.map { str(it, "address") ?: "" }
                    PageStack.push("Settings") {
                        TemplatePage(null, a, q) { PageStack.back(); round.value++ }
                    }
                }
            }
            SetGroup {
                templates.value.forEach { t ->
                    val name = str(t, "name") ?: ""
                    // A template with no sender shows as "From -".
                    val from = str(t, "from") ?: "-"
                    SetRow(name, "From $from" + if (str(t, "kind") == "promotional") " · an announcement" else "") {
                        SetLink("Edit") {
                            val a = addresses.map { str(it, "address") ?: "" }
                            PageStack.push("Settings") {
                                TemplatePage(t, a, q) { PageStack.back(); round.value++ }
                            }
                        }
                    }
                }
            }
        }
        MailPart.Announcements -> {
            // Both lists are sorted newest first by each entry's "at" number; entries without one
            // count as 0.0 and sink to the end.
            val agreed = o(consent.value, "agreed")
                ?.entries?.sortedByDescending { dbl(it.value as? JsonObject, "at") ?: 0.0 } ?: emptyList()
            val stopped = o(consent.value, "stopped")
                ?.entries?.sortedByDescending { dbl(it.value as? JsonObject, "at") ?: 0.0 } ?: emptyList()
            SetHead(
                "Announcements",
                "They only go to people who agreed, and always say how to stop.",
                "Email",
                onBack = { toOverview(part, takingOff) },
            ) {
                PageButton("Record someone", "person.badge.plus") {
                    PageStack.push("Settings") {
                        RecordConsentPage(q) { PageStack.back(); round.value++ }
                    }
                }
            }
            // Each row is titled with the entry's key, and its subtitle is the entry's "how" text,
            // or nothing when that is absent.
            SetGroup("Agreed · ${agreed.size}") {
                if (agreed.isEmpty()) {
                    SetRow("No one yet", "Record someone when they agree.")
                }
                agreed.forEach { (e, v) ->
                    SetRow(e, str(v as? JsonObject, "how"))
                }
            }
            SetGroup("Asked to stop · ${stopped.size}") {
                if (stopped.isEmpty()) {
                    // This is only an empty-state message, and nothing in this code adds to the
                    // stopped list.
                    SetRow("No one", "Anyone who replies \"unsubscribe\" is added here by itself.")
                }
                stopped.forEach { (e, v) ->
                    SetRow(e, str(v as? JsonObject, "how"))
                }
            }
        }
        MailPart.Pictures -> {
            SetHead(
                "Pictures in emails",
                "On this device, emails are shown in Vantage's own type with their pictures left out, so nothing outside can tell an email was opened.",
                "Email",
                onBack = { toOverview(part, takingOff) },
            )
            // The pictures part is only this header and the ShowAsDesigned group, with no state of
            // its own.
            SetGroup(content = { ShowAsDesigned() })
        }
    }
    // A problem from any POST stays on screen when the part changes, until a later successful POST
    // clears it.
    problem.value?.let { T(it, Look.inter(12.5f, W.Medium), Look.bad, Modifier.padding(top = 8.dp)) }
}

/** Back to the overview, dropping any address picked to be taken off. */
private fun toOverview(part: MutableState<MailPart>, takingOff: MutableState<String?>) {
    // Clearing takingOff together with the part change keeps a panel from staying open for an
    // address the user left.
    part.value = MailPart.Overview
    takingOff.value = null
}

/** The take-off link of one address: for a mailbox, or for an address that can be taken off. */
@Composable
private fun addressRow(a: JsonObject, addr: String, main: String?, own: List<JsonObject>, takingOff: MutableState<String?>) {
    // A mailbox can always be taken off; any other address shows the link only when
    // emailCanTakeOff agrees, with a missing main passed as "".
    if (str(a, "mailbox") != null || emailCanTakeOff(main ?: "", own, a)) {
        SetLink("Take off", Look.bad) { takingOff.value = addr }
    }
}


/** POSTs a change to the email settings; the box's reason becomes the problem when it says no. */
internal suspend fun emailSettingsPagePost(q: String, problem: MutableState<String?>, path: String, body: JsonObject): Boolean = try {
    // The request runs with the query appended to the path, and the 60 is passed through to
    // Route.request unchanged.
    Route.request("POST", "$path?$q", body, 60)
    // A success clears any earlier problem, so the red text goes away after a later action works.
    problem.value = null
    true
} catch (e: Exception) {
    // Any exception turns into false, and its message, or a fixed fallback when there is none,
    // becomes the shown problem.
    problem.value = e.message ?: "Your box could not do that just now."
    false
}
