package au.ixterio.vantage.shell

import androidx.compose.runtime.Composable

/**
 * A view pushed over the current panel, with the label of its back action.
 */
class Page(val id: Long, val back: String, val content: @Composable () -> Unit)
