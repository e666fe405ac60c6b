package au.ixterio.vantage

import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The command-line jobs of main(), each run as a user runs it: a new program with that flag. */
class MainTest {
    private class Ran(val code: Int, val out: String)

    /** Runs Vantage with [args] in its own process, with VANTAGE_HOME at [home]. */
    private fun vantage(vararg args: String, home: File = Files.createTempDirectory("vantage-home").toFile()): Ran {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "au.ixterio.vantage.MainKt") + args)
            .redirectErrorStream(true)
            .also { it.environment()["VANTAGE_HOME"] = home.path }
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
}
