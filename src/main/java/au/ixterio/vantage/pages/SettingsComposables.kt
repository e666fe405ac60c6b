/*
 * Holds the fixed composable pieces of the Settings page as lambda values, which the page passes
 * into its rows as content or trailing controls. Most controls follow one pattern: a segment or
 * toggle shows as selected when a stored AppSettings value matches its key, and tapping it writes
 * that field and calls AppSettings.save() right away. Lambdas read other properties only when they
 * run, after the object has set every property, so declaration order does not matter.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.ui.SetTile
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3Segments
import au.ixterio.vantage.ui.B3ToggleRow
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.Segment
import au.ixterio.vantage.ui.SetLine
import au.ixterio.vantage.ui.SetRow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/*
 * Fixed pieces of the Settings page: group contents, row controls,
 * the connectors head button and the contact icons.
 */
object SettingsComposables {
    /**
     * Navigation goes through Nav.go with the Connectors section, so this button leaves Settings
     * rather than changing a setting.
     */
    val connectorsHeadButton: @Composable RowScope.() -> Unit = {
        PageButton("Open connectors", "square.grid.2x2") { Nav.go(PanelSection.Connectors) }
    }

    /**
     * Each pair is the key combination and its description, in that order. The description is the
     * row's label and the combination is drawn as a key cap on the right.
     */
    val shortcutRows: @Composable ColumnScope.() -> Unit = {
        listOf(
            "Ctrl 1 to 9" to "Open the sidebar's sections, top to bottom",
            "Ctrl K" to "Ask Vantage on IxteRio; elsewhere, back to the lobby",
            "Ctrl Shift S" to "Fold or open the sidebar",
            "Ctrl ," to "Settings",
            "Esc" to "Back from a page"
        ).forEach { (combo, does) ->
            SetRow(does) {
                // The minimum width gives short combinations like "Esc" a cap the same width as
                // longer ones, while widthIn still lets a long combination grow wider.
                Box(
                    Modifier
                        .widthIn(min = sdp(70f)).height(sdp(26f))
                        .background(Look.rule, RoundedCornerShape(7.dp))
                        .padding(horizontal = 9.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Limited to one line so a long combination widens the cap instead of wrapping
                    // inside its 26-unit height.
                    T(combo, Look.inter(12f, W.Semibold), Look.ink, maxLines = 1)
                }
            }
        }
    }

    /**
     * The OS line is built from JVM system properties at composition time, so it reports the
     * machine running the app.
     */
    val aboutLines: @Composable ColumnScope.() -> Unit = {
        SetLine("Version", "1.1.47 · Windows test build")
        SetLine("Built", "11 Oct 2026")
        SetLine("Windows", "${System.getProperty("os.name")} ${System.getProperty("os.version")}")
    }

    /**
     * The click only calls LogInAsk.ask(). Nothing here reads or changes AppSettings.
     */
    val logInButton: @Composable () -> Unit = {
        BQuiet("Log in") { LogInAsk.ask() }
    }

    /**
     * Keys are seconds. For example, tapping "1 min" stores 60. A stored value outside 30, 60 and
     * 300 leaves no segment selected.
     */
    val refreshSegments: @Composable () -> Unit = {
        B3Segments(listOf(30 to "30 sec", 60 to "1 min", 300 to "5 min").map { (v, w) ->
            Segment(w, AppSettings.pulseRefresh == v) { AppSettings.pulseRefresh = v; AppSettings.save() }
        })
    }

    val refreshRow: @Composable ColumnScope.() -> Unit = {
        SetRow("Home refreshes every", trail = refreshSegments)
    }

    /**
     * The trail is read only when this lambda runs, so the later declaration of startInSegments is
     * already set by then.
     */
    val startInRow: @Composable ColumnScope.() -> Unit = {
        SetRow("Start in", "Ask me shows the lobby.", trail = startInSegments)
    }

    /**
     * The list is rebuilt from Businesses.all on every composition, so there is one segment per
     * business, placed after the fixed "Ask me" one.
     */
    val startInSegments: @Composable () -> Unit = {
        val segments = listOf(
            Segment("Ask me", AppSettings.startIn == "lobby") {
                // "lobby" is the stored marker for "Ask me". Every other choice stores a business
                // id.
                AppSettings.startIn = "lobby"; AppSettings.save()
            }
        ) + Businesses.all.map { b ->
            Segment(b.name, AppSettings.startIn == b.id) {
                // If the stored id matches no business in the list, no segment shows as selected.
                AppSettings.startIn = b.id; AppSettings.save()
            }
        }
        B3Segments(segments)
    }

    val lookRows: @Composable ColumnScope.() -> Unit = {
        SetRow("Light or dark", trail = appearanceSegments)
        SetRow("Text size", trail = textSizeSegments)
        SetRow("Motion", "Reduced keeps the fades and drops the rest.", trail = motionSegments)
        SetRow("Sidebar", trail = sidebarSegments)
    }

    /**
     * The new value is the negation of the current stored value, read at click time, and is saved
     * straight away.
     */
    val marginsToggle: @Composable ColumnScope.() -> Unit = {
        B3ToggleRow(
            "Show my costs and margins", "Off hides what each thing costs you and makes you.",
            AppSettings.showMargins
        ) { AppSettings.showMargins = !AppSettings.showMargins; AppSettings.save() }
    }

    /**
     * Each toggle flips and saves only its own field. They do not depend on each other.
     */
    val notificationToggles: @Composable ColumnScope.() -> Unit = {
        B3ToggleRow(
            "An agent writes", "Never for the chat you have open.",
            AppSettings.notifyAgents
        ) { AppSettings.notifyAgents = !AppSettings.notifyAgents; AppSettings.save() }
        B3ToggleRow(
            "A service stops answering", "Only for the business that is open.",
            AppSettings.notifyDown
        ) { AppSettings.notifyDown = !AppSettings.notifyDown; AppSettings.save() }
    }

    /**
     * Keys "auto", "light" and "dark" are stored, and the capitalised words are only labels.
     */
    val appearanceSegments: @Composable () -> Unit = {
        B3Segments(listOf("auto" to "Auto", "light" to "Light", "dark" to "Dark").map { (k, w) ->
            Segment(w, AppSettings.appearance == k) { AppSettings.appearance = k; AppSettings.save() }
        })
    }

    val phoneIcon: @Composable () -> Unit = {
        SetTile("phone.fill")
    }

    val mailIcon: @Composable () -> Unit = {
        SetTile("envelope.fill")
    }

    /**
     * Only two keys exist, so any other stored motion value leaves neither segment selected.
     */
    val motionSegments: @Composable () -> Unit = {
        B3Segments(listOf("full" to "Full", "reduced" to "Reduced").map { (k, w) ->
            Segment(w, AppSettings.motion == k) { AppSettings.motion = k; AppSettings.save() }
        })
    }

    val sidebarSegments: @Composable () -> Unit = {
        B3Segments(listOf("auto" to "Auto", "wide" to "Wide", "folded" to "Folded").map { (k, w) ->
            Segment(w, AppSettings.sidebar == k) { AppSettings.sidebar = k; AppSettings.save() }
        })
    }

    /**
     * Segments appear left to right in the order of this list, from smallest to largest.
     */
    val textSizeSegments: @Composable () -> Unit = {
        B3Segments(listOf("smaller" to "Smaller", "standard" to "Standard", "larger" to "Larger", "largest" to "Largest").map { (k, w) ->
            Segment(w, AppSettings.textSize == k) { AppSettings.textSize = k; AppSettings.save() }
        })
    }
}
