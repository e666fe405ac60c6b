/*
 * Builds a temporary directory holding the box's state and config files, adds a fresh device key
 * to the state's devices map, and starts the box server script on a free port with that directory
 * as its config and state home. It then saves the device pass for that address, so code under test
 * signs its requests to this box. Construct it, run the test, and close it to stop the server.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.net.BoxPass
import java.io.File
import java.net.ServerSocket
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The box stand-in with [state] in its state file and this test's device already known to it; the
 * pass for that device is written where the program reads it, so BoxClient signs to this box.
 */
class CafeBox(state: String) : AutoCloseable {
    val dir: File = java.nio.file.Files.createTempDirectory("box").toFile()
    /**
     * Opening a socket on port 0 and closing it again yields a port that was free at that moment.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val device = BoxPass.newDevice()
    private val stand: Stand

    init {
        val id = "d-test"
        val known = buildJsonObject {
            put(id, buildJsonObject { put("publicKey", BoxPass.publicKey(device)); put("name", "test") })
        }
        // Map plus puts the devices entry last, so it replaces any devices entry the given state
        // already had.
        val st = JsonObject(Json.parseToJsonElement(state).jsonObject + ("devices" to known))
        File(dir, "box-state.json").writeText(st.toString())
        File(dir, "box.json").writeText("""{"name":"Corner Cafe","tools":["kitchen","tables"]}""")
        stand = Stand("box/server.mjs", port, "{}", mapOf(
            "DESK_PORT" to "$port", "DESK_HOST" to "127.0.0.1",
            "DESK_CONFIG" to dir.path, "STATE_DIRECTORY" to dir.path,
        ))
        BoxPass.save("127.0.0.1:$port", "", id, device)
    }

    /** The box's state as it now stands. */
    fun state(): JsonObject = Json.parseToJsonElement(File(dir, "box-state.json").readText()).jsonObject

    override fun close() = stand.close()
}
