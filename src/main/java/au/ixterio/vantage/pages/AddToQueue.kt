package au.ixterio.vantage.pages

/** Sends the "queue/add" action for an entry. */
internal suspend fun addToQueue(act: suspend (String, SpeakerState.Entry) -> Unit, e: SpeakerState.Entry) {
    // Same shape as playItem; only the action name passed to act differs.
    act("queue/add", e)
}
