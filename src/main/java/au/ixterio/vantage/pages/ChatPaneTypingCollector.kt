package au.ixterio.vantage.pages

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Advances the typewriter to the next typed message on every emitted value. */
private class ChatPaneTypingCollector<T>(
    private val typingIDs: SnapshotStateList<String>,
    private val typer: Typewriter,
    private val messages: SnapshotStateList<Msg>,
    private val scope: CoroutineScope,
) : FlowCollector<Int> {
    /**
     * The emitted number is ignored; each emission advances the typewriter by exactly one typed
     * message.
     */
    override suspend fun emit(value: Int) = chatPaneNextTyped(typingIDs, typer, messages, scope)
}
