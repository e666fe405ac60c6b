package au.ixterio.vantage.pages

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.delay

/**
 * The sixty-second clock behind a copied card number. When the minute is up it puts an empty
 * string back on the clipboard, so the number is not left waiting to be pasted.
 *
 * It clears the clipboard only if it still owns it. If something else has been copied since,
 * that is left alone.
 */
class SecretClipboardClearJob(private val owner: ClipboardLossWatcher) {
    suspend fun run() {
        // Counts sixty seconds from when run starts, not from the copy itself.
        delay(60_000L)
        // Checked once, after the wait, so a copy replaced at any point within the minute counts
        // as lost.
        if (!owner.lost) {
            // The clipboard may be unavailable or busy; failing to clear it is not an error here.
            runCatching {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(""), null)
            }
        }
    }
}
