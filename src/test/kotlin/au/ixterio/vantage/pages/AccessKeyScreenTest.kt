/*
 * Drives AccessKeyScreen through Screen: it types the address into field 0 and the key into field
 * 1, presses Connect, and then checks the words shown, whether the done callback ran, and the
 * House connection state.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.net.Failure
import au.ixterio.vantage.net.House
import au.ixterio.vantage.shell.Screen
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Connecting the house hub from the access-key screen. */
class AccessKeyScreenTest {
    @Test
    fun anAddressNothingAnswersAtIsSaidToBeUnreachable() {
        var done = false
        Screen { AccessKeyScreen(done = { done = true }) }.use { s ->
            s.waitForText("Connect with an access key")
            // Nothing must answer on port 9 of this machine.
            s.type(0, "127.0.0.1:9")
            s.type(1, "a-long-access-key-0001")
            s.press("Connect")
            s.waitForText("This computer cannot reach the hub.")
            assertFalse(done)
            assertFalse(House.on)
            // The words are the failure's own.
            s.waitForText(Failure.Unreachable.words)
        }
    }

    @Test
    fun theHubOverHttpsTakesOnlyItsOwnKeyAndIsSaved() {
        // The hub is reached over https only: the stand-in serves a key made here, which this JVM trusts.
        val dir = createTempDirectory("hub").toFile()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        fun run(vararg a: String) = assertEquals(0, ProcessBuilder(keytool, *a).redirectErrorStream(true).start().waitFor())
        run("-genkeypair", "-alias", "hub", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", "$dir/hub.p12", "-storepass", "vantage")
        run("-exportcert", "-alias", "hub", "-keystore", "$dir/hub.p12", "-storepass", "vantage", "-file", "$dir/hub.cer")
        // Only the exported certificate goes into the trust store, which the JVM then uses through
        // the standard javax.net.ssl properties.
        run("-importcert", "-noprompt", "-alias", "hub", "-file", "$dir/hub.cer", "-storetype", "PKCS12", "-keystore", "$dir/trust.p12", "-storepass", "vantage")
        System.setProperty("javax.net.ssl.trustStore", "$dir/trust.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "vantage")
        // STAND_PFX and STAND_PASS hand the key store and its password to the script.
        Stand("hub.mjs", 19510, """{"key": "the-hub-key-0123456789"}""", mapOf("STAND_PFX" to "$dir/hub.p12", "STAND_PASS" to "vantage")).use {
            var done = false
            Screen { AccessKeyScreen(done = { done = true }) }.use { s ->
                s.waitForText("Connect with an access key")
                s.type(0, "127.0.0.1:19510")
                s.type(1, "not-the-hub-key-000")
                s.press("Connect")
                s.waitForText("were not accepted")
                assertFalse(House.on)
                s.type(1, "the-hub-key-0123456789")
                s.press("Connect")
                s.waitFor("the hub to be saved") { done }
                assertTrue(House.on)
                assertEquals("https://127.0.0.1:19510/", House.address)
                // Signing out leaves House off for later tests.
                House.signOut()
            }
        }
    }
}
