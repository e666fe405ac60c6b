/*
 * Runs the app's main() as a separate java process for each command-line flag, with a fresh
 * temporary home and any extra environment, then checks its exit code and the text it printed.
 * Some tests first start node servers through Stand, either a box built by box() or a hub, on
 * fixed local ports. They point the app at those servers through environment variables or files in
 * its home, and use closes each server when its block ends. The snap tests also read back the PNG
 * the app wrote and check that it holds a drawn picture of the asked size.
 */
package au.ixterio.vantage

import au.ixterio.vantage.net.BoxPass
import java.io.File
import java.nio.file.Files
import java.security.KeyPair
import java.security.interfaces.ECPrivateKey
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Each flag of main(), given to a new Vantage as a user gives it on the command line. */
class MainFlagsTest {
    /**
     * The child's exit code, plus everything it wrote to standard output and standard error
     * together, since the process builder merges the two streams.
     */
    private class Ran(val code: Int, val out: String)

    /** A new, empty folder. */
    private fun folder(name: String): File = Files.createTempDirectory(name).toFile()

    /** Runs Vantage with [args] in a process of its own (main() ends the process), at home in [home]. */
    private fun vantage(vararg args: String, home: File = folder("vantage-home"), env: Map<String, String> = emptyMap()): Ran {
        /**
         * The child runs on the same Java runtime as the tests, found through java.home.
         */
        val java = File(System.getProperty("java.home"), "bin/java").path
        /**
         * Under Maven's surefire plugin the test class path is in its own property; elsewhere the
         * JVM's own class path is used.
         */
        val classes = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        /**
         * Headless mode lets the snap and icon flags draw pictures with no display attached; the
         * given flags follow the main class name.
         */
        val p = ProcessBuilder(listOf(java, "-Djava.awt.headless=true", "-cp", classes, "au.ixterio.vantage.MainKt") + args)
            .redirectErrorStream(true)
            .also { it.environment()["VANTAGE_HOME"] = home.path; it.environment().putAll(env) }
            .start()
        /**
         * All output is read before waitFor, so the child can't stall on a full pipe while the
         * test waits for it to end.
         */
        val out = p.inputStream.bufferedReader().readText()
        return Ran(p.waitFor(), out)
    }

    @Test
    fun eachSelfTestPrintsItsChecksAndEndsWithZero() {
        // Each self-test flag is paired with a line that must appear in its output, and each run
        // must also end with exit code 0.
        for ((flag, last) in listOf(
            "--selftest" to "box sign-in: all shared cases pass",
            "--number-search-test" to "all good",
            "--link-test" to "ok   first start got the link",
            "--update-test" to "all update checks passed",
            "--inbox-test" to "inbox: all passed",
            "--messages-test" to "messages: all passed",
        )) {
            val r = vantage(flag)
            assertEquals(0, r.code, "$flag: ${r.out}")
            assertTrue(last in r.out, "$flag: ${r.out}")
        }
        // The shelf's boxes count as this computer's only without an account check (or with an account).
        val r = vantage("--shelf-test", env = mapOf("VANTAGE_ACCOUNT" to "skip"))
        assertEquals(0, r.code, r.out)
        assertTrue("ALL PASSED" in r.out, r.out)
    }

    /** The box stand-in on [port]; [devices] is the device record it starts with. */
    private fun box(port: Int, devices: String = "{}"): Stand {
        val dir = folder("box")
        File(dir, "config").mkdirs()
        File(dir, "config/box.json").writeText("""{"box": "box-ember-rye", "name": "Ember & Rye", "tools": ["kitchen"]}""")
        File(dir, "state").mkdirs()
        File(dir, "state/box-state.json").writeText("""{"devices": $devices}""")
        return Stand("box/server.mjs", port, "{}", mapOf(
            "DESK_PORT" to "$port", "DESK_HOST" to "127.0.0.1",
            "DESK_CONFIG" to File(dir, "config").path, "STATE_DIRECTORY" to File(dir, "state").path,
        ))
    }

    /** A pass for the device [pair], as the box at [address] gave it [id]: written here, as the box takes no licence key. */
    private fun pass(address: String, id: String, pair: KeyPair): File {
        // BigInteger.toByteArray gives two's-complement bytes, which carry an extra leading zero
        // when the top bit is set, so taking the last 32 keeps the 32-byte private scalar that is
        // written as the pass key.
        val s = (pair.private as ECPrivateKey).s.toByteArray().takeLast(32).toByteArray()
        return File(folder("pass"), "pass.json").apply {
            writeText("""{"address":"$address","licence":"","deviceId":"$id","key":"${Base64.getEncoder().encodeToString(s)}"}""")
        }
    }

    @Test
    fun pairTestCheckSignsWithThePassTheBoxKnows() {
        val device = BoxPass.newDevice()
        // The box's device record holds the public key of the same pair under the id d-flags, so a
        // pass written for that id can sign a request the box can check.
        box(47160, """{"d-flags": {"publicKey": "${BoxPass.publicKey(device)}", "name": "flags"}}""").use {
            val r = vantage("--pair-test", "check", env = mapOf("VANTAGE_PASS_FILE" to pass("127.0.0.1:47160", "d-flags", device).path))
            assertEquals(0, r.code, r.out)
            assertTrue("relaunch: pass for 127.0.0.1:47160, signed GET /identity -> 200 Ember & Rye" in r.out, r.out)
        }
        // A box that has no record of the device turns the pass away.
        box(47161).use {
            val r = vantage("--pair-test", "check", env = mapOf("VANTAGE_PASS_FILE" to pass("127.0.0.1:47161", "d-flags", device).path))
            assertEquals(1, r.code, r.out)
            assertTrue("signed GET /identity -> 401 unknown-device" in r.out, r.out)
        }
    }

