/*
 * Shared by test classes in this package so each can start a hub server without writing its own
 * withHub. use closes the server once the blocking body returns, even if the body throws.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.net.House
import au.ixterio.vantage.model.Business
import kotlinx.coroutines.runBlocking

/** Runs [run] against the hub stand-in on [port] holding [data], connected with [key], IxteRio's tools in view. */
internal fun hubStand(port: Int, key: String, data: String, run: suspend (Stand) -> Unit): Unit = Stand("hub.mjs", port, data).use { s ->
    House.save("http://127.0.0.1:$port/", key)
    BoxConnectors.setTarget(Business("ixterio", "IxteRio", ""))
    runBlocking { run(s) }
}
