package au.ixterio.vantage.pages

/** Sends the "play-item" action for an entry. */
internal suspend fun playItem(act: suspend (String, SpeakerState.Entry) -> Unit, e: SpeakerState.Entry) {
    // The caller's act decides how the "play-item" action and entry are sent.
    act("play-item", e)
}
