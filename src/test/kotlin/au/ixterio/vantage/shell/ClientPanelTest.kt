/*
 * Drives ClientPanel in a Screen through the sign-in gate and what lies behind it. The tests cover
 * trusting a new computer by emailed code, a wrong code, an account service that has gone away, a
 * box that no longer knows this device, and switching between the account's businesses. They also
 * cover a box paired with the account token and a counter run on this computer. Every test begins
 * and ends signed out, and the end also resets Nav so the next test opens at the lobby.
 */
package au.ixterio.vantage.shell

import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.BoxConnection
import au.ixterio.vantage.net.BoxPass
import au.ixterio.vantage.net.BoxShelf
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.net.BoxWatch
import au.ixterio.vantage.net.CloudAccount
import au.ixterio.vantage.net.CloudDevice
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.net.LocalEngine
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The sign-in gate of the window: trusting this computer, the first business, an unreachable service. */
class ClientPanelTest {
    @BeforeTest
    fun start() = signedOut()

    @AfterTest
    fun end() {
        signedOut()
        // Nav.entering is cleared first, so no business is left being entered when the lobby is
        // shown.
        Nav.entering = null
        Nav.lobby()
    }

    @Test
    fun aNewComputerIsTrustedByAnEmailedCodeThenNamesTheFirstBusinessAndOpensIt() {
        accountStand().use { stand ->
            val email = "kim@example.com"
            signedUp(stand, email)
            // The account's first computer is trusted by itself; this one comes after it.
            runBlocking { CloudDevice.register() }
            // Registering and then forgetting leaves the account with one trusted computer that
            // this one no longer counts as, so the panel asks to trust it.
            CloudDevice.forget()
            Screen { ClientPanel {} }.use { s ->
                s.waitForText("Trust this computer")
                assertTrue(CloudAccount.mustTrust)
                // This is true only once a trust request exists and its number is on screen; until
                // then the let yields null.
                s.waitFor("the number to pick on the other device") { CloudAccount.request?.number?.let(s::shows) == true }
                s.press("Email me a code instead")
                s.waitForText("CODE FROM YOUR EMAIL")
                // The code is read from the Stand's outbox under the kind device, not the earlier
                // signup code.
                s.type(0, emailed(stand, email, "device"))
                s.press("Trust this computer")

                s.waitForText("Name your business")
                s.type(0, "Winner Chicken")
                s.type(1, "Restaurant")
                s.press("Make the business")
                s.waitFor("the business to open") { Nav.business?.name == "Winner Chicken" }
                // The service's data now holds exactly one business, with the name and trade that
                // were typed.
                val made = standData(stand)["businesses"]!!.jsonObject.values.map { it.jsonObject }
                assertEquals(listOf("Winner Chicken"), made.map { it["name"]!!.jsonPrimitive.content })
                assertEquals("Restaurant", made[0]["trade"]!!.jsonPrimitive.content)

                // Inside it: the rail lists Home and Calls, and Calls opens the calls page.
                s.waitForText("Every call is handled.")
                s.press("Calls")
                s.waitForText("No calls yet.")
            }
        }
    }

    @Test
    fun aWrongEmailedCodeIsTurnedAwayAndLeavesTheComputerUntrusted() {
        accountStand().use { stand ->
            val email = "sam@example.com"
            signedUp(stand, email)
            runBlocking { CloudDevice.register() }
            CloudDevice.forget()
            Screen { ClientPanel {} }.use { s ->
                s.waitForText("Email me a code instead")
                s.press("Email me a code instead")
                s.waitForText("CODE FROM YOUR EMAIL")
                val right = emailed(stand, email, "device")
                // Types a six-digit code that is certain to differ from the one that was sent.
                s.type(0, if (right == "123456") "654321" else "123456")
                s.press("Trust this computer")
                // A rejected code sets trustProblem, leaves mustTrust on and shows the problem's
                // text.
                s.waitFor("the code to be turned away") { CloudAccount.trustProblem != null }
                assertTrue(CloudAccount.mustTrust)
                s.waitForText(CloudAccount.trustProblem!!)
            }
        }
    }

