/*
 * Lets a business pick a phone number: a plain list for the chosen type and state, or a search by
 * how and pattern, then a sheet for the picked number where its price is agreed and
 * registerCloudNumber is launched. look() is the one fetch path, run whenever type or state
 * changes and when a search is submitted; it cancels any fetch still under way, so only the latest
 * sets numbers, search and shownFor. All the state lives in the page, and registerCloudNumber is
 * handed the sheet's states along with the list's.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Cloud
import au.ixterio.vantage.net.CloudNumber
import au.ixterio.vantage.net.CloudNumberSearch
import au.ixterio.vantage.net.CloudPhone
import au.ixterio.vantage.net.NumberSearch
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.HouseField
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The states numbers are offered in. */
private val STATES = listOf("NSW", "VIC", "QLD", "WA", "SA", "TAS", "ACT", "NT")

/**
 * Getting the line a number: the local or mobile numbers on offer in a state, or a search of them
 * for digits or a word spelled on the keypad, with the matching digits tinted; then one picked,
 * its monthly price agreed, and registered. [registered] is told once the line has it.
 */
@Composable
fun CloudNumbersPage(b: Business, registered: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts on mobile numbers in VIC, with searches matching anywhere in the number.
    val type = remember { mutableStateOf("mobile") }
    val state = remember { mutableStateOf("VIC") }
    val how = remember { mutableStateOf("contains") }
    // What the shown numbers were searched for; empty for the plain list.
    val shownFor = remember { mutableStateOf("") }
    val numbers = remember { mutableStateOf<List<CloudNumber>>(emptyList()) }
    val chosen = remember { mutableStateOf<CloudNumber?>(null) }
    val agreed = remember { mutableStateOf(false) }
    val dead = remember { mutableStateOf(false) }
    val registering = remember { mutableStateOf(false) }
    val sheetProblem = remember { mutableStateOf<String?>(null) }
    // The search box opens at once when the current step is the numbers search.
    var searching by remember { mutableStateOf(Cloud.step == "cloud-numbers-search") }
    var pattern by remember { mutableStateOf("") }
    var search by remember { mutableStateOf<CloudNumberSearch?>(null) }
    var loading by remember { mutableStateOf(true) }
    var problem by remember { mutableStateOf<String?>(null) }
    // The fetch in flight, kept so a new look() can cancel it.
    val lookJob = remember { mutableStateOf<Job?>(null) }

    fun look() {
        // With the search box closed, any typed pattern is ignored and the plain list is fetched.
        val p = if (searching) pattern.trim() else ""
        loading = true; problem = null
        lookJob.value?.cancel()
        lookJob.value = scope.launch {
            try {
                // An empty pattern asks for the plain list and clears the last search.
                if (p.isEmpty()) {
                    numbers.value = CloudPhone.numbers(b, type.value, state.value); search = null
                } else {
                    val found = CloudPhone.find(b, type.value, state.value, how.value, p)
                    numbers.value = found.numbers; search = found.search
                }
                // shownFor is only updated on success, so after a failure it still names what the
                // current list was fetched for.
                shownFor.value = p
            } catch (e: CancellationException) {
                // Rethrown so a look() replaced by a newer one ends without reporting a problem
                // and without touching loading, which the newer look() has already set.
                throw e
            } catch (e: Exception) {
                problem = Cloud.words(e)
            }
            loading = false
        }
    }
    // Keyed to type and state, so picking either pill fetches again; changing how does not, until
    // a search is submitted.
    LaunchedEffect(type.value, state.value) { look() }

    Column(
        Modifier.widthIn(max = 820.dp).padding(horizontal = 48.dp).padding(bottom = 32.dp, top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(sdp(18f)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            T("Get a number", Look.inter(30f, W.Black, -0.6f), Look.ink)
            T("The number customers call to reach ${b.name}.", Look.inter(14f), Look.ink2)
        }
        val n = chosen.value
        if (n != null) {
            // The number picked: its price agreed, then registered.
            Column(
                Modifier.fillMaxWidth().bSurface(16f).padding(sdp(22f)),
                verticalArrangement = Arrangement.spacedBy(sdp(12f)),
            ) {
                // A number marked dead is drawn faint and loses its agree toggle and Take button.
                LitNumber(n, 28f, dead.value)
                T(listOfNotNull(n.city, n.state).joinToString(", "), Look.inter(14f), Look.ink2)
                if (dead.value) T("Taken", Look.inter(13f, W.Semibold), Look.bad)
                // A setup charge of 0 reads "nothing to set up."
                T(
                    "${CloudPhone.aud(n.monthly)} a month" +
                        if (n.setup > 0) ", and ${CloudPhone.aud(n.setup)} to set up." else ", nothing to set up.",
                    Look.inter(15f, W.Medium), Look.ink,
                )
                Row(
                    Modifier.press(!dead.value, onClick = { agreed.value = !agreed.value }),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SF(if (agreed.value) "checkmark.square.fill" else "square", 14f, if (agreed.value) Look.accent else Look.ink3)
                    T("I agree to pay ${CloudPhone.aud(n.monthly)} a month for this number", Look.inter(14f, W.Medium), Look.ink2)
                }
                sheetProblem.value?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    if (!dead.value) BPrimary(if (registering.value) "Taking it\u2026" else "Take this number", "checkmark") {
                        // Pressing does nothing until the price is agreed, and a second press
                        // while registering is ignored.
                        if (agreed.value && !registering.value) scope.launch {
                            registerCloudNumber(
                                b, n, registered, registering, sheetProblem, chosen, agreed,
                                type, state, how, shownFor, numbers, dead,
                            )
                        }
                    }
                    // Back only clears the pick; the list and search stay as they were.
                    BQuiet("Back to the numbers") { chosen.value = null }
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MiniPill("Mobile", selected = type.value == "mobile") { type.value = "mobile" }
                MiniPill("Local", selected = type.value == "local") { type.value = "local" }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (st in STATES) MiniPill(st, selected = state.value == st) { state.value = st }
            }
            if (!searching) BQuiet("Search for a word or digits", "magnifyingglass") { searching = true }
            else Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    MiniPill("Contains", selected = how.value == "contains") { how.value = "contains" }
                    MiniPill("Starts with", selected = how.value == "starts") { how.value = "starts" }
                    MiniPill("Ends in", selected = how.value == "ends") { how.value = "ends" }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.width(sdp(320f))) {
                        HouseField("CAFE, or 888", pattern, { pattern = it }, icon = "magnifyingglass", submit = { look() })
                    }
                    BPrimary("Search", "magnifyingglass") { look() }
                }
                // A word is looked for as the digits its letters are on the keypad.
                if (NumberSearch.hasLetters(pattern)) {
                    // Shows the keypad digits a word is searched as.
                    T("${pattern.trim().uppercase()} is ${NumberSearch.keypad(pattern)} on the keypad.", Look.inter(13f), Look.ink3)
                }
            }
            problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
            val shown = shownFor.value
            when {
                loading -> T("Looking for numbers\u2026", Look.inter(14f), Look.ink3)
                // An empty result after a search explains the miss, adding the keypad digits when
                // the search was a word; an empty plain list gets the simpler line below.
                numbers.value.isEmpty() && shown.isNotEmpty() -> {
                    val note = if (NumberSearch.hasLetters(shown)) " (${NumberSearch.keypad(shown)})" else ""
                    T(NumberSearch.noMatchLine(shown.uppercase(), how.value, type.value, search?.looked, note), Look.inter(14f), Look.ink2)
                    NumberSearch.noMatchHint(type.value, search?.looked)?.let { T(it, Look.inter(13f), Look.ink3) }
                }
                numbers.value.isEmpty() -> T("No ${type.value} numbers are free in ${state.value} just now.", Look.inter(14f), Look.ink2)
            }
            // Rows are hidden while loading, so old numbers never show beside "Looking for
            // numbers…".
            if (!loading) for (each in numbers.value) {
                Row(
                    Modifier.fillMaxWidth().bSurface(14f)
                        .press(onClick = { chosen.value = each; agreed.value = false; dead.value = false; sheetProblem.value = null })
                        .padding(horizontal = sdp(18f), vertical = sdp(14f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Tints only a searched list and uses shownFor rather than the box's
                        // current text, so editing the box doesn't move the tint.
                        LitNumber(each, 18f, false, if (shown.isEmpty()) emptySet() else lit(each, how.value, shown))
                        T(listOfNotNull(each.city, each.state).joinToString(", "), Look.inter(12.5f), Look.ink3)
                    }
                    T("${CloudPhone.aud(each.monthly)} a month", Look.inter(14f, W.Semibold), Look.ink2)
                    SF("arrow.right", 12f, Look.ink3)
                }
            }
        }
    }
}

/** Where [pattern] sits in [n]'s number, searched [how]. */
private fun lit(n: CloudNumber, how: String, pattern: String): Set<Int> = when (how) {
    "starts" -> NumberSearch.lit(n.number, starts = pattern)
    "ends" -> NumberSearch.lit(n.number, ends = pattern)
    else -> NumberSearch.lit(n.number, contains = pattern)
}

/** A number, with the digits at [lit] tinted; a taken one is drawn faint. */
@Composable
private fun LitNumber(n: CloudNumber, size: Float, taken: Boolean, lit: Set<Int> = emptySet()) {
    // Characters are appended one at a time so that those whose index is in lit take the warn
    // colour; indices past the number's end tint nothing.
    BasicText(
        buildAnnotatedString {
            n.number.forEachIndexed { i, c -> if (i in lit) withStyle(SpanStyle(color = Look.warn)) { append(c) } else append(c) }
        },
        style = Look.inter(size, W.Bold).copy(color = if (taken) Look.ink3 else Look.ink),
    )
}
