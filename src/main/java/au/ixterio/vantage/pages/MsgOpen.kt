package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/// The page's expand/collapse register, shared within this package.
internal object MsgOpen {
    /// Groups the viewer has explicitly collapsed.
    val closed: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
}