    @Test
    fun anUnreachableServiceSaysSoAndOffersToLogOut() {
        val stand = accountStand()
        // use closes the Stand once the account has signed up, so the panel opens against a
        // service that no longer answers while the sign-in remains.
        stand.use { signedUp(it, "ana@example.com") }
        // The service is gone now.
        Screen { ClientPanel {} }.use { s ->
            s.waitForText("Can't reach your account")
            assertEquals(CloudAccount.Phase.Unreachable, CloudAccount.phase)
            s.press("Try again")
            // The pause lets the retry begin, so the wait below is not met by the Unreachable
            // phase left over from before it.
            Thread.sleep(500)
            s.waitFor("the try to end") { CloudAccount.phase == CloudAccount.Phase.Unreachable && s.shows("Log out") }
            s.press("Log out")
            s.waitForText("Log in to Vantage")
            // Logging out ends the sign-in even though the service cannot be reached.
            assertFalse(DigiAccount.signedIn)
        }
    }

    @Test
    fun aBoxThatNoLongerKnowsThisDeviceCoversTheWindowAndConnectingAgainAsksForItsKeysThenTheBoxDecides() {
        val dir = createTempDirectory("box").toFile()
        // The box's config and state live in a temporary directory; cfg/box.json gives the box its
        // id, box-ember, and its name.
        File(dir, "cfg").mkdirs()
        File(dir, "cfg/box.json").writeText("""{"box":"box-ember","name":"Ember & Rye","tools":[]}""")
        // These are the settings handed to box/server.mjs. The port must match both the Stand's
        // port and the address saved below.
        val box = mapOf(
            "DESK_PORT" to "47110", "DESK_HOST" to "127.0.0.1",
            "DESK_CONFIG" to "$dir/cfg", "STATE_DIRECTORY" to "$dir/state",
        )
        accountStand().use { stand ->
            Stand("box/server.mjs", 47110, "{}", box).use {
                signedUp(stand, "eve@example.com")
                // A pass for a device the box has never paired.
                BoxShelf.beginAdding()
                BoxPass.save("127.0.0.1:47110", "", "dev-unknown", BoxPass.newDevice())
                BoxShelf.settle("box-ember")
                BoxConnection.save(Business("box-ember", "Ember & Rye", "Cafe", tools = emptyList()), "127.0.0.1:47110")

                Screen { ClientPanel {} }.use { s ->
                    s.waitForText("This device was removed from your box")
                    assertEquals(BoxWatch.State.Removed, BoxWatch.state)
                    // Connecting again discards the pass and sets the watch back to Fine before
                    // the form is shown.
                    s.press("Connect again")
                    s.waitForText("Connect your box")
                    assertNull(BoxPass.load())
                    assertEquals(BoxWatch.State.Fine, BoxWatch.state)
                    // The three keys are asked for again, and the box itself turns the licence away.
                    s.type(0, "127.0.0.1:47110")
                    // The second field takes the licence key. The box refuses it as lapsed, and
                    // still no pass is kept.
                    s.type(1, "DSL-ABCD-2345-6789-ABCD")
                    s.press("Connect")
                    s.waitForText(BoxSignIn.Failure.LicenceLapsed.message)
                    assertNull(BoxPass.load())
                }
            }
        }
    }

    @Test
    fun theRailLeadsToTheAccountsBusinessesToPickAnotherOrAddOne() {
        accountStand().use { stand ->
            signedUp(stand, "ria@example.com")
            // Two businesses are made through the service the way another device would, and the
            // panel opens the first of them.
            asAnotherDevice("POST", "v1/businesses", """{"name":"Winner Chicken","trade":"Restaurant"}""")
            asAnotherDevice("POST", "v1/businesses", """{"name":"Harbour Plumbing","trade":"Plumber"}""")
            Screen { ClientPanel {} }.use { s ->
                s.waitFor("the first business to open") { Nav.business?.name == "Winner Chicken" && Nav.entering == null }
                s.press("Switch business", exact = false)
                s.waitForText("Your businesses")
                s.press("Harbour Plumbing", exact = false)
                s.waitFor("the other business to open") { Nav.business?.name == "Harbour Plumbing" && Nav.entering == null }

                s.press("Switch business", exact = false)
                s.waitForText("Your businesses")
                // Opening Add a business and backing out leaves the business that was switched to
                // still open.
                s.press("Add a business")
                s.waitForText("Add a business")
                s.press("Back")
                s.waitFor("the business again") { s.shows("Switch business") }
                assertEquals("Harbour Plumbing", Nav.business?.name)
            }
        }
    }

