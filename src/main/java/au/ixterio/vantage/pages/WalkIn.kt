package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Seat a walk-in party, at [table] when one was given. On success keep the seated booking,
 *  otherwise keep the error's message. */
internal suspend fun walkIn(
    table: String?,
    sizeState: MutableState<Int>,
    nameState: MutableState<String>,
    seatedState: MutableState<Tables.Booking?>,
    problemState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    val size = sizeState.value
    val name = nameState.value
    // With no table given, null is passed rather than an empty list.
    val tables = if (table != null) listOf(table) else null
    val found = Tables.walkIn(size, name, tables)
    val problem = found.exceptionOrNull()
    if (problem == null) {
        seatedState.value = found.getOrNull()
    } else {
        // On failure the seated booking is left untouched; on success any earlier problem stays as
        // it was.
        problemState.value = problem.message
    }
    savingState.value = false
}
