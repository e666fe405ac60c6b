/*
 * Keeps the pages pushed over the current panel as an observable last-in-first-out list; Nav
 * clears it on opening a business, returning to the lobby or changing section.
 */
package au.ixterio.vantage.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

object PageStack {
    val pages: SnapshotStateList<Page> = mutableStateListOf()
    private var next = 0L

    fun push(back: String, content: @Composable () -> Unit) {
        // The counter is never reset, so ids stay distinct even across clear.
        pages.add(Page(next++, back, content))
    }

    /**
     * Returns false on an empty stack, otherwise removes the newest page and returns true.
     */
    fun back(): Boolean {
        if (pages.isEmpty()) return false
        pages.removeAt(pages.lastIndex)
        return true
    }

    fun clear() = pages.clear()
}
