/*
 * Checks that an update is kept only when its version is newer and its SHA-256 matches the fetched
 * bytes. Each offering is opened with use, so it is closed once the check returns. Updates keeps
 * global state and writes under Files.dir, so the steps run in order. The leftover jar is removed
 * first, and both rejections are checked before the accepted offer.
 */
package au.ixterio.vantage.update

import au.ixterio.vantage.Stand
import au.ixterio.vantage.net.Files
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class UpdatesTest {
    private val build = "the next build".encodeToByteArray()
    /**
     * Lowercase hex, two digits per byte, the form the sha256 field carries.
     */
    private val sum = MessageDigest.getInstance("SHA-256").digest(build).joinToString("") { "%02x".format(it) }

    /** The account stand-in offering [version] with the given SHA-256. */
    private fun offering(version: String, sha256: String) = Stand("account.mjs", 18790, """
        {"latest": {"version": "$version", "notes": "Faster sign-in.\nAnd more.", "url": "v1/updates/files/Vantage-$version.jar", "sha256": "$sha256"},
         "files": {"v1/updates/files/Vantage-$version.jar": "${Base64.getEncoder().encodeToString(build)}"}}
    """.trimIndent())

    @Test
    fun updateTestFlagPasses() {
        assertEquals(0, Updates.selfTest())
    }

    @Test
    fun aNewerVersionIsFetchedAndOfferedOnlyWhenItsSumMatches() = runBlocking {
        // Removes a jar left by an earlier run, so the exists check below reflects this run only.
        Files.dir.resolve("updates/Vantage-9.0.0.jar").delete()
        offering("1.1.40", sum).use { Updates.check() }
        assertEquals(Updates.State.None, Updates.state, "an older version is not offered")
        // Replacing the first two hex digits with "00" gives a sum that no longer matches the
        // build.
        offering("9.0.0", "00" + sum.drop(2)).use { Updates.check() }
        assertEquals(Updates.State.None, Updates.state, "a fetch whose SHA-256 differs is dropped")
        assertFalse(Files.dir.resolve("updates/Vantage-9.0.0.jar").exists())

        // Set beforehand so the test can show that a fresh Ready offer clears it.
        Updates.later = true
        offering("9.0.0", sum).use { Updates.check() }
        assertEquals(Updates.State.Ready("9.0.0", "Faster sign-in.\nAnd more."), Updates.state)
        assertFalse(Updates.later, "a new offer shows again after Later")
        // The saved jar holds exactly the bytes sent in the files map.
        assertTrue(Files.dir.resolve("updates/Vantage-9.0.0.jar").readBytes().contentEquals(build))
    }
}
