package au.ixterio.vantage.data

import au.ixterio.vantage.ui.Motion
import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.TrayIcon
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * How the Deck reaches the operator when it is not looking: a note on the
 * tray mark. Headless or without a tray, it stays silent; Motion's still
 * setting silences it too.
 */
object Notify {

    private var tray: TrayIcon? = null

    /** The tray mark, added on first use; retried later if it failed. */
    private fun icon(): TrayIcon? {
        tray?.let { return it }
        if (SystemTray.isSupported() && !GraphicsEnvironment.isHeadless()) {
            // Any failure here, including a missing resource or a refused add, yields null, which
            // is stored so the next call tries again.
            return runCatching {
                val png = Notify::class.java.classLoader
                    .getResourceAsStream("img/ixterio-mark.png")!!.readBytes()
                val img = ImageIO.read(ByteArrayInputStream(png))
                TrayIcon(img, "Vantage").apply {
                    // The mark's own size; the menu bar scales it.
                    isImageAutoSize = true
                    // Clicking the mark brings the window to you and, when the
                    // note said which conversation, opens that one.
                    addActionListener { open() }
                    SystemTray.getSystemTray().add(this)
                }
            }.getOrNull().also { tray = it }
        }
        // Reached only when there is no tray support or the environment is headless.
        return null
    }

    /** The window, brought to the front. The owner wires the frame's own
     * toFront() here. */
    var bringToFront: () -> Unit = {}
    /**
     * Only the latest note's target is kept, so a click opens whatever the most recent say asked
     * for.
     */
    private var lastOpen: Pair<String, String>? = null

    private fun open() {
        bringToFront()
        lastOpen?.let { AgentWatch.opening = it }
    }

    /**
     * Put a note on the mark; clicking it later opens the conversation given
     * in [opens], if any.
     */
    fun say(title: String, text: String, opens: Pair<String, String>? = null) {
        if (Motion.still) return             // not wanted means silent
        val t = icon() ?: return             // no tray - the mark was never there
        // Set even when null, so a note without a target clears the earlier one.
        lastOpen = opens
        runCatching {
            t.displayMessage(title, text, TrayIcon.MessageType.NONE)
        }
    }
}
