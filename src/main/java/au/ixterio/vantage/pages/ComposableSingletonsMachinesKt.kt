package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.ui.PageButton

/**
 * Holds one shared instance of the Done lambda. PageStack.back() runs only when the button is
 * clicked, not when the lambda is built.
 */
internal object ComposableSingletonsMachinesKt {
    /**
     * The Done button in the Machines page's top bar; it goes back one page.
     */
    val `lambda$537858033`: @Composable RowScope.() -> Unit = {
        PageButton("Done", "checkmark", true, { PageStack.back() })
    }
}
