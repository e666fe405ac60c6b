package au.ixterio.vantage.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.Theme

/**
 * What the window is showing.
 */
object Nav {
    var business by mutableStateOf<Business?>(null)
        private set

    var section by mutableStateOf(PanelSection.Home)

    /** The section shown before the last switch - one step, not a stack. */
    var previous by mutableStateOf<PanelSection?>(null)
        private set

    /** Settings was opened from the Lobby rather than from a panel. */
    var settingsFromLobby by mutableStateOf(false)

    /**
     * The business being entered, set the moment it is opened. `paint` prefers
     * it over `business` when choosing the theme.
     */
    var entering by mutableStateOf<Business?>(null)

    /** Current window width. */
    var windowWidth by mutableStateOf(1512f)

    /** The setters under the names callers give them. */
    @JvmName("settingsFromLobbyTo") fun setSettingsFromLobby(on: Boolean) { settingsFromLobby = on }
    @JvmName("sectionTo") fun setSection(s: PanelSection) { section = s }
    fun setWindowWidth(w: Int) { windowWidth = w.toFloat() }

    /** Callback for choosing another business. */
    var chooseBusiness: (() -> Unit)? = null

    /**
     * Only clears pages and marks the business as entering; business, section and theme stay as
     * they are until land.
     */
    fun open(b: Business) {
        PageStack.clear()
        entering = b
    }

    /**
     * Every entry starts on Home with no previous section and no lobby flag, so no back step leads
     * into a section of the business left behind.
     */
    fun land(b: Business) {
        business = b
        section = PanelSection.Home
        previous = null
        settingsFromLobby = false
        paint()
    }

    /**
     * A copy with a different id is ignored, and the theme is not repainted.
     */
    fun refresh(b: Business) {
        if (business?.id == b.id) business = b
    }

    fun lobby() {
        PageStack.clear()
        business = null
        entering = null
        settingsFromLobby = false
        paint()
    }

    /**
     * Re-selecting the current section keeps pages and previous; A then B then C leaves previous
     * at B.
     */
    fun go(s: PanelSection) {
        if (section != s) {
            PageStack.clear()
            previous = section
        }
        section = s
    }

    /**
     * Applies the theme of the business being entered or shown, else the
     * house theme.
     */
    fun paint() {
        // entering wins over business; with neither set, the house theme applies.
        Look.theme = (entering ?: business)?.theme ?: Theme.house
    }
}
