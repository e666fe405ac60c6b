package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import au.ixterio.vantage.ui.SetRow

/**
 * Both rows are fixed text with no captured state. Each lambda is built once, on first use, and
 * shared by every caller.
 */
internal object ComposableSingletonsMailSettingsKt {
    // Shown while no mailbox is connected.
    val `lambda$614129087`: @Composable ColumnScope.() -> Unit = {
        SetRow("Not connected yet", "Connect it from Inbox in the sidebar.")
    }

    // Explains how to view an email in its original design.
    val `lambda$-1534544966`: @Composable ColumnScope.() -> Unit = {
        SetRow(
            "To see an email as designed",
            "Open it in Inbox and choose Show as designed. It opens the box's safe copy in your browser.",
        )
    }
}
