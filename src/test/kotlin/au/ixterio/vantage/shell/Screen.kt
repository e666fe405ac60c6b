package au.ixterio.vantage.shell

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import javax.swing.SwingUtilities
import kotlin.test.fail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

/**
 * A window's content drawn off-screen, read and worked through what it says about itself: the
 * words on it, what can be pressed and what can be typed into. As in the window, drawing, the
 * content's effects and every press run on the event thread.
 */
class Screen(width: Int = 1512, height: Int = 944, content: @Composable () -> Unit) : AutoCloseable {
    private val scene = onEdt { ImageComposeScene(width, height, Density(1f), Dispatchers.Swing, content) }
    private var frame = 0L

    private fun <T> onEdt(work: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return work()
        var out: Result<T>? = null
        SwingUtilities.invokeAndWait { out = runCatching(work) }
        return out!!.getOrThrow()
    }

    /** Draws one frame, so that effects start and changes show. */
    fun draw() = onEdt {
        frame += 16_000_000L
        scene.render(frame)
        Unit
    }

    private fun nodes(): List<SemanticsNode> = onEdt {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        scene.semanticsOwners.forEach { walk(it.rootSemanticsNode) }
        out
    }

    private fun SemanticsNode.words(): String = onEdt {
        config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }
    }

    /** Every piece of text on the screen, in drawing order. */
    fun words(): List<String> = nodes().map { it.words() }.filter { it.isNotEmpty() }

    fun shows(text: String): Boolean = words().any { text in it }

    /** Draws until [ok] holds, for at most [seconds]. */
    fun waitFor(what: String, seconds: Int = 15, ok: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            draw()
            if (ok()) return
            if (System.currentTimeMillis() > until) fail("waited for $what; the screen says ${words()}")
            Thread.sleep(25)
        }
    }

    fun waitForText(text: String, seconds: Int = 15) = waitFor("\"$text\"", seconds) { shows(text) }

    /** Presses what says exactly [text] (or, with [exact] false, contains it). */
    fun press(text: String, exact: Boolean = true) {
        draw()
        val n = nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                (if (exact) n.words() == text else text in n.words())
        } ?: fail("nothing to press says \"$text\"; the screen says ${words()}")
        onEdt { n.config[SemanticsActions.OnClick].action!!.invoke() }
        draw()
    }

    /** Types [text] into the [index]th field on the screen, counting from 0. */
    fun type(index: Int, text: String) {
        draw()
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val f = fields.getOrNull(index) ?: fail("there are ${fields.size} fields, not ${index + 1}")
        onEdt { f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)) }
        draw()
    }

    override fun close() = onEdt { scene.close() }
}
