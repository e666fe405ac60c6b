package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.ui.PageButton

/**
 * These lambdas capture no state, so one instance of each is built on first use and shared. The
 * two empty slots draw nothing.
 */
internal object ComposableSingletonsInboxKt {
    // Empty content slot.
    val `lambda$1986545537`: @Composable () -> Unit = {}

    // Empty content slot.
    val `lambda$-724314963`: @Composable () -> Unit = {}

    // A mail tile with its default size.
    val `lambda$-1499552289`: @Composable () -> Unit = {
        MailTile()
    }

    /**
     * The Done button in the Inbox page's top bar; it goes back one page.
     */
    val `lambda$-958120469`: @Composable RowScope.() -> Unit = {
        PageButton("Done", "checkmark", true, { PageStack.back() })
    }
}
