package au.ixterio.vantage.pages

import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.Transferable

/**
 * Remembers whether we still own the clipboard. When somebody else copies anything, `lostOwnership`
 * fires and the clock stops.
 */
class ClipboardLossWatcher : ClipboardOwner {
    /**
     * Written by the clipboard callback and read by the clear job. It never goes back to false.
     */
    @Volatile var lost = false
    override fun lostOwnership(clipboard: Clipboard?, contents: Transferable?) {
        lost = true
    }
}
