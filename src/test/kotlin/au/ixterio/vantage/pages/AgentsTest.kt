/*
 * Runs the Agents section's code against a hub server, with each test on its own port through
 * withHub. withHub saves the hub address and key in House and picks the ixterio business before
 * the test body runs. Some tests drive pages through Screen, while others call the page functions
 * directly, passing mutableStateOf holders as their UI state. Each test then reads those holders
 * or the server's data file to see what was written, and House is signed out after every test.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import au.ixterio.vantage.shell.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Agents section's jobs against the hub stand-in. */
class AgentsTest {
    private val key = "k-agents-0123456789"
    private val ixterio = Business("ixterio", "IxteRio", "")
    private val hub = """{"key":"$key",
        "agents":{
          "agents":[{"id":"digiboss","name":"DigiBoss","business":"ixterio"},{"id":"digiledger","name":"DigiLedger","isDefault":true}],
          "rooms":[{"id":"group-1","title":"War room","kind":"group","members":["digiboss","digiledger"],"lastText":"All sorted.","lastTs":2000,
                    "unread":2,"askingTitle":"Send the March invoice?","askingTs":1900,"topicTitle":"Invoices","messages":[{"id":"x"}]},
                   {"id":"direct-digiboss","title":"DigiBoss","kind":"direct","members":["digiboss"],"lastTs":1000}]},
        "rooms":{"list":[{"id":"group-1","messages":[{"id":"m1","from":"digiboss","text":"The March invoice is ready.","ts":1800,
                                                       "thought":{"secs":4,"notes":["Checked the ledger"],"level":"harder"}}]}]},
        "speakers/state":{"status":{"device":"Kitchen","state":"PAUSED","volume":20},"devices":[{"name":"Kitchen","selected":true}],"queue":{"items":[]}}}"""