    @Test
    fun aBoxPairedTheWayThisComputersCounterIsOpensWithItsRail() {
        val dir = createTempDirectory("box").toFile()
        File(dir, "cfg").mkdirs()
        File(dir, "cfg/box.json").writeText("""{"box":"box-rye","name":"Rye Counter","tools":[]}""")
        val box = mapOf(
            "DESK_PORT" to "47111", "DESK_HOST" to "127.0.0.1",
            "DESK_CONFIG" to "$dir/cfg", "STATE_DIRECTORY" to "$dir/state",
        )
        accountStand().use { stand ->
            Stand("box/server.mjs", 47111, "{}", box).use {
                signedUp(stand, "una@example.com")
                // Paired as LocalEngine.setUp pairs: no licence key, the account's token.
                BoxShelf.beginAdding()
                // Pairs with no licence and the account's access token. The business is then saved
                // under the name and address the box returns.
                val found = runBlocking { BoxClient.pair("127.0.0.1:47111", null, "", DigiAccount.accessToken()) }.getOrThrow()
                BoxShelf.settle("box-rye")
                BoxConnection.save(Business("box-rye", found.name, "Counter", tools = emptyList()), found.address)

                // The box opens with no further sign-in, reaching its rail with the watch Fine and
                // its name on screen.
                Screen { ClientPanel {} }.use { s ->
                    s.waitFor("the box to open") { Nav.business?.id == "box-rye" && Nav.entering == null }
                    assertEquals(BoxWatch.State.Fine, BoxWatch.state)
                    assertTrue(s.shows("Rye Counter"))
                    s.press("Inbox")
                    assertEquals(PanelSection.Inbox, Nav.section)
                }
                // Leave the shelf as it was.
                BoxPass.setAside(); BoxConnection.setAside(); BoxShelf.afterSignOut()
            }
        }
    }

    @Test
    fun theFirstBusinessNamedToRunHereTooFilesItsCounterOnTheShelfAndOpensItInItsOwnFrame() {
        // The engine's node where VANTAGE_ENGINE (stubs/) looks for it, linked as the README says.
        val node = File("stubs/node")
        // When stubs/node is missing, it is linked to whichever node the shell finds on PATH.
        if (!node.exists()) {
            val found = ProcessBuilder("sh", "-c", "command -v node").start().inputStream.reader().readText().trim()
            java.nio.file.Files.createSymbolicLink(node.toPath(), File(found).toPath())
        }
        accountStand().use { stand ->
            signedUp(stand, "lee@example.com")
            try {
                Screen { ClientPanel {} }.use { s ->
                    s.waitForText("Name your business")
                    s.type(0, "Rye Counter")
                    s.type(1, "Cafe")
                    // Ticking this option makes the new business also run here as a counter, filed
                    // on the shelf with a box- id.
                    s.press("Run it on this computer too", exact = false)
                    s.press("Make the business")
                    // This wait is given 30 because the local engine has to start before the
                    // counter can open.
                    s.waitFor("the counter to open", 30) { Nav.business?.id?.startsWith("box-") == true && Nav.entering == null }
                    // The counter that opened is the shelf's current box, and its connection
                    // carries the typed name.
                    assertEquals(Nav.business?.id, BoxShelf.current)
                    assertEquals("Rye Counter", BoxConnection.business()?.name)
                    assertTrue(s.shows("Inbox"))
                    // Its rail switches to the account's business.
                    s.press("Switch business", exact = false)
                    s.press("Rye Counter", exact = false)
                    // The account's own business has a cloud- id, unlike the counter's box- id.
                    s.waitFor("the account's business to open") { Nav.business?.id?.startsWith("cloud-") == true }
                }
            } finally {
                // stopAll sits in finally, so the engine is stopped even when a wait fails.
                LocalEngine.stopAll()
            }
            // The shelf, pass and connection are set aside only after the engine has stopped, as
            // in the paired-box test.
            BoxPass.setAside(); BoxConnection.setAside(); BoxShelf.afterSignOut()
        }
    }
}
