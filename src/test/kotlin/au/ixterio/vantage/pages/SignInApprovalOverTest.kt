/*
 * Checks the sign-in approval overlay and the cloud home page against an account Stand. asked
 * signs this computer up, starts CloudAccount until Ready, then plays a second device that
 * registers itself and opens a sign-in request. It returns the request id and the number that
 * device shows, and status reads the request's state back from the Stand's data. signedOut runs
 * before and after each test so no account carries between them.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.SignInAsk
import au.ixterio.vantage.shell.Screen
import au.ixterio.vantage.shell.accountStand
import au.ixterio.vantage.shell.asAnotherDevice
import au.ixterio.vantage.shell.signedOut
import au.ixterio.vantage.shell.signedUp
import au.ixterio.vantage.shell.standData
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Another device asks to sign in to the account, and the window lets it in or turns it away. */
class SignInApprovalOverTest {
    @BeforeTest
    fun start() = signedOut()

    @AfterTest
    fun end() = signedOut()

    /** Signs in on this computer (the account's first, so trusted) and opens a request from a second one. */
    private fun asked(stand: au.ixterio.vantage.Stand, email: String): Pair<String, String> {
        signedUp(stand, email)
        // start runs inside runBlocking, so the phase is checked only after it returns.
        runBlocking { CloudAccount.start(this) }
        assertEquals(CloudAccount.Phase.Ready, CloudAccount.phase)
        // The second device's id, read from its registration, is what the sign-in request is sent
        // as.
        val other = asAnotherDevice("POST", "v1/devices", """{"kind":"mac","name":"Office Mac"}""")["device"]!!.jsonObject["id"]!!.jsonPrimitive.content
        val r = asAnotherDevice("POST", "v1/sign-in/requests", "{}", other)
        return r["request"]!!.jsonPrimitive.content to r["number"]!!.jsonPrimitive.content
    }

    private fun status(stand: au.ixterio.vantage.Stand, id: String) =
        standData(stand)["requests"]!!.jsonObject[id]!!.jsonObject["status"]!!.jsonPrimitive.content

    @Test
    fun pickingTheNumberTheOtherDeviceShowsLetsItIn() {
        accountStand().use { stand ->
            val (id, number) = asked(stand, "lee@example.com")
            Screen { SignInApprovalOver() }.use { s ->
                s.waitForText("Is this you signing in?")
                s.waitForText("Office Mac wants to sign in")
                // Pressing the number the other device shows approves the request, and SignInAsk
                // no longer holds it.
                s.press(number)
                s.waitForText("Signed in.")
                assertEquals("approved", status(stand, id))
                assertEquals(null, SignInAsk.showing)
            }
        }
    }

    @Test
    fun turningItAwayRefusesTheRequest() {
        accountStand().use { stand ->
            val (id, _) = asked(stand, "max@example.com")
            Screen { SignInApprovalOver() }.use { s ->
                s.waitForText("Is this you signing in?")
                // Turning it away marks the request refused rather than approved.
                s.press("It isn't me. Turn it away")
                s.waitForText("Turned away.")
                assertEquals("refused", status(stand, id))
            }
        }
    }

    @Test
    fun theCloudHomeListsTheDevicesWaitingAndLetsOneIn() {
        accountStand().use { stand ->
            val (id, number) = asked(stand, "zoe@example.com")
            Screen { CloudHomePage(Business("cloud-none", "Winner Chicken", "Restaurant")) }.use { s ->
                s.waitForText("Waiting to sign in")
                s.waitForText("Office Mac")
                // Approving from the home page's list also takes the device off that list.
                s.press(number)
                s.waitForText("Done. That device is signed in.")
                assertEquals("approved", status(stand, id))
                assertFalse(s.shows("Office Mac"))
            }
        }
    }
}
