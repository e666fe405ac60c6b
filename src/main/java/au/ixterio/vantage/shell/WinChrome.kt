package au.ixterio.vantage.shell

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import au.ixterio.vantage.net.Files

import com.jetbrains.JBR
import com.jetbrains.WindowDecorations

import java.awt.Frame

/**
 * Windows window chrome.
 *
 * On Windows we ask JetBrains Runtime for `com.jetbrains.WindowDecorations`, which
 * swaps the decoration but leaves the caption buttons to Windows, drawn light or
 * dark as we choose. Elsewhere the custom title bar stands.
 */
object WinChrome {

    /**
     * Native means a JBR bar is in use; System is the fallback after a failed attach.
     */
    enum class Mode { Custom, Native, System }

    /** Whether to ask for the native bar at all. */
    private val wanted: Boolean = run {
        // Read once when the object first loads; setting the property later has no effect.
        val pref = System.getProperty("vantage.chrome")
        // `custom` is an escape hatch back to the web title bar on any OS.
        pref != "custom" && (Files.isWindows || pref == "native") &&
            runCatching { com.jetbrains.JBR.isAvailable() && com.jetbrains.JBR.isWindowDecorationsSupported() }
                .getOrDefault(false)
    }

    /** What the last window actually got, so the title bar can know its own margin. */
    var mode by mutableStateOf(if (wanted) Mode.Native else Mode.Custom)

    /** Logical px Windows keeps for its own caption. */
    var rightInset by mutableStateOf(138f)

    private var bar: WindowDecorations.CustomTitleBar? = null
    /** Last tint we drew, so re-running [attach] only logs on a change. */
    private var attached: Boolean? = null

    /**
     * Put a real title bar over the frame, or drop back to Windows' own decorations
     * if that fails.
     */
    fun attach(frame: Frame, height: Float, dark: Boolean) {
        // Nothing to offer in these modes.
        if (mode == Mode.Custom || mode == Mode.System) return
        runCatching {
            val d = JBR.getWindowDecorations()
            // Reuse the bar, creating it once.
            val b = bar ?: d.createCustomTitleBar().also { bar = it }
            b.height = height
            // `controls.dark` picks the tint of the caption buttons.
            b.putProperty("controls.dark", dark)
            d.setCustomTitleBar(frame, b)
            // A zero width keeps the last known value, so the title bar's margin never drops to 0.
            if (b.rightInset > 0f) rightInset = b.rightInset
            // Attached starts null, so the first attach always logs; after that only a tint change
            // does.
            if (attached != dark) {
                println("window: native frame, caption buttons ${b.rightInset} wide, ${if (dark) "dark" else "light"}")
            }
            attached = dark
        }.onFailure { e ->
            // Never leave a blank strip. Hand back to Windows' own decorations.
            println("window: custom title bar failed, using Windows' own (${e.message})")
            // Wrapped on its own so a second failure cannot escape the handler. Switching to
            // System makes every later attach return early, so a failed bar is never retried.
            runCatching { JBR.getWindowDecorations().setCustomTitleBar(frame, null) }
            bar = null
            mode = Mode.System
        }
    }

    /** Hand the strip to the window so it can be dragged. No-op without a native bar. */
    fun dragHere() {
        bar?.let { runCatching { it.forceHitTest(false) } }
    }
}
