package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Sends a library action with a command carrying the entry's id. */
internal suspend fun speakerLibraryAction(
    action: String,
    entry: SpeakerState.Entry,
    state: MutableState<SpeakerState?>,
    draggingVolume: MutableState<Boolean>,
    volume: MutableState<Double>,
    problem: MutableState<String?>,
) = speakerConsoleSend(state, draggingVolume, volume, problem, action, command(id = entry.id))
