/*
 * Tests the Settings page in its pieces: a draw from the lobby, runConnectsChecks on the evaluator
 * and Pulse addresses, BusinessSettings sent to and read back from a hub Stand, and the cloud line
 * flow through a signed-up account. Each Stand is closed by `use`. The cloud test also clears
 * PageStack and signs out in finally, so the next test starts signed out with no pages.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.PagesHost
import au.ixterio.vantage.shell.Screen
import au.ixterio.vantage.shell.accountStand
import au.ixterio.vantage.shell.signedOut
import au.ixterio.vantage.shell.signedUp
import au.ixterio.vantage.shell.standData
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.CloudDevice
import au.ixterio.vantage.net.CloudShelf
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Files
import au.ixterio.vantage.net.House
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Settings page: drawn from the lobby, the service addresses checked, the hub's business settings, a number for the cloud line. */
class SettingsTest {
    @Test
    fun `settings from the lobby draw off-screen`() {
        var back = false
        // A null business is the lobby case; drawing once must not call the back callback.
        Screen(1280, 800) { SettingsPage(null) { back = true } }.use { it.draw() }
        assertEquals(false, back)
    }

    @Test
    fun `a service address is saved to settings json and checked`() = Stand("data.mjs", 18620, """{"model.json":{"groups":[]}}""").use {
        val evaluator = mutableStateOf("http://127.0.0.1:18620/")
        val evCheck = mutableStateOf("")
        val pulse = mutableStateOf(Addresses.pulse)
        // Index 0 checks the evaluator field; on an answer it stores the address in
        // Addresses.evaluator and in settings.json under Files.dir, and writes the result into
        // evCheck.
        runBlocking { runConnectsChecks(0, evaluator, evCheck, pulse, mutableStateOf("")) }
        assertEquals("Answering.", evCheck.value)
        assertEquals("http://127.0.0.1:18620/", Addresses.evaluator)
        assertTrue("127.0.0.1:18620" in Files.dir.resolve("settings.json").readText())
    }

    @Test
    fun `an address that does not answer says so`() {
        // No Stand is started on this port, so the check cannot connect.
        val pulse = mutableStateOf("http://127.0.0.1:18629/")
        val check = mutableStateOf("")
        // Index 1 checks the Pulse field and writes its result into the last state.
        runBlocking { runConnectsChecks(1, mutableStateOf(Addresses.evaluator), mutableStateOf(""), pulse, check) }
        // The message goes with the assertion, so a failure shows the text actually written.
        assertTrue(check.value.startsWith("Not answering"), check.value)
    }

    @Test
    fun `a quote default is sent to the hub and read back`() {
        val key = "k-settings-0123456789"
        // The hub starts with two default stages, so reading 3 back shows the send was stored.
        Stand("hub.mjs", 18614, """{"key":"$key","business-settings":{"settings":{"defaultStages":2,"goLiveWeeks":4}}}""").use {
            // Stores the hub address and key that the BusinessSettings calls below use.
            House.save("http://127.0.0.1:18614/", key)
            runBlocking {
                assertTrue(BusinessSettings.send("defaultStages", JsonPrimitive(3)))
                BusinessSettings.pull()
            }
            assertEquals(3, BusinessSettings.stages)
        }
    }

    @Test
    fun `a cloud line with no number takes one picked from the numbers on offer`() {
        val numbers = """[{"number":"0412 233 567","type":"mobile","state":"VIC","city":"Melbourne","monthly":12,"setup":0},
            {"number":"0400 223 344","type":"mobile","state":"NSW","city":"Sydney","monthly":12,"setup":0}]"""
        accountStand("""{"numbers":$numbers}""").use { stand ->
            signedUp(stand, "tess@example.com")
            // Registers this device, creates a business on the account and hands it to CloudShelf;
            // getOrThrow fails the test if the create failed.
            val b = runBlocking { CloudDevice.register(); CloudShelf.business(CloudAccount.createBusiness("Corner Cafe", "Cafe", null).getOrThrow()) }
            try {
                Screen { PagesHost(false) { SettingsPage(b) } }.use { s ->
                    s.press("Phones and devices")
                    s.waitForText("Get a number")
                    s.press("Get a number")
                    s.waitForText("0412 233 567")
                    // Of the two numbers on offer, only the first is listed for this business.
                    assertTrue(!s.shows("0400 223 344"))
                    s.press("0412 233 567", exact = false)
                    s.press("I agree to pay A$12 a month", exact = false)
                    s.press("Take this number")
                    s.waitForText("0412 233 567 \u00b7 active")
                }
                // The account's data has a single business, and its line holds the number taken.
                val line = standData(stand)["businesses"]!!.jsonObject.values.single().jsonObject["line"]!!.jsonObject
                assertEquals("0412 233 567", line["number"]!!.jsonPrimitive.content)
            } finally {
                PageStack.clear()
                signedOut()
            }
        }
    }
}
