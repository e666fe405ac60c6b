/*
 * Tests the email pages and helpers against a local hub server holding ixterio's mail data under
 * byBusiness, and tests HouseEmail against a local data server reached through
 * Addresses.evaluator. withHub starts the hub, saves its address and key with House, and sets
 * Mail.target to ixterio before the body runs in runBlocking. leave signs out after each test. The
 * UI tests drive a Screen and then check s.data(). The settings test calls the page's save
 * functions directly with Compose state holders. The evaluator tests swap Addresses.evaluator for
 * a local port and restore it afterwards.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Connecting a mailbox, the email settings, and a reply in house style. */
class EmailTest {
    private val key = "k-email-0123456789"
    private val ixterio = Business("ixterio", "IxteRio", "")
    /**
     * The mailbox is connected with two addresses, and only the second names a mailbox, mb1.
     * Consent has one agreed entry, and the connect path answers with a device code.
     */
    private val hub = """{"key":"$key","byBusiness":{"ixterio":{
        "mail":{"messages":[],"connected":true,"provider":"gmail","health":"ok","address":"hello@ixterio.example","limit":5,
                "addresses":[{"address":"hello@ixterio.example","name":"IxteRio"},{"address":"sales@ixterio.example","mailbox":"mb1"}]},
        "mail/templates":{"templates":[{"name":"March news","from":"hello@ixterio.example","kind":"announcement","specimen_id":"s1"}]},
        "mail/consent":{"agreed":{"kim@example.com":{"how":"At the counter","at":"2026-03-01"}},"stopped":{}},
        "mail/connect":{"code":"F7QK2MWD","url":"https://microsoft.com/devicelogin","every":5}}}}"""

