/*
 * Starts a node script from stubs/ with the port and a temporary data file as arguments, and
 * blocks in init until the port accepts connections; close ends the process.
 */
package au.ixterio.vantage

import java.io.File
import java.net.Socket

/** Starts one of the stand-ins in stubs/ on a port of this machine, with the data file given. */
class Stand(private val script: String, val port: Int, data: String, env: Map<String, String> = emptyMap()) : AutoCloseable {
    val file: File = File.createTempFile("stand", ".json").apply { writeText(data); deleteOnExit() }
    private val process: Process = ProcessBuilder("node", File("stubs/$script").absolutePath, port.toString(), file.absolutePath)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .also { it.environment().putAll(env) }.start()

    init {
        val until = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to ten seconds, and fails early if the node process has died.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < until) { "stubs/$script did not start" }
            Thread.sleep(50)
        }
        // Something else answering on the port while this stand-in could not take it shows here.
        Thread.sleep(100)
        check(process.isAlive) { "stubs/$script could not take port $port" }
    }

    /** The stand-in's data as it now stands. */
    fun data(): String = file.readText()

    /**
     * Waiting for the exit lets the process finish before a later test opens a server on the same
     * port.
     */
    override fun close() { process.destroy(); process.waitFor() }
}
