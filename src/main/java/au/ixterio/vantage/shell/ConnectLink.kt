package au.ixterio.vantage.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.pages.BoxConnectors
import javax.swing.SwingUtilities

/**
 * Handles vantage://connect?tool=... links.
 */
object ConnectLink {
    /**
     * Compose state, so the UI recomposes when a link arrives; null means no link is waiting.
     */
    var pending by mutableStateOf<String?>(null)
    var window: java.awt.Frame? = null

    private val schemes = setOf("vantage", "vantage-dev")
    private var lock: java.nio.channels.FileLock? = null
    private var channel: java.nio.channels.FileChannel? = null

    fun tool(link: String): String? {
        val uri = runCatching { java.net.URI(link.trim()) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in schemes) return null
        if (uri.host?.lowercase() != "connect") return null
        val value = (uri.rawQuery ?: "").split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == "tool" }?.getOrNull(1) ?: return null
        // Decoded, then checked: %2F in a link is still not a path character.
        val t = java.net.URLDecoder.decode(value, "UTF-8").lowercase()
        // Accepts only 1 to 40 lowercase letters, digits or hyphens. "Stripe" becomes "stripe",
        // while "..%2Fx" decodes to "../x" and is refused.
        return if (t.isNotEmpty() && t.length <= 40 && t.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }) t else null
    }

    /**
     * One window per computer. A second instance hands its link to the one
     * already running and returns false so it can end before it builds a window.
     * The lock is the file's: a process that died while holding it stops
     * holding it.
     */
    fun start(args: Array<String>): Boolean {
        // Only the first argument that parses as a connect link counts.
        val link = args.firstOrNull { tool(it) != null }
        val dir = au.ixterio.vantage.net.Files.dir.apply { mkdirs() }
        val lockFile = java.io.File(dir, "window.lock")
        val door = java.io.File(dir, "window.door")
        val ch = runCatching {
            java.nio.channels.FileChannel.open(lockFile.toPath(),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE)
        }.getOrNull()
        // A lock already held in this JVM throws rather than returning null, and runCatching turns
        // that into null too.
        val got = ch?.let { runCatching { it.tryLock() }.getOrNull() }
        if (got == null) {
            ch?.close()
            // If the handover fails, this instance runs anyway, without the lock or a listener.
            if (link != null && handOver(door, link)) return false
            if (link != null) pending = tool(link)
            return true
        }
        // Kept in fields so the lock lasts as long as the process. Closing the channel would
        // release it.
        channel = ch; lock = got
        listen(door)
        if (link != null) pending = tool(link)
        return true
    }

    /** True when the running one answered "ok". Three seconds of grace; a missing
     *  or unreadable door reads as nobody home. */
    private fun handOver(door: java.io.File, link: String): Boolean = runCatching {
        // The door holds "port secret". A malformed door throws, which reads as false.
        val (port, secret) = door.readText().trim().split(" ", limit = 2)
        java.net.Socket(java.net.InetAddress.getLoopbackAddress(), port.toInt()).use { s ->
            s.soTimeout = 3000
            s.getOutputStream().write("$secret\n$link\n".toByteArray())
            s.getOutputStream().flush()
            java.io.BufferedReader(java.io.InputStreamReader(s.getInputStream(), Charsets.UTF_8), 8192).readLine() == "ok"
        }
    }.getOrDefault(false)

    /** A random loopback port, written with a secret to the door file for a
     *  later instance to find. */
    private fun listen(door: java.io.File) {
        val server = runCatching {
            // Port 0 lets the system choose a free port. Binding to loopback keeps other machines
            // out.
            java.net.ServerSocket(0, 8, java.net.InetAddress.getLoopbackAddress())
        }.getOrNull() ?: return
        val secret = ByteArray(24).also { java.security.SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }   // not the port: a port is enumerable
        runCatching { door.writeText("${server.localPort} $secret") }
        Thread({
            while (true) {
                // Accept fails once the server closes, which ends the thread.
                val s = runCatching { server.accept() }.getOrNull() ?: return@Thread
                runCatching {
                    s.use { sock ->
                        sock.soTimeout = 3000
                        val r = java.io.BufferedReader(java.io.InputStreamReader(sock.getInputStream(), Charsets.UTF_8), 8192)
                        // A wrong secret closes the socket without a reply, so the sender reads
                        // null, not "ok".
                        if (r.readLine() != secret) return@runCatching
                        val t = tool(r.readLine() ?: return@runCatching) ?: return@runCatching
                        sock.getOutputStream().write("ok\n".toByteArray())
                        sock.getOutputStream().flush()
                        // Handled on the Swing event thread.
                        SwingUtilities.invokeLater { arrived(t) }
                    }
                }
            }
        }, "vantage-links").apply { isDaemon = true }.start()
    }

    /** Stores the tool and brings the window up, restoring it if minimised. */
    private fun arrived(t: String) {
        pending = t
        window?.let {
            // Clears only the iconified bit, keeping any maximised state.
            if (it.extendedState and java.awt.Frame.ICONIFIED != 0)
                it.extendedState = it.extendedState and java.awt.Frame.ICONIFIED.inv()
            it.isVisible = true
            it.toFront(); it.requestFocus()
        }
        // With no business selected, the tool waits in pending instead.
        if (Nav.business != null)
            Nav.go(PanelSection.Connectors)
    }

    /** Checks link parsing and the single-instance handover; returns the number of failures. */
    fun selfTest(): Int {
        var bad = 0
        fun check(what: String, ok: Boolean) { println((if (ok) "ok   " else "FAIL ") + what); if (!ok) bad++ }
        check("plain link", tool("vantage://connect?tool=stripe") == "stripe")
        check("dev link", tool("vantage-dev://connect?tool=Stripe") == "stripe")
        check("quoted by Windows", tool("\"vantage://connect?tool=stripe\"".trim('"')) == "stripe")
        check("other host refused", tool("vantage://pay?tool=stripe") == null)
        check("other scheme refused", tool("https://connect?tool=stripe") == null)
        check("odd tool refused", tool("vantage://connect?tool=..%2Fx") == null)
        check("no tool refused", tool("vantage://connect") == null)
        check("first start keeps going", start(arrayOf()))
        check("second start hands over and quits", !start(arrayOf("vantage://connect?tool=square")))
        // "ok" is sent before invokeLater is posted. The sleep lets it be posted, and the empty
        // invokeAndWait runs everything queued before it.
        Thread.sleep(500)
        SwingUtilities.invokeAndWait { }
        check("first start got the link", pending == "square")
        return bad
    }

    /** Takes the pending tool; it is returned only for a listed service that is
     *  not connected or not healthy. */
    fun take(o: BoxConnectors.Overview): String? {
        val k = pending ?: return null
        // Cleared even when nothing is returned, so each link is used once.
        pending = null
        val s = o.services.firstOrNull { it.kind == k } ?: return null
        // A missing health reads as "ok".
        return if (!s.connected || (s.health ?: "ok") != "ok") k else null
    }
}
