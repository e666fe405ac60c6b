package au.ixterio.vantage

import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.BoxPass
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The command-line jobs of main(), each run as a user runs it: a new program with that flag. */
class MainTest {
    private class Ran(val code: Int, val out: String)

    /** Runs Vantage with [args] in its own process, with VANTAGE_HOME at [home]. */
    private fun vantage(vararg args: String, home: File = Files.createTempDirectory("vantage-home").toFile(), env: Map<String, String> = emptyMap()): Ran {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "au.ixterio.vantage.MainKt") + args)
            .redirectErrorStream(true)
            .also { it.environment()["VANTAGE_HOME"] = home.path; it.environment().putAll(env) }
            .start()
        val out = p.inputStream.bufferedReader().readText()
        return Ran(p.waitFor(), out)
    }

    @Test
    fun selfTestPasses() {
        val r = vantage("--selftest")
        assertEquals(0, r.code, r.out)
    }

    @Test
    fun numberSearchTestPasses() {
        val r = vantage("--number-search-test")
        assertEquals(0, r.code, r.out)
        assertTrue("PASS  CHICKEN is 2442536" in r.out)
    }

    @Test
    fun linkTestPasses() {
        val r = vantage("--link-test")
        assertEquals(0, r.code, r.out)
    }

    @Test
    fun shelfTestPassesInAnEmptyHome() {
        val r = vantage("--shelf-test")
        assertEquals(0, r.code, r.out)
        assertTrue("FAIL" !in r.out, r.out)
    }

    @Test
    fun updateTestPasses() {
        val r = vantage("--update-test")
        assertEquals(0, r.code, r.out)
        assertTrue("all update checks passed" in r.out, r.out)
    }

    @Test
    fun inboxAndMessagesTestsPass() {
        assertEquals(0, vantage("--inbox-test").code)
        assertEquals(0, vantage("--messages-test").code)
    }

    @Test
    fun iconJpegWritesTheAgentIcon() {
        val out = File.createTempFile("icon", ".jpg")
        val r = vantage("--icon-jpeg", out.path)
        assertEquals(0, r.code, r.out)
        assertTrue("ok ${out.path}" in r.out)
        val img = ImageIO.read(out)
        assertEquals(384, img.width)
        assertEquals(384, img.height)
    }

    @Test
    fun measurePrintsTheWidthOfItsSentence() {
        val r = vantage("--measure")
        assertEquals(0, r.code, r.out)
        val px = Regex("compose ([0-9.]+)").find(r.out)?.groupValues?.get(1)?.toFloat()
        assertTrue(px != null && px > 100f, r.out)
    }

    @Test
    fun snapWritesThePictureOfTheView() {
        val out = File.createTempFile("snap", ".png")
        val r = vantage("--snap", out.path, "--size", "800x500", "--scale", "1", "--light", "--wait", "1")
        assertEquals(0, r.code, r.out)
        assertTrue("ok ${out.path}" in r.out)
        val img = ImageIO.read(out)
        assertEquals(800, img.width)
        assertEquals(500, img.height)
    }

    @Test
    fun snapOfTheSampleCafeAtDoubleScale() {
        val out = File.createTempFile("snap", ".png")
        val r = vantage("--snap", out.path, "--size", "600x400", "--business", "box-ember-rye", "--dark", "--wait", "1")
        assertEquals(0, r.code, r.out)
        assertEquals(1200, ImageIO.read(out).width)
    }

    /** The box stand-in on [port], with its identity and state in a new folder. */
    private fun box(port: Int): Stand {
        val dir = Files.createTempDirectory("box").toFile()
        File(dir, "config").mkdirs()
        File(dir, "config/box.json").writeText("""{"box": "box-ember-rye", "name": "Ember & Rye", "tools": ["kitchen"]}""")
        return Stand("box/server.mjs", port, "{}", mapOf(
            "DESK_PORT" to "$port", "DESK_HOST" to "127.0.0.1",
            "DESK_CONFIG" to File(dir, "config").path, "STATE_DIRECTORY" to File(dir, "state").path,
        ))
    }

    @Test
    fun pairTestCheckSignsWithTheSavedPass() {
        box(47150).use {
            // Paired the way the engine on this machine pairs: no licence, an account token.
            val found = runBlocking { BoxClient.pair("127.0.0.1:47150", null, "", "account-token") }
            assertTrue(found.isSuccess, "$found")
            val r = vantage("--pair-test", "check", env = mapOf("VANTAGE_PASS_FILE" to BoxPass.file.path))
            assertEquals(0, r.code, r.out)
            assertTrue("signed GET /identity -> 200 Ember & Rye" in r.out, r.out)
        }
        val r = vantage("--pair-test", "check")
        assertEquals(1, r.code)
        assertTrue("no pass on this computer" in r.out, r.out)
    }

    @Test
    fun pairTestWithALicenceIsRefusedByTheBox() {
        box(47151).use {
            val key = File.createTempFile("key", ".txt").apply { writeText("ABCD EFGH JKLM NPQR STUV WXYZ") }
            val licence = File.createTempFile("licence", ".txt").apply { writeText("DSL-EMB-ABCD-EFGH-JKLM") }
            val r = vantage("--pair-test", "127.0.0.1:47151;${key.path};${licence.path}")
            assertEquals(1, r.code, r.out)
            assertTrue("pair with the right three: refused" in r.out, r.out)
        }
    }
}
