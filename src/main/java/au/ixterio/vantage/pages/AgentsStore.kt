/*
 * Holds the roster as Compose state (agents, guests, rooms, a problem message and a loaded flag),
 * so screens reading these fields recompose when they change. load() fetches the roster for
 * whatever business is set at call time, or fills a fixed sample roster when a sample login is
 * active and the house is offline. agent() resolves an id against agents first, then guests. Set
 * business before calling load().
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.House
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

// The roster of agents, guests and rooms, loaded from the box for the current business.
object AgentsStore {
    var agents by mutableStateOf<List<Agent>>(emptyList())
    var guests by mutableStateOf<List<Agent>>(emptyList())
    var rooms by mutableStateOf<List<Room>>(emptyList())
    /**
     * A user-facing message or an exception message. Null means there is nothing to show.
     */
    var problem by mutableStateOf<String?>(null)
    /**
     * Set after every load that finishes, including failed ones, but not when a stale result is
     * dropped.
     */
    var loaded by mutableStateOf(false)
    // The business whose roster is loaded; "" by default.
    var business: String = ""

    suspend fun load() {
        // A sample login without the house online gets a sample roster instead.
        if (ClaudeLogin.sample != null && !House.on) { sampleForLogin(); loaded = true; return }
        // Guard against a late result from a previous business winning.
        val asked = business
        try {
            val r = ChatApi.get("agents?business=$asked").obj
            // This early return also skips the problem and loaded updates, leaving them to the
            // newer call.
            if (asked != business) return // the context changed while we waited
            agents = r.list("agents").map { it.loadAgent() }
            guests = r.list("guests").map { it.loadAgent() }
            rooms = r.list("rooms").map { it.room() }
            // A missing code clears any earlier problem. Any unrecognised non-null code gets the
            // generic can't-reach message.
            problem = when (r.str("problem")) {
                null -> null
                "not-connected" -> "Connect OpenClaw in Settings, Connected tools, to bring this business's agents here."
                "waiting-for-approval" -> "Waiting for approval on the OpenClaw side. Run openclaw devices approve there, once."
                else -> "The box can't reach OpenClaw just now. Try again in a moment."
            }
        } catch (e: Exception) {
            // On failure the lists keep their previous values. If the exception has no message,
            // problem becomes null and no error shows.
            problem = e.message
        }
        loaded = true
    }

    /**
     * An unknown id still yields an agent. For example, agent("x") gives Agent("x", "x", null,
     * null), so the id is shown as the name.
     */
    fun agent(id: String): Agent =
        agents.find { it.id == id } ?: guests.find { it.id == id } ?: Agent(id, id, null, null)

    private fun sampleForLogin() {
        val day = 86_400_000.0
        val now = System.currentTimeMillis().toDouble()
        // Each entry pairs id, title and the time of the last message with that message's text.
        // The time becomes the timestamp of that agent's direct room.
        val crew = listOf(
            Triple("digiboss", "DigiBoss", now - day) to "Anything new in the inbox this morning?",
            Triple("digiwatch", "DigiWatch", now - 2 * day) to "```all systems ok```",
            Triple("digireach", "DigiReach", at(10, 23)) to "Draft words for the home page are ready to read.",
            Triple("digilawyer", "DigiLawyer", at(10, 21)) to "Privacy page, first draft attached.",
            Triple("digiledger", "DigiLedger", at(10, 21)) to "Tax note: the lodgement date has moved.",
            Triple("digiresearch", "DigiResearch", at(10, 21)) to "Contact list for the outreach is in the sheet.",
            Triple("digipricer", "DigiPricer", at(10, 7)) to "Three quotes compared, cheapest first.",
            Triple("reception", "IxteRio Reception", at(10, 4)) to "Two calls handled, no messages left.",
            Triple("digivoice", "DigiVoice", at(9, 25)) to "Hello, this is DigiVoice, the voice on the phone.",
        )
        // Every sample agent is tagged ixterio, whatever business is set.
        agents = crew.map { (a, _) -> Agent(a.first, a.second, null, null, business = "ixterio") }
        guests = emptyList()
        val group = sampleRoom("group-war-room", "IxteRio War room", "group",
            listOf("digiboss", "digiwatch", "digireach"), "Thanks @DigiBoss, that one is sorted now.", at(10, 23))
        // The group room comes first, then one direct room per crew entry, in list order.
        rooms = listOf(group) + crew.map { (a, text) ->
            sampleRoom("direct-" + a.first, a.second, "direct", listOf(a.first), text, a.third)
        }
        problem = null
    }

    // One agent row of what the box sends.
    private fun JsonObject.loadAgent() = Agent(
        id = str("id").orEmpty(),
        name = str("name").orEmpty(),
        emoji = str("emoji"),
        avatarVersion = dbl("avatarVersion"),
        business = str("business"),
        isDefault = bool("isDefault"),
        connections = list("connections").mapNotNull { it.str("text") }
    )

    /**
     * Epoch milliseconds for 10:00 on the given month and day of a fixed year, in the device's
     * time zone.
     */
    private fun at(m: Int, d: Int): Double =
        LocalDate.of(2026, m, d).atTime(10, 0)
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli().toDouble()

    /**
     * The first member, or null for an empty list, fills the slot after the text. The remaining
     * fields are left as zero, false or null.
     */
    private fun sampleRoom(id: String, title: String, kind: String, members: List<String>, text: String, ts: Double) =
        Room(id, title, kind, members, text, members.firstOrNull(), ts, 0, false,
            null, null, null, null, null, null, null, null, null, null)
}
