package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import au.ixterio.vantage.ui.Motion

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Streaming text reveal that advances to word boundaries; instant when motion is calm. */
class Typewriter(private val scope: CoroutineScope) {
    var shown by mutableStateOf(0)
        private set
    var target by mutableStateOf("")
        private set
    private var job: Job? = null
    val text: String get() = target.take(shown)
    val done: Boolean get() = shown >= target.length
    fun show(text: String) {
        // Keep the common prefix and only animate the appended part.
        var common = 0
        // Only the first shown characters are compared, so target indexing stays in range. "Hello
        // wor" replaced by "Hello there" keeps 6.
        while (common < min(shown, text.length) && text[common] == target[common]) common++
        target = text
        shown = if (Motion.calm) text.length else common
        // An existing job is already looping and picks up the new target.
        if (job == null && !done) job = scope.launch {
            while (isActive && !done) {
                delay(33L)
                // At least 2 characters per tick. With 900 characters left, the step is 20.
                val step = max(2, (target.length - shown) / 45)
                var end = min(target.length, shown + step)
                // Snap to a word boundary instead of animating letter by letter.
                while (end < target.length && !target[end].isWhitespace()) end++
                shown = end
            }
            // Clearing this lets the next show start a fresh loop. Cancellation skips this line,
            // so reset clears it itself.
            job = null
        }
    }
    fun reset() { job?.cancel(); job = null; target = ""; shown = 0 }
}
