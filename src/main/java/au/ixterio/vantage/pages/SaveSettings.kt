package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Save the settings; when no problem came back, make them the new baseline and mark them saved. */
internal suspend fun saveSettings(
    d: Tables.Settings,
    problemState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    s0State: MutableState<Tables.Settings?>,
    savedState: MutableState<Boolean>,
) {
    val o = Tables.save(d)
    problemState.value = o
    savingState.value = false
    if (problemState.value == null) {
        // The baseline moves only on success; after a failure the last saved settings stay in
        // s0State.
        s0State.value = d
        savedState.value = true
    }
}
