/*
 * Holds the user's settings as Compose observable state in one singleton, derives text scale, dark
 * mode and reduced motion from them, and stores them in a JSON file. load() copies each key found
 * in the file into its property and leaves the rest untouched; save() writes every property back.
 * Both also carry the pulse and evaluator values kept in Addresses, so that object is read and
 * written here too. Saved choices only appear once load() has run.
 */
package au.ixterio.vantage.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Files
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/* The user's settings.  Held in observable state so a change anywhere re-styles
   the whole app immediately, and written out as a small JSON file; keys missing
   from it keep their defaults. */
object AppSettings {

    /**
     * Any value other than "light" or "dark" follows systemDark through the dark getter.
     */
    var appearance by mutableStateOf("auto")   // auto | light | dark
    var textSize by mutableStateOf("standard") // smaller | standard | larger | largest
    var motion by mutableStateOf("full")       // full | reduced
    var sidebar by mutableStateOf("auto")
    var startIn by mutableStateOf("lobby")
    var notifyAgents by mutableStateOf(true)
    var notifyDown by mutableStateOf(true)
    var pulseRefresh by mutableStateOf(30)

    var showMargins by mutableStateOf(true)

    var inboxIconsOnly by mutableStateOf(true)
    var inboxEmailOpen by mutableStateOf(true)
    var agentsListWide by mutableStateOf(true)

    // Left out of the saved file while null.
    var cardsProvider by mutableStateOf<String?>(null)

    // The setters in the call form the start and the shortcuts use.
    @JvmName("useAppearance") fun setAppearance(v: String) { appearance = v }
    @JvmName("useTextSize") fun setTextSize(v: String) { textSize = v }
    /**
     * The JvmName renames keep these functions from clashing on the JVM with the setAppearance,
     * setTextSize and setSidebar setters the properties already generate.
     */
    @JvmName("useSidebar") fun setSidebar(v: String) { sidebar = v }

    /**
     * Each value maps to a fixed scale. For example, "larger" turns 15 into 16.2. "standard" and
     * any unknown value give 1.0.
     */
    val textFactor: Float
        get() = when (textSize) {
            "smaller" -> 0.92f
            "larger" -> 1.08f
            "largest" -> 1.16f
            else -> 1.0f
        }

    // Not a setting of its own: follows the machine underneath.
    var systemDark by mutableStateOf(false)

    /**
     * With appearance "auto" and systemDark true, this is true. With "light" it is false whatever
     * the machine uses.
     */
    val dark: Boolean
        get() = when (appearance) {
            "light" -> false
            "dark" -> true
            else -> systemDark
        }

    val calm: Boolean get() = motion == "reduced"

    /**
     * Resolved again on every access rather than stored.
     */
    private val file: File get() = Files.dir.resolve("settings.json")

    fun load() {
        // An unreadable or unparsable file leaves every setting as it is.
        val o = runCatching { Json.parseToJsonElement(file.readText()).jsonObject }
            .getOrNull() ?: return
        // A key that is absent or null, or whose value has the wrong kind, is skipped; a boolean
        // key holding "yes" keeps its current value.
        o["appearance"]?.jsonPrimitive?.contentOrNull?.let { appearance = it }
        o["textSize"]?.jsonPrimitive?.contentOrNull?.let { textSize = it }
        o["motion"]?.jsonPrimitive?.contentOrNull?.let { motion = it }
        o["sidebar"]?.jsonPrimitive?.contentOrNull?.let { sidebar = it }
        o["startIn"]?.jsonPrimitive?.contentOrNull?.let { startIn = it }
        o["notifyAgents"]?.jsonPrimitive?.booleanOrNull?.let { notifyAgents = it }
        o["notifyDown"]?.jsonPrimitive?.booleanOrNull?.let { notifyDown = it }
        o["pulseRefresh"]?.jsonPrimitive?.intOrNull?.let { pulseRefresh = it }
        o["showMargins"]?.jsonPrimitive?.booleanOrNull?.let { showMargins = it }
        // The dotted names are flat keys, not nested objects.
        o["inbox.iconsOnly"]?.jsonPrimitive?.booleanOrNull?.let { inboxIconsOnly = it }
        o["inbox.emailOpen"]?.jsonPrimitive?.booleanOrNull?.let { inboxEmailOpen = it }
        o["agents.listWide"]?.jsonPrimitive?.booleanOrNull?.let { agentsListWide = it }
        o["cards.provider"]?.jsonPrimitive?.contentOrNull?.let { cardsProvider = it }
        // These two write into Addresses, not into this object.
        o["pulse"]?.jsonPrimitive?.contentOrNull?.let { Addresses.pulse = it }
        o["evaluator"]?.jsonPrimitive?.contentOrNull?.let { Addresses.evaluator = it }
    }

    fun save() {
        val o = buildJsonObject {
            put("appearance", appearance)
            put("textSize", textSize)
            put("motion", motion)
            put("sidebar", sidebar)
            put("startIn", startIn)
            put("notifyAgents", notifyAgents)
            put("notifyDown", notifyDown)
            put("pulseRefresh", pulseRefresh)
            put("showMargins", showMargins)
            put("inbox.iconsOnly", inboxIconsOnly)
            put("inbox.emailOpen", inboxEmailOpen)
            put("agents.listWide", agentsListWide)
            // A null value is left out, and load() then leaves cardsProvider as it is rather than
            // resetting it.
            cardsProvider?.let { put("cards.provider", it) }
            put("pulse", Addresses.pulse)
            put("evaluator", Addresses.evaluator)
        }
        // A failed write is swallowed, so the caller gets no sign that the settings were not
        // stored.
        runCatching { Files.writeKeepingOld(file, o.toString()) }
    }
}
