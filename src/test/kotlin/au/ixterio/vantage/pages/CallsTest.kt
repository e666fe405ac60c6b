/*
 * Checks the Calls section's pages and helpers against a hub script. The hub is seeded with one
 * finished call holding a requested booking, an outgoing call waiting for approval, one live call
 * and one ended live call, phone credit and phone settings. Each test starts the hub on its own
 * port through withHub, which saves the hub address and key in House before running the body.
 * leave signs out afterwards, so no test inherits another's sign-in. Checks on what the hub kept
 * read its data as text.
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
import kotlinx.serialization.json.JsonObject

/** The Calls section's jobs against the hub stand-in. */
class CallsTest {
    private val key = "k-calls-0123456789"
    private val ixterio = Business("ixterio", "IxteRio", "")
    private val hub = """{"key":"$key","byBusiness":{"ixterio":{
        "calls":{
          "calls":[{"id":"c1","at":1772000000000,"from":"+61412345678","callerName":"Jo Rivers","seconds":95,"title":"Booking for Friday",
                    "summary":"Jo wants a table for four.","ended":true,
                    "bookings":[{"id":"b1","at":1772100000000,"name":"Jo Rivers","status":"requested"}]}],
          "waiting":1,
          "status":{"connected":true,"number":"+61298765432","settings":{"assistantName":"Vee"}},
          "queue":[{"id":"q1","to":"+61411111111","name":"Ridge Wholesale","reason":"Confirm the restock","status":"waiting"}],
          "live":[{"id":"L1","number":"+61422222222","who":"Sam","direction":"in","startedAt":1772000000000,
                   "lines":[{"seq":1,"who":"caller","said":"Hi, is the kitchen open late?"}]},
                  {"id":"L2","number":"+61433333333","ended":true}]},
        "phone/credit":{"twilio":{"currency":"AUD","balance":12.5,"low":true,"topUp":"https://billing.example/top-up"},"voice":{"used":30,"limit":120}},
        "phone":{"settings":{"assistantName":"Ava","ownerName":"Lee","hours":{"mon":[["09:00","17:00"]]},"speed":1.0}}}}}"""

    /**
     * use closes the Stand whether the body returns or throws; the body runs inside runBlocking,
     * so suspending helpers can be called directly.
     */
    private fun <T> withHub(port: Int, run: suspend (Stand) -> T): T = Stand("hub.mjs", port, hub).use { s ->
        House.save("http://127.0.0.1:$port/", key)
        runBlocking { run(s) }
    }

    @AfterTest
    fun leave() = House.signOut()

    @Test
    fun `the calls list shows what waits for an OK, and Call sends it`() = withHub(19430) { s ->
        Screen { CallsPage(ixterio) }.use { screen ->
            screen.waitForText("Waiting for your OK")
            assertTrue(screen.shows("Ridge Wholesale"))
            screen.waitForText("Phone credit AUD 12.50")
            // 30 of 120 voice units used gives the 25% shown; words() goes into the failure
            // message.
            assertTrue(screen.shows("voice plan") && screen.shows("25%") && screen.shows("Top up"), screen.words().toString())
            screen.press("Call")
            // Pressing Call sends the waiting item; the wait ends once the hub's data text carries
            // a queued status, written with a space after the colon.
            screen.waitFor("the call queued at the hub") { "\"status\": \"queued\"" in s.data() }
        }
    }

    @Test
    fun `the listing reads the line, the assistant, and only calls still going`() = withHub(19431) {
        val l = Phone.listing(ixterio)!!
        assertTrue(l.connected)
        // The assistant's name comes from the calls status settings rather than from the separate
        // phone settings, which name someone else.
        assertEquals("Vee", l.assistant)
        // L2 is marked ended, so only L1 is listed as live.
        assertEquals(listOf("L1"), l.live.map { it.id })
        assertEquals("waiting", l.queue.single().status)
        // MESSAGE_NUMBER holds the line's number written in local, spaced form.
        assertEquals("02 9876 5432", Phone.MESSAGE_NUMBER)
        assertEquals("Jo Rivers", l.calls.single().who)
        assertEquals("Wants a booking", l.calls.single().wanted)
    }

