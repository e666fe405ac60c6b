package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

/** The connect page's go step as a no-argument action. */
fun connectGoAction(
    ready: Boolean, asks: List<BoxConnectors.Field>,
    scope: CoroutineScope, working: MutableState<Boolean>,
    problem: MutableState<String?>, values: SnapshotStateMap<String, String>,
    kind: String, done: () -> Unit,
): () -> Unit = {
    connectPageGo(ready, asks, scope, working, problem, values, kind, done)
}
