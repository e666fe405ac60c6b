package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.ui.PageButton

/**
 * Each lambda here is built once, on first use of the object, and shared by every caller. It
 * captures no state.
 */
internal object ComposableSingletonsHomeKt {
    /**
     * The Done button in the Home page's top bar; it goes back one page.
     */
    val `lambda$-1079258412`: @Composable RowScope.() -> Unit = {
        PageButton("Done", "checkmark", true, { PageStack.back() })
    }
}
