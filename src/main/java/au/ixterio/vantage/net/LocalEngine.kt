package au.ixterio.vantage.net

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Runs a counter on this machine: the engine bundled with the app, started locally and
 * spoken to over loopback.
 */
object LocalEngine {

    data class Link(val engine: String, val port: Int)

    /** The bundled engine directory, from VANTAGE_ENGINE or next to the app. */
    private val resources: File? by lazy {
        /**
         * VANTAGE_ENGINE counts only if it names a directory. Being lazy, the choice is made once
         * per run.
         */
        System.getenv("VANTAGE_ENGINE")?.let { File(it).takeIf(File::isDirectory) }
            ?: runCatching {
                // This is the directory holding the app's code location. Any failure here yields
                // null.
                val dir = File(LocalEngine::class.java.protectionDomain.codeSource.location.toURI())
                    .parentFile
                File(dir, "engine").takeIf(File::isDirectory)
            }.getOrNull()
    }

    /**
     * These three collections are read and changed only under this object's monitor.
     */
    private val running = mutableMapOf<String, Process>()
    private val stopping = mutableSetOf<String>()
    private val restarts = mutableMapOf<String, MutableList<Long>>()

    /** Where each counter's state lives, one directory each. */
    val root: File get() = Files.dir.resolve("engines")

    fun folder(engine: String): File = root.resolve(engine)

    /** The node binary that came with the app. */
    val node: File?
        get() = resources?.resolve(if (Files.isWindows()) "node.exe" else "node")
            ?.takeIf(File::canExecute)

    val server: File? get() = resources?.resolve("box/server.mjs")?.takeIf(File::isFile)

    /** Whether this host can run a counter at all. */
    val available: Boolean get() = node != null && server != null

    /** The local counter behind a saved site, or null when it has none. */
    fun link(business: File): Link? = runCatching {
        val data = Json.parseToJsonElement(business.resolve("engine.json").readText()).jsonObject
        // A missing key or a non-integer port makes this null, like a missing file.
        Link(data["engine"]!!.jsonPrimitive.content, data["port"]!!.jsonPrimitive.int)
    }.getOrNull()

    fun saveLink(l: Link, business: File) {
        business.mkdirs()
        Files.writeKeepingOld(business.resolve("engine.json"), buildJsonObject {
            put("engine", l.engine)
            put("port", l.port)
        }.toString())
    }

    // ---------------------------------------------------------------- create

    /** A counter the trader owns, ready to be started, with no tools and one page. */
    fun create(name: String, trade: String?, way: String?): Link {
        val engine = "e-" + UUID.randomUUID().toString().lowercase().replace("-", "").take(12)
        val port = freePort()
        val folder = folder(engine)
        for (part in listOf("config", "state", "data")) folder.resolve(part).mkdirs()
        val identity = buildJsonObject {
            put("box", "local-" + engine.drop(2))
            put("name", name)
            put("address", "127.0.0.1:$port")
            trade?.let { put("trade", it) }
            way?.let { put("way", it) }
            putJsonArray("tools") {}
            putJsonArray("runs") {}
            putJsonArray("pages") { add("Home") }
            put("data", folder.resolve("data").absolutePath)
            putJsonObject("colours") {
                put("accent", "#163300")
                put("paper", "#F3F1EC")
                put("ink", "#161614")
            }
        }
        writeIdentity(folder, identity)
        return Link(engine, port)
    }

    private fun writeIdentity(folder: File, identity: JsonObject) =
        Files.writeKeepingOld(folder.resolve("config/box.json"), identity.toString())

    // ----------------------------------------------------------------- start

    fun startAll() {
        if (!available) return
        BoxShelf.all.forEach { site ->
            val folder = BoxShelf.folderOf(site.business.id) ?: return@forEach
            link(folder)?.let { start(it, folder) }
        }
    }

    @Synchronized
    fun start(l0: Link, business: File) {
        val node = node ?: return
        val server = server ?: return
        if (running[l0.engine]?.isAlive == true) return
        // The loopback port has to be free before the counter can answer on it.
        val settled = if (portFree(l0.port)) l0 else moveTo(freePort(), l0, business)

        val folder = folder(settled.engine)
        val command = ProcessBuilder(node.absolutePath, server.absolutePath)
            .directory(server.parentFile)
        val environment = command.environment()
        // Drop inherited engine and systemd settings so the engine only sees the ones set below.
        environment.keys.removeIf {
            it.startsWith("DESK_") || it == "STATE_DIRECTORY" || it == "CREDENTIALS_DIRECTORY"
        }
        environment["DESK_MODE"] = "desktop"
        environment["DESK_CONFIG"] = folder.resolve("config").absolutePath
        environment["STATE_DIRECTORY"] = folder.resolve("state").absolutePath
        environment["DESK_PORT"] = settled.port.toString()
        environment["DESK_HOST"] = "127.0.0.1"

        // Its own log for its own counter.
        val log = logFile(folder)
        // stdout and stderr go to one stream, appended across restarts.
        command.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
        // If launch fails, nothing is recorded in running and no watcher starts, so there is no
        // retry.
        runCatching { command.start() }
            .onSuccess { process ->
                running[settled.engine] = process

                // Watch the process, and bring it back if it dies on its own. Going through
                // `link(business)` rather than the captured `settled` means a counter whose
                // port moved meanwhile comes back on the port it actually answers on.
                thread(isDaemon = true, name = "engine-${settled.engine}") {
                    process.waitFor()
                    // This locks the same monitor as @Synchronized on start and stopAll, so the
                    // restart bookkeeping cannot interleave with a stop or another start.
                    synchronized(this@LocalEngine) {
                        running.remove(settled.engine)
                        // A counter that was asked to stop is not restarted.
                        if (stopping.remove(settled.engine)) return@thread
                        val now = System.currentTimeMillis()
                        val recent = restarts.getOrPut(settled.engine) { mutableListOf() }
                        // Restart times older than 120,000 ms drop out. A sixth death within two
                        // minutes finds five entries and is left down.
                        recent.removeAll { now - it > 120_000L }
                        // Five restarts within two minutes: leave it down.
                        if (recent.size >= 5) return@thread
                        recent.add(now)
                    }
                    // The two-second pause happens outside the lock, so start and stopAll are not
                    // held up. start then takes the lock again and returns early if the engine is
                    // already alive.
                    Thread.sleep(2_000)
                    start(link(business) ?: settled, business)
                }
            }
            .onFailure { log.appendText("[vantage] could not start: ${it.message}\n") }
    }

