/*
 * Shows the sign-in row in settings and keeps its status current. Whenever the page stack becomes
 * empty, it calls ClaudeLogin.watch if a sample exists, otherwise ClaudeLogin.refresh. An
 * environment variable can open sign-in automatically, once per process. The status is then mapped
 * to a title, detail and colour, and the button reopens sign-in with the same back value.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SetGroup
import au.ixterio.vantage.ui.SetRow
import java.time.Instant
import java.time.ZoneId

/** The usage group of settings: the sign-in block and its live status. */
@Composable
fun ClaudeLoginUsageGroup(back: String) {
    val pageUp = PageStack.pages.isNotEmpty()
    // Keyed on pageUp, so this reruns each time pages open or close, but acts only once the stack
    // is empty again.
    LaunchedEffect(pageUp) {
        if (!pageUp) {
            if (ClaudeLogin.sample != null) ClaudeLogin.watch() else ClaudeLogin.refresh()
        }
    }
    LaunchedEffect(Unit) {
        if (System.getenv("VANTAGE_SETTINGS_SIGNIN") != null && !usageSignInShown) {
            usageSignInShown = true
            ClaudeLogin.open(back)
        }
    }
    val st = ClaudeLogin.status
    // expiresAt is read as epoch milliseconds and shown as a date in the device's time zone.
    val until = st?.expiresAt?.let {
        Instant.ofEpochMilli(it.toLong()).atZone(ZoneId.systemDefault())
            .toLocalDate().format(untilFormat)
    }
    val d = st?.daysLeft
    // Order matters: refused or signed-out beats upgrade, which beats the day count. For example,
    // daysLeft 14 warns, while 15 falls through to the plain "Signed in until" row.
    val (title, detail, color) = when {
        st == null -> Triple("Couldn't check the sign-in just now", "You can still sign in again.", Look.ink)
        st.refused || (!st.signedIn && !st.upgrade) ->
            Triple("Signed out. The agents can't reply.",
                   "Sign in to bring them back. It takes a minute.", Look.bad)
        st.upgrade -> Triple("Signed in, but it can run out without warning",
                             "Sign in once more and it lasts a year.", Look.warn)
        d != null && d <= 14 -> Triple(
            "Runs out in $d day${if (d == 1) "" else "s"}",
            "Signed in until ${until ?: "soon"}. Sign in again so the agents don't stop.",
            Look.warn)
        else -> Triple("Signed in until ${until ?: "next year"}",
                       "Sign in again any time, for example after changing ${ClaudeLogin.account}.",
                       Look.ink)
    }
    SetGroup("Sign-in") {
        SetRow(title, detail, color) {
            // With no status known, the third argument defaults to true.
            MBtn("Sign in again", "arrow.triangle.2.circlepath", st?.needsSignIn ?: true, true) {
                ClaudeLogin.open(back)
            }
        }
    }
}

/**
 * Month names stay in English whatever the device locale is.
 */
private val untilFormat = java.time.format.DateTimeFormatter
    .ofPattern("d MMMM yyyy", java.util.Locale.ENGLISH)

/** Set once the usage group has opened the sign-in on its own, so it happens only once per process. */
private var usageSignInShown = false
