package au.ixterio.vantage.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Saves the room's settings when the page leaves composition; [deleted] goes along with the
 *  edited values. */
internal class GroupSettingsSaveOnDispose(
    private val deleted: MutableState<Boolean>,
    private val room: Room,
    private val pickable: List<Agent>,
    private val title: MutableState<String?>,
    private val chosen: SnapshotStateList<String>,
    private val turns: MutableState<String?>,
) : DisposableEffectResult {
    /**
     * Hands over the state holders themselves, so the save gets whatever they hold at the moment
     * the page leaves composition.
     */
    override fun dispose() {
        saveGroupSettings(deleted, room, pickable, title, chosen, turns)
    }
}