    /** The counter's log, set aside under a timestamped name once it passes 5,000,000 bytes. */
    private fun logFile(folder: File): File {
        val log = folder.resolve("log.txt")
        // Past 5,000,000 bytes the log is renamed with epoch seconds, and a fresh log.txt starts
        // on the next append.
        if (log.length() > 5_000_000) log.renameTo(folder.resolve("log-${System.currentTimeMillis() / 1000}.txt"))
        return log
    }

    /** True once the counter is answering, within [seconds]. */
    suspend fun ready(port: Int, seconds: Int = 15): Boolean {
        // The multiplication is done in Long. With 15 seconds, polling stops 15,000 ms on; each
        // try may take up to 2 s to connect, then waits 250 ms.
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            val answered = runCatching {
                // Any exception or a status other than 200 counts as not answering yet.
                Http.send("GET", "http://127.0.0.1:$port/.well-known/ixterio-box", timeout = 2L)
                    .first.toInt() == 200
            }.getOrDefault(false)
            if (answered) return true
            delay(250)
        }
        return false
    }

    @Synchronized
    fun stopAll() {
        // Each live engine is marked in stopping before destroy, so its watcher thread sees the
        // mark and does not restart it.
        running.forEach { (engine, process) ->
            if (process.isAlive) { stopping += engine; process.destroy() }
        }
        running.clear()
    }

    // ----------------------------------------------------------------- setup

    /**
     * Make a counter from this machine: build it, start it, and pair the trader to it.
     */
    suspend fun setUp(name: String, trade: String?, way: String?): Result<BoxFound> {
        // runCatching around a throw turns the Refusal into a failed Result.
        if (!available) return runCatching { throw BoxClient.Refusal(BoxSignIn.Failure.Refused) }
        val token = runCatching { DigiAccount.accessToken() }.getOrNull()
            ?: return runCatching { throw BoxClient.Refusal(BoxSignIn.Failure.LoggedOut) }

        val link = runCatching { create(name, trade, way) }
            .getOrElse { return runCatching { throw BoxClient.Refusal(BoxSignIn.Failure.Refused) } }
        val business = BoxShelf.open
        saveLink(link, business)
        start(link, business)

        // start may have moved the engine to a new port and saved that, so the saved link is read
        // back before falling back to the port create chose.
        val reached = link(business)?.port ?: link.port
        if (!ready(reached)) return runCatching { throw BoxClient.Refusal(BoxSignIn.Failure.Unreachable) }

        // Pair the trader to the new counter.
        return BoxClient.pair("127.0.0.1:$reached", null, "", token)
    }

    /** Keep the record and the counter agreeing on where the engine lives. */
    private fun moveTo(port: Int, link: Link, business: File): Link {
        val folder = folder(link.engine)
        runCatching {
            val identity = Json.parseToJsonElement(folder.resolve("config/box.json").readText()).jsonObject
            // Only "address" is replaced and every other identity field is kept. If box.json
            // cannot be read, it is left as it was, but the link still moves.
            writeIdentity(folder, JsonObject(identity + ("address" to JsonPrimitive("127.0.0.1:$port"))))
        }
        BoxPass.moveAddress(business, "127.0.0.1:$port")
        logFile(folder).appendText("[vantage] port ${link.port} was taken; moved to $port\n")
        return link.copy(port = port).also { saveLink(it, business) }
    }

    fun portFree(port: Int): Boolean = runCatching {
        // The bind succeeds only if nothing holds the port on 127.0.0.1. The socket is closed
        // straight away.
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).use { true }
    }.getOrElse { false }

    /** A loopback port in 47100..47999 that no saved counter claims and nothing holds. */
    fun freePort(): Int {
        // Remember what each saved counter was given, so a fresh one is not handed a port
        // that another counter is about to need.
        val taken = root.list().orEmpty().mapNotNull { engine ->
            runCatching {
                val identity = Json.parseToJsonElement(folder(engine).resolve("config/box.json").readText()).jsonObject
                identity["address"]!!.jsonPrimitive.content.substringAfterLast(':').toInt()
            }.getOrNull()
        }.toSet()
        // This makes 200 random draws from the 900 ports. If every draw misses, it returns 47100
        // without checking it.
        repeat(200) {
            val port = (47100..47999).random()
            if (port !in taken && portFree(port)) return port
        }
        return 47100
    }

}