    @Test
    fun pairTestWithAKeyAndLicenceStopsAtTheBoxsLicenceCheck() {
        box(47162).use {
            val key = File.createTempFile("key", ".txt").apply { writeText("DS7K Q4M2 XP9R W3HN 6TJC 8FVB") }
            val licence = File.createTempFile("licence", ".txt").apply { writeText("DSL-SUMI-4QX7-M2PK-9HTW") }
            // The pair-test argument joins the address, the key file and the licence file with
            // semicolons, and the run must end with 1 after the licence step.
            val r = vantage("--pair-test", "127.0.0.1:47162;${key.path};${licence.path}")
            assertEquals(1, r.code, r.out)
            assertTrue("well-known: new=true" in r.out, r.out)
            assertTrue("pair with the right three: refused: LicenceLapsed" in r.out, r.out)
        }
    }

    /** Runs --snap with [options] and gives the picture it wrote. */
    private fun snap(vararg options: String, home: File = folder("vantage-home"), env: Map<String, String> = emptyMap()): java.awt.image.BufferedImage {
        val out = File(folder("snap"), "out.png")
        val r = vantage("--snap", out.path, *options, home = home, env = env)
        assertEquals(0, r.code, r.out)
        assertTrue("ok ${out.path}" in r.out, r.out)
        val img = ImageIO.read(out)
        // Something is drawn: more than a few colours.
        val colours = HashSet<Int>()
        // Every fourth pixel in each direction is sampled: at 1800 by 1200 that is 450 by 300, or
        // 135,000 points.
        for (y in 0 until img.height step 4) for (x in 0 until img.width step 4) colours += img.getRGB(x, y)
        assertTrue(colours.size > 8, "${out.path} holds ${colours.size} colours")
        return img
    }

    @Test
    fun snapDrawsTheCafeTheLobbyAndThePreviews() {
        // The sample cafe's kitchen, dark, larger text, at double scale, after a click and a hover.
        val cafe = snap("--size", "900x600", "--business", "box-ember-rye", "--section", "kitchen", "--dark", "--text", "larger",
            "--wait", "1", "--clicks", "450,300", "--settle", "200", "--hover", "40,120")
        // Without --scale the picture is twice the asked size, so 900 by 600 gives 1800 by 1200.
        assertEquals(1800, cafe.width)
        assertEquals(1200, cafe.height)

        // The lobby of a house hub this home is connected to; its settings; a moment of the opening over it.
        val key = "a-long-access-key-flags"
        Stand("hub.mjs", 10030, """{"key":"$key","phone":{"settings":{"ownerName":"kim lee"}},"businesses":{"businesses":[]}}""").use {
            val home = folder("vantage-home")
            File(home, "house").mkdirs()
            // The connection file and the key file in this home point the app at the hub server on
            // port 10030, using the key that server was given.
            File(home, "house/connection.json").writeText("""{"address":"http://127.0.0.1:10030/"}""")
            File(home, "house/key").writeText(key)
            val lobby = snap("--size", "1000x640", "--scale", "1", "--light", "--wait", "2", "--wheel", "500,300,3", home = home)
            // With --scale 1 the picture keeps the asked width of 1000.
            assertEquals(1000, lobby.width)
            snap("--size", "1000x640", "--scale", "1", "--lobby-settings", "--wait", "1", "--rclick", "500,300", home = home)
            snap("--size", "1000x640", "--scale", "1", "--opening", "0.5", "--wait", "1", home = home)
        }

        // The money preview: the studio's Money section from the sample, with a drag part way.
        val money = snap("--size", "1100x700", "--scale", "1", "--business", "ixterio", "--section", "money", "--motion",
            "--wait", "1", "--drag", "600,300,600,200", env = mapOf("VANTAGE_MONEY_SAMPLE" to "1"))
        assertEquals(700, money.height)

        // The agents preview: the studio's agents from the sample.
        snap("--size", "1000x640", "--scale", "1", "--business", "ixterio", "--section", "agents", "--wait", "1",
            env = mapOf("VANTAGE_CLAUDE_LOGIN" to "1"))
    }

    @Test
    fun iconJpegWritesTheAgentIconAndMeasurePrintsAWidth() {
        val out = File(folder("icon"), "agent.jpg")
        val r = vantage("--icon-jpeg", out.path)
        assertEquals(0, r.code, r.out)
        assertTrue("ok ${out.path}" in r.out, r.out)
        assertEquals(384, ImageIO.read(out).width)

        val m = vantage("--measure")
        assertEquals(0, m.code, m.out)
        // The width is the number after the word compose in the output; if it is missing, px is
        // null and the assertion below fails with the output shown instead of throwing.
        val px = Regex("compose ([0-9.]+)").find(m.out)?.groupValues?.get(1)?.toFloat()
        assertTrue(px != null && px > 300f, m.out)
    }
}