    private fun <T> withHub(port: Int, run: suspend (Stand) -> T): T = Stand("hub.mjs", port, hub).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        Mail.target = ixterio
        runBlocking { run(s) }
    }

    @AfterTest
    fun leave() = House.signOut()

    @Test
    fun `the email settings show the mailbox, and disconnecting takes two taps`() = withHub(19450) { s ->
        Screen { EmailSettingsPage("ixterio", "IxteRio") { } }.use { screen ->
            screen.waitForText("Connected to Gmail")
            // "1 agreed" comes from the single entry under agreed in the consent data.
            assertTrue(screen.shows("1 agreed"), screen.words().toString())
            // Disconnecting takes two taps: the first opens a confirmation panel and the second
            // confirms, after which the hub keeps the mailbox as not connected.
            screen.press("Disconnect this mailbox")
            screen.waitForText("Disconnect Gmail?")
            screen.press("Disconnect")
            screen.waitFor("the panel to close") { !screen.shows("Disconnect Gmail?") }
        }
        assertTrue("\"connected\": false" in s.data())
    }

    @Test
    fun `the names of the addresses, a template and a consent are kept`() = withHub(19451) { s ->
        val working = androidx.compose.runtime.mutableStateOf(true)
        val problem = androidx.compose.runtime.mutableStateOf<String?>(null)
        var done = 0
        val round = androidx.compose.runtime.mutableStateOf(0)
        // Removing the account whose mailbox is mb1 raises round from 0 to 1 and removes the
        // second address from the hub data.
        emailSettingsRemoveAccount(JsonObject(mapOf("mailbox" to JsonPrimitive("mb1"))), "business=ixterio", problem, emptyList(), "sales@ixterio.example",
            androidx.compose.runtime.mutableStateOf(null), androidx.compose.runtime.mutableStateOf("sales@ixterio.example"), round)
        assertTrue(round.value == 1 && "sales@" !in s.data(), s.data())
        // The first row's address has a trailing space and the second row's address is blank. The
        // save must store the first address trimmed and skip the blank row.
        val rows = androidx.compose.runtime.mutableStateListOf("hello@ixterio.example " to "IxteRio", "" to "blank")
        // A successful save calls the done callback once, leaves problem null and sets working
        // back to false.
        namesPageSave("business=ixterio", { done++ }, rows, androidx.compose.runtime.mutableStateOf(true), problem, working)
        assertNull(problem.value)
        assertFalse(working.value)
        val kept = s.data()
        assertTrue("\"address\": \"hello@ixterio.example\"" in kept && "\"blank\"" !in kept, kept)

        // With a null id, save makes a new template under the given name.
        assertTrue(GroupMail.save("business=ixterio", null, "April news", "hello@ixterio.example", "April", true, "Hello {first_name}"))
        assertTrue("April news" in s.data())
        // With the existing template's id, save replaces it, so the old name is gone from the hub
        // data.
        assertTrue(GroupMail.save("business=ixterio", "s1", "March notes", "hello@ixterio.example", "March", true, "Hi"))
        assertTrue("March notes" in s.data() && "March news" !in s.data())

        // The email is padded with spaces and must be kept trimmed as the key. done reaches 2, one
        // count from the names save and one from this save.
        recordConsentPageSave("business=ixterio", { done++ }, androidx.compose.runtime.mutableStateOf(" lee@example.com "),
            androidx.compose.runtime.mutableStateOf("Signed up on the website"), problem)
        assertTrue("\"lee@example.com\": {" in s.data())
        assertEquals(2, done)
    }

    @Test
    fun `a Microsoft mailbox connects with a code to type at Microsoft`() = withHub(19452) { s ->
        Screen { MailConnectSheet("microsoft") { } }.use { screen ->
            screen.waitForText("Connect Microsoft 365")
            screen.type(0, "ixterio.example")
            screen.type(1, "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0")
            screen.press("Get a code", exact = false)
            screen.waitForText("F7QK2MWD")
        }
        assertTrue("\"tenant\": \"ixterio.example\"" in s.data())
    }

    @Test
    fun `a Gmail mailbox connects with its app password`() = withHub(19453) { s ->
        var done = false
        Screen { MailConnectSheet("gmail") { done = true } }.use { screen ->
            screen.waitForText("Connect Gmail")
            screen.type(0, "hello@ixterio.example")
            screen.type(1, "abcd efgh ijkl mnop")
            screen.press("Connect", exact = false)
            screen.waitFor("the kept password") { "abcd efgh ijkl mnop" in s.data() }
        }
        assertTrue("\"provider\": \"gmail\"" in s.data())
        // The hub answers connect with a code to wait for, so the sheet does not report the
        // mailbox as connected.
        assertFalse(done, "the box said it is still waiting for a code, not connected")
    }

    @Test
    fun `a reply in house style loses its greeting and sign-off and keeps its paragraphs`() {
        // evaluator is global, so it is saved here and put back after the server closes.
        val before = Addresses.evaluator
        Addresses.evaluator = "http://127.0.0.1:19454/"
        Stand("data.mjs", 19454, """{"api/email/preview":{"html":"<p>styled</p>"}}""").use { s ->
            val got = runBlocking {
                // The text has a greeting, two paragraphs and a sign-off. renderAll returns the
                // evaluator's html, the body without the greeting and sign-off, and the subject.
                // It also sends the first word of the full name as firstName.
                HouseEmail.renderAll("Hi Jo,\n\nIt ships tomorrow.\n\nSorry for the wait.\n\nThanks,\nLee", "Re: fan", "jo@lakeside.example", "Jo Rivers", "support@ixterio.example")
            }!!
            assertEquals("<p>styled</p>", got.first)
            assertEquals("It ships tomorrow.\n\nSorry for the wait.", got.second)
            assertEquals("Re: fan", got.third)
            val kept = s.data()
            assertTrue("\"firstName\": \"Jo\"" in kept && "Thanks" !in kept && "Lee" !in kept, kept)
        }
        Addresses.evaluator = before
    }

    @Test
    fun `a reply gives nothing when the evaluator can't be reached`() = runBlocking {
        val before = Addresses.evaluator
        Addresses.evaluator = "http://127.0.0.1:19455/"
        // Nothing listens on this port, so render returns null rather than throwing.
        assertNull(HouseEmail.render("Hello", "Hi", "jo@lakeside.example", null, "support@ixterio.example"))
        Addresses.evaluator = before
    }
}
