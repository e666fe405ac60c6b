package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// State accessors for the day picker and the calendar connect page, a source lookup,
// and the iCloud connect action that posts the credentials and records the outcome.
private fun dayPickShown(shownDelegate: MutableState<LocalDate>): LocalDate {
    return shownDelegate.value
}

private fun setDayPickShown(shownDelegate: MutableState<LocalDate>, date: LocalDate) {
    shownDelegate.value = date
}

private fun calendarConnectPageSources(sourcesDelegate: MutableState<List<BoxCalendar.Source>>): List<BoxCalendar.Source> {
    return sourcesDelegate.value
}

private fun setCalendarConnectPageSources(sourcesDelegate: MutableState<List<BoxCalendar.Source>>, list: List<BoxCalendar.Source>) {
    sourcesDelegate.value = list
}

private fun calendarConnectPageRound(roundDelegate: MutableState<Int>): Int {
    return roundDelegate.value
}

private fun setCalendarConnectPageRound(roundDelegate: MutableState<Int>, i: Int) {
    roundDelegate.value = i
}

private fun calendarConnectPageAppleId(appleIdDelegate: MutableState<String>): String {
    return appleIdDelegate.value
}

private fun setCalendarConnectPageAppleId(appleIdDelegate: MutableState<String>, s: String) {
    appleIdDelegate.value = s
}

private fun calendarConnectPageAppPassword(appPasswordDelegate: MutableState<String>): String {
    return appPasswordDelegate.value
}

private fun setCalendarConnectPageAppPassword(appPasswordDelegate: MutableState<String>, s: String) {
    appPasswordDelegate.value = s
}

private fun calendarConnectPageAppleCal(appleCalDelegate: MutableState<String>): String {
    return appleCalDelegate.value
}

private fun setCalendarConnectPageAppleCal(appleCalDelegate: MutableState<String>, s: String) {
    appleCalDelegate.value = s
}

private fun calendarConnectPageMsDomain(msDomainDelegate: MutableState<String>): String {
    return msDomainDelegate.value
}

private fun setCalendarConnectPageMsDomain(msDomainDelegate: MutableState<String>, s: String) {
    msDomainDelegate.value = s
}

private fun calendarConnectPageMsApp(msAppDelegate: MutableState<String>): String {
    return msAppDelegate.value
}

private fun setCalendarConnectPageMsApp(msAppDelegate: MutableState<String>, s: String) {
    msAppDelegate.value = s
}

private fun calendarConnectPageCode(codeDelegate: MutableState<Pair<String, String>>): Pair<String, String> {
    return codeDelegate.value
}

private fun setCalendarConnectPageCode(codeDelegate: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    codeDelegate.value = pair
}

private fun calendarConnectPageWorking(workingDelegate: MutableState<String?>): String? {
    return workingDelegate.value
}

private fun setCalendarConnectPageWorking(workingDelegate: MutableState<String?>, s: String?) {
    workingDelegate.value = s
}

private fun calendarConnectPageProblem(problemDelegate: MutableState<Map<String, String>>): Map<String, String> {
    return problemDelegate.value
}

private fun setCalendarConnectPageProblem(problemDelegate: MutableState<Map<String, String>>, map: Map<String, String>) {
    problemDelegate.value = map
}

private fun findCalendarConnectPageSource(sourcesDelegate: MutableState<List<BoxCalendar.Source>>, id: String): BoxCalendar.Source? {
    // Returns the first source with this id, or null when none has it.
    return calendarConnectPageSources(sourcesDelegate).find { it.id == id }
}

private fun connectApple(
    scope: CoroutineScope,
    workingDelegate: MutableState<String?>,
    problemDelegate: MutableState<Map<String, String>>,
    appleIdDelegate: MutableState<String>,
    appPasswordDelegate: MutableState<String>,
    appleCalDelegate: MutableState<String>,
    roundDelegate: MutableState<Int>
) {
    // Only one connection attempt runs at a time.
    if (calendarConnectPageWorking(workingDelegate) != null) {
        return
    }
    // Set before launching, so a second tap that arrives before the coroutine starts is already
    // turned away by the check above.
    setCalendarConnectPageWorking(workingDelegate, "icloud")
    // Drops only an earlier iCloud error, leaving other sources' problems in place, so a stale
    // message is not shown while retrying.
    setCalendarConnectPageProblem(problemDelegate, calendarConnectPageProblem(problemDelegate) - "icloud")
    scope.launch {
        BoxCalendar.post("/calendar/icloud/connect", buildJsonObject {
            put("appleId", calendarConnectPageAppleId(appleIdDelegate).trim())
            // The password is trimmed and lowercased before sending, so " AbCd-EfGh " goes out as
            // "abcd-efgh".
            put("password", calendarConnectPageAppPassword(appPasswordDelegate).trim().lowercase())
            // A blank calendar name leaves the key out of the body entirely instead of sending an
            // empty string.
            if (calendarConnectPageAppleCal(appleCalDelegate).isNotBlank()) {
                put("calendar", calendarConnectPageAppleCal(appleCalDelegate).trim())
            }
        }).onSuccess {
            // The password is cleared only on success; after a failure the typed value stays for a
            // retry.
            setCalendarConnectPageAppPassword(appPasswordDelegate, "")
            // Each successful connect adds one to round, e.g. 2 becomes 3.
            setCalendarConnectPageRound(roundDelegate, calendarConnectPageRound(roundDelegate) + 1)
        }.onFailure {
            // A failure without a message is stored as an empty string, so the "icloud" key still
            // marks the failure.
            setCalendarConnectPageProblem(problemDelegate, calendarConnectPageProblem(problemDelegate) + ("icloud" to (it.message ?: "")))
        }
        // Cleared after success and failure alike, inside the coroutine, so the guard above keeps
        // blocking until the post has finished.
        setCalendarConnectPageWorking(workingDelegate, null)
    }
}