    /**
     * The server is up before House.save runs, and use closes it when the body ends or throws; the
     * body runs in runBlocking so it can call suspend functions.
     */
    private fun <T> withHub(port: Int, run: suspend (Stand) -> T): T = Stand("hub.mjs", port, hub).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        AgentsStore.business = "ixterio"
        runBlocking { run(s) }
    }

    @AfterTest
    fun leave() = House.signOut()

    @Test
    fun `the agents page lists the rooms and opens one with its replies`() = withHub(19440) {
        Screen { AgentsPage(ixterio) }.use { screen ->
            screen.waitForText("War room")
            // group-1 has an asking title, so the list shows it.
            assertTrue(screen.shows("Send the March invoice?"), "a room shows what it asks: ${screen.words()}")
            screen.press("War room", exact = false)
            screen.waitForText("The March invoice is ready.")
            // The message's thought of 4 seconds is shown as Thought for 4s.
            assertTrue(screen.shows("Thought for 4s"))
        }
    }

    @Test
    fun `the roster reads agents and rooms with their questions`() = withHub(19441) {
        AgentsStore.load()
        assertNull(AgentsStore.problem)
        assertEquals(listOf("digiboss", "digiledger"), AgentsStore.agents.map { it.id })
        // digiledger is marked isDefault in the data and must not be deletable.
        assertFalse(AgentsStore.agent("digiledger").canBeDeleted)
        val room = AgentsStore.rooms.first { it.id == "group-1" }
        assertTrue(room.isGroup)
        // question pairs the asking title with its time, 1900 as a Double.
        assertEquals("Send the March invoice?" to 1900.0, room.question)
        assertEquals("Invoices", room.topicName)
        // group-1's last time of 2000 is after direct-digiboss's 1000, so group-1 sorts first.
        assertEquals(listOf("group-1", "direct-digiboss"), AgentsStore.rooms.sortedWith(RoomLastTsDescending<Any>()).map { it.id })
    }

    @Test
    fun `clearing a room empties it at the hub and closes the prompt`() = withHub(19442) { s ->
        AgentsStore.load()
        val confirm = mutableStateOf(true)
        val problem = mutableStateOf<String?>(null)
        // confirm starts true, as an open prompt; a successful clear sets it false and leaves
        // problem null.
        clearRoom(AgentsStore.rooms.first { it.id == "group-1" }, confirm, problem)
        assertNull(problem.value)
        assertFalse(confirm.value)
        assertTrue("\"messages\": []" in s.data())
    }

    @Test
    fun `a room is closed at the hub, then deleted off the roster`() = withHub(19449) {
        AgentsStore.load()
        val room = mutableStateOf<Room?>(AgentsStore.rooms.first { it.id == "group-1" })
        // The toggle must mark the room closed in the store before deleteRoom takes it off the
        // roster.
        chatPaneToggleClosed(room, androidx.compose.runtime.mutableStateListOf(), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), mutableStateOf(null))
        assertTrue(AgentsStore.rooms.first { it.id == "group-1" }.isClosed)
        deleteRoom(room.value!!, {}, mutableStateOf(false), mutableStateOf(null))
        assertTrue(AgentsStore.rooms.none { it.id == "group-1" })
    }

    @Test
    fun `a file attached to a room keeps its name in the message sent`() = withHub(19439) {
        // A temporary file locates the temp folder; the test file is made there under a name with
        // a space, and the first temporary file is deleted.
        val f = java.io.File.createTempFile("stand", ".png").let { t -> java.io.File(t.parentFile, "March notes.png").apply { writeText("x"); t.delete() } }
        val pending = androidx.compose.runtime.mutableStateListOf<Att>()
        uploadPicked(listOf(f), mutableStateOf(false), pending, mutableStateOf(""))
        // The file is deleted before the message is sent, so the name checked at the end has to
        // come back from the upload record.
        f.delete()
        assertEquals("March notes.png" to "image", pending.single().name to pending.single().kind)
        // The message carries only the attachment id, and the name comes back through the hub on
        // refresh.
        ChatApi.request("POST", "rooms/group-1/messages", kotlinx.serialization.json.buildJsonObject {
            put("files", kotlinx.serialization.json.JsonArray(listOf(kotlinx.serialization.json.JsonPrimitive(pending.single().id))))
        })
        AgentsStore.load()
        val messages = androidx.compose.runtime.mutableStateListOf<Msg>()
        chatPaneRefresh(messages, mutableStateOf(AgentsStore.rooms.first { it.id == "group-1" }), mutableStateOf(null), mutableStateOf(null), mutableStateOf(false), mutableStateOf(null))
        assertEquals("March notes.png", messages.last().files.single().name)
    }

    @Test
    fun `an agent's picture is drawn from its icon and kept at the hub`() = withHub(19443) { s ->
        val jpeg = AgentPicture.Icon(3).jpeg("digiboss")!!
        // 0xFF 0xD8 are the bytes every JPEG starts with.
        assertTrue(jpeg.size > 100 && jpeg[0] == 0xFF.toByte() && jpeg[1] == 0xD8.toByte(), "a JPEG")
        val note = mutableStateOf<String?>(null)
        saveAgentImage(AgentsStore.agent("digiboss"), jpeg, note)
        assertNull(note.value)
        // The server's data now holds the image under the agent's profile path.
        assertTrue("profiles/agent/digiboss/image" in s.data())
    }

    @Test
    fun `the agents' sign-in opens its page and takes the code it gave`() = withHub(19444) {
        val url = ClaudeLogin.begin()
        // The test takes the code from the URL that begin returned, after code=, and passes it
        // back to finish.
        val code = url.substringAfter("code=")
        val done = ClaudeLogin.finish(code)
        assertEquals(true, done.ok)
        ClaudeLogin.refresh()
        assertEquals(true, ClaudeLogin.status?.signedIn)
    }

    @Test
    fun `the speakers take a volume and answer with their state`() = withHub(19445) {
        val state = mutableStateOf<SpeakerState?>(null)
        val problem = mutableStateOf<String?>(null)
        val volume = mutableStateOf(0.0)
        load(state, problem, mutableStateOf(false), volume)
        assertEquals("Kitchen", state.value?.device)
        // load fills the volume holder from the server's volume of 20.
        assertEquals(20.0, volume.value)
        speakerConsoleSend(state, mutableStateOf(false), volume, problem, "volume", command(volume = 40))
        assertNull(problem.value)
        assertEquals(40.0, state.value?.volume)
        speakerConsoleSend(state, mutableStateOf(false), volume, problem, "toggle", command())
        // toggle turns the server's PAUSED state to PLAYING.
        assertEquals("PLAYING", state.value?.state)
    }

    @Test
    fun `speakers that can't be reached keep the last state and say so`() = runBlocking {
        // With House signed out there is no hub to reach, so load must set a problem and keep the
        // state it had.
        House.signOut()
        val state = mutableStateOf<SpeakerState?>(SpeakerState())
        val problem = mutableStateOf<String?>(null)
        load(state, problem, mutableStateOf(false), mutableStateOf(0.0))
        assertTrue(problem.value != null)
        assertTrue(state.value != null)
    }

    @Test
    fun `the speakers console shows the devices and sets a volume`() = withHub(19446) { s ->
        Screen { SpeakerConsole() }.use { screen ->
            screen.waitForText("Play on")
            assertTrue(screen.shows("Kitchen"))
            screen.press("Loud", exact = false)
            // Pressing Loud must store a volume of 65 at the server.
            screen.waitFor("the volume kept at the speakers") { "\"volume\": 65" in s.data() }
        }
    }

    @Test
    fun `the business's rail opens Agents, and a room from there`() = withHub(19447) {
        au.ixterio.vantage.shell.Nav.land(ixterio)
        // Nav is shared, so the finally block returns it to the lobby even when the screen fails.
        try {
            Screen { au.ixterio.vantage.shell.ControlPanel() }.use { screen ->
                screen.waitFor("the rail") { screen.words().any { it == "Agents" } }
                screen.press("Agents")
                screen.waitForText("War room")
                screen.press("War room", exact = false)
                screen.waitForText("The March invoice is ready.")
            }
        } finally {
            au.ixterio.vantage.shell.Nav.lobby()
        }
    }

    @Test
    fun `an agent's page installs a skill`() = withHub(19448) { s ->
        au.ixterio.vantage.shell.Nav.land(ixterio)
        try {
            Screen { au.ixterio.vantage.shell.ControlPanel() }.use { screen ->
                screen.waitFor("the rail") { screen.words().any { it == "Agents" } }
                screen.press("Agents")
                screen.waitForText("DigiLedger")
                screen.press("About")
                screen.waitForText("Install a skill")
                screen.type(0, "notes")
                screen.press("Install", exact = false)
                screen.waitForText("Installed notes")
            }
        } finally {
            // Clearing the page stack and the navigation keeps what this test opened from reaching
            // later tests.
            au.ixterio.vantage.shell.PageStack.clear()
            au.ixterio.vantage.shell.Nav.lobby()
        }
        // The installed skill is recorded at the server under the reference that was typed.
        assertTrue("\"reference\": \"notes\"" in s.data())
    }
}
