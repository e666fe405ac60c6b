package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun volumeSliderWidth(width: MutableState<Int>): Int = width.value

private fun setVolumeSliderWidth(width: MutableState<Int>, value: Int) {
    width.value = value
}

/** Maps a horizontal position on the slider to a 0–100 percent value,
 *  with the track inset by half the knob so both ends are reachable.
 *  [knob] is the knob diameter. */
private fun volumeSliderAt(width: MutableState<Int>,
                      x: Float, knob: Float): Double =
    ((x - knob / 2) / (volumeSliderWidth(width) - knob).coerceAtLeast(1f) * 100)
        .coerceIn(0f, 100f).toDouble()

// ---------------------------------------------------------------
// Media collection
// ---------------------------------------------------------------

private fun collectionSearch(search: MutableState<String>): String = search.value

private fun setCollectionSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun collectionPlayed(played: MutableState<String>): String = played.value

private fun setCollectionPlayed(played: MutableState<String>, value: String) {
    played.value = value
}

/** Marks the entry as played, then runs [act] for it in [scope]. */
private fun collectionEntryAction(entry: SpeakerState.Entry, scope: CoroutineScope,
                     played: MutableState<String>,
                     act: suspend CoroutineScope.(SpeakerState.Entry) -> Unit) {
    // The entry is marked as played before act starts, so the mark shows at once and stays even if
    // act fails or never runs.
    setCollectionPlayed(played, entry.id)
    // This returns as soon as act is launched. Cancelling scope drops act without undoing the
    // played mark.
    scope.launch {
        act(entry)
    }
}

/** Sets the local volume and sends it to the speaker. */
private fun volumeControlAction(level: Int, volume: MutableState<Double>,
                       scope: CoroutineScope,
                       state: MutableState<SpeakerState?>,
                       draggingVolume: MutableState<Boolean>,
                       problem: MutableState<String?>) {
    // The local level is set before the request goes out, so the slider shows the new value
    // without waiting for the speaker.
    setVolume(volume, level.toDouble())
    // Only the third argument carries the level; the others stay null.
    go(scope, state, draggingVolume, volume, problem, "volume",
       command(null, null, level))
}

/** Removes the Up-Next entry at [index] from the speaker's queue. */
private fun UpNextRemoveAction(index: Int, scope: CoroutineScope,
                     state: MutableState<SpeakerState?>,
                     draggingVolume: MutableState<Boolean>,
                     volume: MutableState<Double>,
                     problem: MutableState<String?>) {
    // The index goes in the fourth argument, with the first three left null.
    go(scope, state, draggingVolume, volume, problem,
       "queue/remove", command(null, null, null, index))
}

/** Plays a saved item on the speaker. */
private fun savedPlayAction(t: SpeakerState.Item, scope: CoroutineScope,
                    state: MutableState<SpeakerState?>,
                    draggingVolume: MutableState<Boolean>,
                    volume: MutableState<Double>,
                    problem: MutableState<String?>) {
    go(scope, state, draggingVolume, volume, problem,
       "play-item", command(null, t.id))
}

/** Adds a saved item to the speaker's queue. */
private fun savedQueueAddAction(t: SpeakerState.Item, scope: CoroutineScope,
                    state: MutableState<SpeakerState?>,
                    draggingVolume: MutableState<Boolean>,
                    volume: MutableState<Double>,
                    problem: MutableState<String?>) {
    // This sends the same command as play-item; only the path differs.
    go(scope, state, draggingVolume, volume, problem,
       "queue/add", command(null, t.id))
}

/** Plays an item from the board on the speaker. */
private fun boardPlayAction(t: SpeakerState.Item, scope: CoroutineScope,
                    state: MutableState<SpeakerState?>,
                    draggingVolume: MutableState<Boolean>,
                    volume: MutableState<Double>,
                    problem: MutableState<String?>) {
    // Board items play through the same path and command as saved items, so the speaker treats
    // both the same.
    go(scope, state, draggingVolume, volume, problem,
       "play-item", command(null, t.id))
}