    @Test
    fun `a requested booking is confirmed and the call reloads`() = withHub(19432) { s ->
        val call = mutableStateOf<Call?>(null)
        val c = Phone.one(ixterio, "c1")!!
        // Confirming the call's only booking writes a confirmed status at the hub and reloads the
        // call into the state passed in.
        confirmBookingAndLoad(ixterio, c.bookings.single(), "c1", call)
        assertTrue("\"status\": \"confirmed\"" in s.data())
        assertEquals("c1", call.value?.id)
    }

    @Test
    fun `hanging up a live call marks it ended`() = withHub(19433) {
        val hanging = mutableStateOf(false)
        val ended = mutableStateOf(false)
        val sure = mutableStateOf(true)
        // With the hub accepting, the call is marked ended, and both the in-progress flag and the
        // confirm flag are cleared.
        liveCallHangup(ixterio, "L1", hanging, ended, sure)
        assertTrue(ended.value)
        assertFalse(hanging.value)
        assertFalse(sure.value)
    }

    @Test
    fun `a hang-up the hub refuses leaves the call going`() = withHub(19434) {
        val ended = mutableStateOf(false)
        // L9 is not a live call at the hub, so the refusal leaves ended false.
        liveCallHangup(ixterio, "L9", mutableStateOf(false), ended, mutableStateOf(true))
        assertFalse(ended.value)
    }

    @Test
    fun `asking the assistant to call sends who, the number and why`() = withHub(19435) { s ->
        assertNull(Phone.askToCall(ixterio, to = "+61411111111", name = "Ridge Wholesale", reason = "Confirm the restock", clientId = null))
        val kept = s.data()
        assertTrue("\"to\": \"+61411111111\"" in kept && "\"reason\": \"Confirm the restock\"" in kept && "\"name\": \"Ridge Wholesale\"" in kept, kept)
    }

    @Test
    fun `the phone settings are saved and the box's answer becomes the page's`() = withHub(19436) { s ->
        val draft = PhoneDraft(null).apply { assistantName = "Vee"; hours["mon"] = "09:00" to "17:00" }
        val status = mutableStateOf(JsonObject(emptyMap()))
        val problem = mutableStateOf<String?>(null)
        val saved = mutableStateOf<String?>(null)
        val saving = mutableStateOf(true)
        // saving starts true, so finding it false shows the save finished; a null problem together
        // with the saved message means the hub accepted the settings.
        savePhoneSettings(draft, "business=ixterio", status, mutableStateOf(draft), mutableStateOf(null), problem, saved, saving)
        assertNull(problem.value)
        assertEquals("Saved. Used from the next call.", saved.value)
        assertFalse(saving.value)
        assertTrue("\"assistantName\": \"Vee\"" in s.data())
    }

    @Test
    fun `a live call shows what is said, and hanging up takes two presses`() = withHub(19437) {
        var closed = false
        Screen { LiveCallView(ixterio, "L1", "Vee") { closed = true } }.use { screen ->
            screen.waitForText("Hi, is the kitchen open late?")
            screen.press("Hang up")
            screen.waitForText("Click again to end the call")
            screen.press("Click again to end the call")
            // The first press only arms the button and the second ends the call; the view stays
            // open afterwards because its close callback never runs.
            screen.waitFor("the call to end") { !screen.shows("Click again to end the call") && !screen.shows("Ending") }
        }
        assertFalse(closed)
    }

    @Test
    fun `the phone settings page shows the hours and saves the assistant's name`() = withHub(19438) { s ->
        Screen { PhoneSettingsPage(ixterio) { } }.use { screen ->
            // Monday's hours came from the box, so it can be closed; the other days are closed.
            screen.waitFor("the settings") { screen.words().any { it == "Close" } }
            assertTrue(screen.shows("Tuesday") && screen.shows("Closed · open it"))
            // Field 0 is the assistant's name.
            screen.type(0, "Vee")
            screen.press("Save", exact = false)
            screen.waitForText("Saved. Used from the next call.")
        }
        assertTrue("\"assistantName\": \"Vee\"" in s.data() && "\"mon\"" in s.data())
    }
}
