package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Reference to [chatPaneLiveSecs] bound to the pane's timing state. */
private class ChatPaneLiveSecs(
    private val lastSince: MutableState<Double>,
    private val replyBegan: MutableState<Long>,
) : () -> Int {
    /**
     * The state is read on every call, so the result follows the current timing values.
     */
    override fun invoke(): Int = chatPaneLiveSecs(lastSince, replyBegan)
}
