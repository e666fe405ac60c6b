/*
 * Holds the remote paths used by the sign-in flow and the screen that runs it. Screen keeps three
 * remembered flags and shows either the outer screen or the meter session, which reports failure
 * back by flipping the flags. readSessionCaptures asks the box over SSH which capture image exists
 * and returns at most one as a data URL. LoginAside renders the fixed notes panel that sits beside
 * the sign-in content.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

// ─────────────────────────────────────────────────────────────────────────────
// ClaudeLogin
//
// Paths and helpers around the `ai-login` script on the box, plus the
// sign-in screen that switches between the outer screen and the meter session.
// ─────────────────────────────────────────────────────────────────────────────

object ClaudeLogin {
    /**
     * Every path below is built from this home, so they all move together if it changes.
     */
    val home = SSH.fleetHome
    val script = "$home/bin/ai-login"
    val stateFile = "$home/logs/ai-login.meter-state"
    val loginLog = "$home/logs/ai-login.meter-login.today"
    val healthCache = "$home/state/claude-team.json"

    /**
     * Inserts one slash between home and path, so "captures" gives "$home/captures"; a leading
     * slash in path would double it.
     */
    fun joined(path: String): String =
        buildString { append(home); append('/'); append(path) }

    /**
     * Uppercases only the first character, e.g. "meter" gives "Meter"; an empty string is returned
     * unchanged.
     */
    fun titled(text: String): String =
        if (text.isEmpty()) text else text[0].uppercase() + text.substring(1)

    @Composable
    fun Screen(onContinue: () -> Unit) {
        // These flags survive recomposition but are lost when Screen leaves the composition.
        var running by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        var meter by remember { mutableStateOf(false) }

        when {
            // A failed meter session sets the error, clears running and drops back to the outer
            // screen, which can then show that error.
            meter -> MeterSession(
                onContinue = onContinue,
                onErrored = {
                    running = false
                    error = it
                    meter = false
                }
            )
            else -> OuterScreen(
                running = running,
                error = error,
                onLogin = {
                    running = true
                    error = null
                    meter = true
                }
            )
        }
    }

    /**
     * Returns an empty list or a list of one data URL, never several.
     */
    fun readSessionCaptures(): List<String> {
        fun present(path: String): Boolean {
            val r = SSH.run(
                "if [ -s ${Shq.q(path)} ]; then echo YES; else echo NO; fi",
                SSH.Profile.PASSWORD
            )
            // A failed SSH call counts as absent, like a missing file; -s also treats an empty
            // file as absent.
            return r.status == 0 && r.stdout.trim() == "YES"
        }
        val s = joined("captures")
        // The list runs from earliest to latest capture; lastOrNull on a list scans from the end,
        // so final.jpg is checked first and the scan stops at the first hit, costing up to eight
        // SSH calls when nothing exists.
        return listOf(
            "$s/inter.png",
            "$s/inter.jpg",
            "$s/1.png",
            "$s/1.jpg",
            "$s/2.png",
            "$s/2.jpg",
            "$s/final.png",
            "$s/final.jpg"
        ).lastOrNull { present(it) }
            ?.let { SSH.capDataUrl(it, "image/${if (it.endsWith("jpg")) "jpeg" else "png"}") }
            ?.let { listOf(it) }
            ?: emptyList()
    }
}

/** Side panel of the sign-in screen: three short notes, each with an icon, a title and a line. */
@Composable
private fun LoginAside() {
    Column(
        modifier = Modifier
            .widthIn(max = sdp(340f))
            .fillMaxWidth()
            .background(MS.field, RoundedCornerShape(sdp(16f)))
            .padding(sdp(18f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f))
    ) {
        Eyebrow("Good to know")
        // Each Triple is destructured below as icon, title and line; the middle note names the
        // box's home path.
        listOf(
            Triple("calendar", "Lasts a year", "You'll be asked again two weeks before it runs out."),
            Triple(
                "lock.fill",
                "Stays on the box",
                "The sign-in is kept on ${ClaudeLogin.home}, never on this computer."
            ),
            Triple("bolt.fill", "Nothing to restart", "The agents pick it up by themselves.")
        ).forEach { (icon, title, line) ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                verticalAlignment = Alignment.Top
            ) {
                Box(
                    modifier = Modifier
                        .size(sdp(28f))
                        .background(Look.accent.copy(alpha = 0.14f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    SF(icon, 13f * s, Look.accent2)
                }
                // The weight lets the text take the width left after the icon, so long lines wrap
                // beside it.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    T(title, Look.inter(13f, W.Semibold), Look.ink)
                    T(line, Look.inter(12.5f), Look.ink3)
                }
            }
        }
    }
}
