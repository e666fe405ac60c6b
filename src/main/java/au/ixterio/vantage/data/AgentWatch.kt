/*
 * Polls the agents endpoint of every business and keeps three Compose state maps, waiting rooms,
 * unread counts and open questions, that screens read directly. start runs check every 20 seconds
 * in the given scope. Each waiting or asking room gets a key of business, room and timestamp, and
 * the keys from the previous look decide which are new and get a tray notice. viewing, set by the
 * Agents page, holds back notices for the room on screen.
 */
package au.ixterio.vantage.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.House
import au.ixterio.vantage.net.Route
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import au.ixterio.vantage.net.strings
import au.ixterio.vantage.theme.AppSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Watches every business's agents and rooms: how many rooms wait on you, how many messages
 * are unread, and the questions agents ask. A new one is told through the tray when
 * `notifyAgents` is on; clicking it opens that business's Agents.
 */
object AgentWatch {
    /** Rooms where an agent waits on you, by business id. */
    var waiting by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    /** Unread messages, by business id. */
    var unread by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    /** Open questions, newest first, by business id. */
    var asks by mutableStateOf<Map<String, List<Ask>>>(emptyMap())
        private set

    /** A business and room an alert asked to open. */
    var opening by mutableStateOf<Pair<String, String>?>(null)

    /** The room on screen now; nothing is told about it. */
    var viewing by mutableStateOf<String?>(null)

    /** What was already waiting, so each is told once; null until the first look. */
    private var told: Set<String>? = null

    /** Looks every 20 seconds. */
    fun start(scope: CoroutineScope): Job = scope.launch {
        while (isActive) {
            // A failed look is dropped and the loop goes on, but cancellation is rethrown so the
            // job stops with its scope.
            runCatching { check() }.onFailure { if (it is CancellationException) throw it }
            delay(20_000)
        }
    }

    /** One look at every business. A business that can't be read keeps its last counts. */
    suspend fun check() {
        // Without a House session nothing is read, and the maps and told stay as they were.
        if (!House.on) return
        // The maps are filled as copies and assigned whole at the end, so readers see one complete
        // update, not each business in turn.
        val w = waiting.toMutableMap()
        val u = unread.toMutableMap()
        val a = asks.toMutableMap()
        val now = mutableSetOf<String>()
        val fresh = mutableListOf<Triple<String, String, Ask>>()
        for (b in Businesses.all) {
            val r = try {
                // A reply that is not an object and a thrown error both skip this business;
                // cancellation is rethrown.
                Route.get("agents?business=${b.id}").obj ?: continue
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue
            }
            // Agents and guests share one id-to-name map; a missing id becomes the key "", and a
            // later duplicate id overwrites an earlier name.
            val names = (list(r, "agents") + list(r, "guests")).associate { (str(it, "id") ?: "") to (str(it, "name") ?: "") }
            val rooms = list(r, "rooms")
            // A room counts as waiting when it has either a waiting or an asking title.
            w[b.id] = rooms.count { str(it, "waitingTitle") != null || str(it, "askingTitle") != null }
            u[b.id] = rooms.sumOf { int_(it, "unread") ?: 0 }
            // Only rooms with an asking title give a question; a missing timestamp is 0.0 and
            // sorts last.
            val mine = rooms.mapNotNull { ask(it, names) }.sortedByDescending { it.ts }
            a[b.id] = mine
            for (room in rooms) {
                val id = str(room, "id") ?: continue
                val what = str(room, "askingTitle") ?: str(room, "waitingTitle") ?: continue
                // Example: business b1, room r7, askingTs 1700.5 gives "b1/r7/1700.5"; with
                // neither timestamp it is "b1/r7/null". A new timestamp on the same room makes a
                // new key, so it is told again.
                val key = "${b.id}/$id/${dbl(room, "askingTs") ?: dbl(room, "waitingTs")}"
                now += key
                // A room that waits but asks nothing gets an Ask built here: empty agent id, the
                // room title as agent name, waitingTs as its time.
                val ask = mine.firstOrNull { it.room == id } ?: Ask(id, "", str(room, "title") ?: "", str(room, "topicTitle"), what, dbl(room, "waitingTs") ?: 0.0)
                fresh += Triple(b.name, key, ask.copy(room = id))
            }
        }
        waiting = w; unread = u; asks = a
        // told is replaced on every look, even with notices off, so switching them on later
        // doesn't announce what was already waiting.
        val before = told
        told = now
        // The first look only learns what is already there.
        if (before == null || !AppSettings.notifyAgents) return
        for ((business, key, ask) in fresh) {
            if (key in before || ask.room == viewing) continue
            val biz = key.substringBefore('/')
            // The title is "agent · business name", or the business name alone when the agent name
            // is empty; the pair passed on is business id and room id.
            Notify.say(if (ask.agent.isNotEmpty()) "${ask.agent} · $business" else business, ask.question, biz to ask.room)
        }
    }

    /** The question a room's agent asks you, or null. */
    private fun ask(room: JsonObject, names: Map<String, String>): Ask? {
        val question = str(room, "askingTitle") ?: return null
        // The agent id comes from askingBy, else the last sender, else the first member, else "".
        val agentId = str(room, "askingBy") ?: str(room, "lastSenderId") ?: strings(room, "members").firstOrNull() ?: ""
        return Ask(
            room = str(room, "id") ?: return null,
            agentId = agentId,
            agent = names[agentId] ?: str(room, "title") ?: agentId,
            topic = str(room, "topicTitle"),
            question = question,
            ts = dbl(room, "askingTs") ?: 0.0,
        )
    }
}
