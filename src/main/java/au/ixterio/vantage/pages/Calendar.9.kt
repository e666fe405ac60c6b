package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope

@Composable
fun CalendarConnectPage(b: Business, done: () -> Unit) {
    // Stays empty until that first load finishes.
    val sources = remember { mutableStateOf<List<BoxCalendar.Source>>(emptyList()) }
    // Counter used as the key of the effect below. Bumping it after any connection reloads the
    // source list, and its start value of 0 makes the effect run once on first composition.
    val round = remember { mutableStateOf(0) }
    val appleId = remember { mutableStateOf("") }
    val appPassword = remember { mutableStateOf("") }
    val appleCal = remember { mutableStateOf("") }
    val msDomain = remember { mutableStateOf("") }
    val msApp = remember { mutableStateOf("") }
    val code = remember { mutableStateOf<DeviceCodeInfo?>(null) }
    // One value for both forms, not one per form.
    val working = remember { mutableStateOf<String?>(null) }
    // Shared by every section and form, so all of them read and write one map.
    val problem = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val scope: CoroutineScope = rememberCoroutineScope()
    // Only the Outlook form takes the clipboard.
    val clip = LocalClipboardManager.current

    // reload the connected sources whenever a connection round finishes
    LaunchedEffect(round.value) {
        // The target is set before sources() is read, so the list belongs to this business. Each
        // reload sets it again in case b changed.
        BoxCalendar.setTarget(b)
        sources.value = BoxCalendar.sources()
    }

    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 32.dp)
            .widthIn(max = sdp(820f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTop(
            "Calendars",
            "Connect each calendar once. Vantage shows them together and can add, move or cancel events in them.",
        ) {
            PageButton("Done", primary = true, action = done)
        }
        // Apple
        CalendarConnectPageSection(
            sources, scope, round, problem,
            "icloud",
            "Apple Calendar",
            "With an app-specific password, the same way as iCloud Mail.",
        ) {
            AppleCalendarForm(
            appleId, appPassword, appleCal, scope, working, problem, round)
        }
        // Google
        CalendarConnectPageSection(
            sources, scope, round, problem,
            "googlecalendar",
            "Google Calendar",
            "With the Google key file, connected in Connected tools.",
        ) {
            Row(horizontalArrangement = Arrangement.Start) {
                // BoxConnectors is pointed at b before the page is pushed, so ConnectPage works
                // for this business.
                PillButton(
                    "Connect Google Calendar",
                    "arrow.right",
                    action = {
                        BoxConnectors.setTarget(b)
                        PageStack.push("Calendars") {
                            // The page is popped first, then the round is bumped so this page
                            // reloads its sources with the new Google connection.
                            ConnectPage("googlecalendar") { PageStack.back(); round.value = round.value + 1 }
                        }
                    },
                )
            }
        }
        // Microsoft, signed in with a device code
        CalendarConnectPageSection(
            sources, scope, round, problem,
            "outlook",
            "Outlook Calendar",
            "Microsoft 365 work or school accounts. Sign in with a code on microsoft.com.",
        ) {
            OutlookCalendarForm(
            code, clip, msDomain, msApp, scope, working, problem, round)
        }
    }
}
