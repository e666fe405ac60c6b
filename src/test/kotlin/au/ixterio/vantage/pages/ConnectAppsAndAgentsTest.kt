/*
 * Tests connecting message apps through MessageConnectPage, and changing an agent and a group
 * room, each against a local hub server that Stand starts from hub.mjs with the JSON in hub.
 * withHub starts that server on the test's own port, points House at it with the matching key,
 * resets Messages.targetId and AgentsStore.business, then runs the body with runBlocking. The use
 * block closes the server when the body returns. Each test drives a Screen or calls the page's
 * functions directly, then searches s.data() as text for the values the page should have sent.
 * leave signs House out after every test, so no hub address carries over to the next one.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import au.ixterio.vantage.shell.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Connecting a message app from its page, and an agent's and a group room's settings. */
class ConnectAppsAndAgentsTest {
    private val key = "k-apps-0123456789"
    /**
     * The hub's answers are keyed by path and carry the same key that withHub saves with House.
     * The agents entry holds one agent and one group room whose only member is that agent, which
     * the agent and room tests depend on.
     */
    private val hub = """{"key":"$key",
        "messages/connect/telegram/info":{"text":"Add your bot under Telegram Business."},
        "messages/connect/telegram":{},
        "messages/connect/web/info":{"sites":[]},
        "messages/connect/sms/info":{"step":"Pick the number to text from.","numbers":[{"number":"+61491570156","label":"0491 570 156","connected":false,"textsIn":"ready"}]},
        "messages/connect/sms":{},
        "messages/connect/teams/info":{"waiting":true,"code":"F7QK2MWD","url":"https://microsoft.com/devicelogin","every":5},
        "messages/connect/web":{"script":"<script src=\"https://chat.example/line.js\"></script>"},
        "agents":{"agents":[{"id":"digiboss","name":"DigiBoss","business":"ixterio"}],
                  "rooms":[{"id":"group-1","title":"War room","kind":"group","members":["digiboss"],"lastTs":2000}]},
        "rooms":{"list":[{"id":"group-1","title":"War room","messages":[]}]}}"""

    private fun <T> withHub(port: Int, run: suspend (Stand) -> T): T = Stand("hub.mjs", port, hub).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        // These are globals shared by every test in the class, so they are set before each body to
        // keep an earlier test's target or business from leaking in.
        Messages.targetId = ""
        AgentsStore.business = "ixterio"
        runBlocking { run(s) }
    }

    @AfterTest
    fun leave() = House.signOut()

    @Test
    fun `Telegram connects from its page with a bot token`() = withHub(19460) { s ->
        var done = false
        // The last lambda runs when the connect step finishes, and the screen is kept open until
        // it sets done.
        Screen { MessageConnectPage("telegram", { }) { done = true } }.use { screen ->
            screen.waitForText("Add your bot under Telegram Business.")
            screen.type(0, "123456789:AAbbccddeeff")
            screen.press("Connect")
            screen.waitFor("the step to finish") { done }
        }
        // The hub data is read after the screen has closed, and the typed token must appear in it
        // unchanged.
        assertTrue("123456789:AAbbccddeeff" in s.data())
    }

    @Test
    fun `a website gets its chat line to paste`() = withHub(19461) { s ->
        Screen { MessageConnectPage("web", { }) { } }.use { screen ->
            screen.waitForText("Make my chat line")
            screen.type(0, "ixterio.example")
            screen.press("Make my chat line", exact = false)
            screen.waitForText("chat.example/line.js")
        }
        // s.data() is matched as plain text, so the spacing in each expected fragment must match
        // how the server writes its data.
        assertTrue("\"site\": \"ixterio.example\"" in s.data())
    }

    @Test
    fun `an agent takes a skill and moves to another business`() = withHub(19462) { s ->
        AgentsStore.load()
        val agent = AgentsStore.agent("digiboss")
        val added = mutableStateListOf<String>()
        val problem = mutableStateOf<String?>(null)
        // installing starts as the skill being installed and must end null. A successful install
        // leaves problem null, adds the name to added and hands the installed skills to the
        // callback.
        val installing = mutableStateOf<String?>("notes")
        val skills = mutableListOf<Any>()
        installSkill(agent, "notes", added, { skills.addAll(it) }, problem, installing)
        assertNull(problem.value)
        assertEquals(listOf("notes"), added)
        assertEquals(1, skills.size)
        assertNull(installing.value)
        assertTrue("\"reference\": \"notes\"" in s.data())

        var gone = false
        // The store's business is ixterio, so moving the agent to cafe calls the leave callback
        // and drops the agent from AgentsStore.agents.
        setAgentBusiness(agent, Business("cafe", "Cafe", ""), { gone = true }, mutableStateOf(null))
        assertTrue(gone)
        assertTrue("\"business\": \"cafe\"" in s.data())
        assertTrue(AgentsStore.agents.none { it.id == "digiboss" })
    }

    @Test
    fun `a group room's settings are saved as its page is left, and not for a deleted room`() = withHub(19463) { s ->
        AgentsStore.load()
        val room = AgentsStore.rooms.single()
        // The first call passes true and a name that must never reach the hub; the second passes
        // false and must be saved, with maxTurns written as the number 3.
        saveGroupSettings(mutableStateOf(true), room, AgentsStore.agents, mutableStateOf("Gone room"), mutableStateListOf("digiboss"), mutableStateOf("3"))
        saveGroupSettings(mutableStateOf(false), room, AgentsStore.agents, mutableStateOf("Ops room"), mutableStateListOf("digiboss"), mutableStateOf("3"))
        // The save completes after the call returns, so the hub data is polled every 25 ms for up
        // to 10 seconds until the kept name appears.
        withTimeout(10_000) { while ("Ops room" !in s.data()) delay(25) }
        val kept = s.data()
        assertTrue("\"maxTurns\": 3" in kept && "Gone room" !in kept, kept)
    }

    @Test
    fun `SMS connects the number picked`() = withHub(19464) { s ->
        var done = false
        Screen { MessageConnectPage("sms", { }) { done = true } }.use { screen ->
            screen.waitForText("0491 570 156")
            // The one number offered is connected without being tapped first, and the hub must
            // receive its number value rather than its shown label.
            screen.press("Connect")
            screen.waitFor("the step to finish") { done }
        }
        assertTrue("\"number\": \"+61491570156\"" in s.data())
    }

    @Test
    fun `Teams gives a code to sign in with at Microsoft`() = withHub(19465) { s ->
        Screen { MessageConnectPage("teams", { }) { } }.use { screen ->
            screen.waitForText("Get a code")
            screen.type(0, "ixterio.example")
            // Field 0 takes the tenant and field 1 the id. Only the tenant is checked in the hub
            // data afterwards.
            screen.type(1, "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0")
            screen.press("Get a code")
            // The code shown is the one from the hub's teams info answer.
            screen.waitForText("F7QK2MWD")
        }
        assertTrue("\"tenant\": \"ixterio.example\"" in s.data())
    }
}
