package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Helpers for the call pane, call reader, call scrubber, live call view and ask-to-call page:
// state getters and setters, playback and tap handlers.

private fun setReaderNoRecording(noRecording: MutableState<Boolean>, z: Boolean) {
    noRecording.value = z
}

private fun getReaderPosition(position: MutableState<Double>): Double {
    return position.value
}

private fun setReaderPosition(position: MutableState<Double>, d: Double) {
    position.value = d
}

private fun getReaderScrubbing(scrubbing: MutableState<Boolean>): Boolean {
    return scrubbing.value
}

private fun setReaderScrubbing(scrubbing: MutableState<Boolean>, z: Boolean) {
    scrubbing.value = z
}

private fun getScrubWidth(width: MutableState<Float>): Float {
    return width.value
}

private fun setScrubWidth(width: MutableState<Float>, f: Float) {
    width.value = f
}

private fun getScrubHeld(held: MutableState<Boolean>): Boolean {
    return held.value
}

private fun setScrubHeld(held: MutableState<Boolean>, z: Boolean) {
    held.value = z
}

private fun getScrubKnob(knob: State<Float>): Float {
    return knob.value
}

private fun getLiveWho(who: MutableState<String>): String {
    return who.value
}

private fun setLiveWho(who: MutableState<String>, s: String) {
    who.value = s
}

private fun getLiveNumber(number: MutableState<String>): String {
    return number.value
}

private fun setLiveNumber(number: MutableState<String>, s: String) {
    number.value = s
}

private fun getLiveDirection(direction: MutableState<String>): String {
    return direction.value
}

private fun setLiveDirection(direction: MutableState<String>, s: String) {
    direction.value = s
}

private fun getLiveStartedAt(startedAt: MutableState<Double?>): Double? {
    return startedAt.value
}

private fun setLiveStartedAt(startedAt: MutableState<Double?>, d: Double?) {
    startedAt.value = d
}

private fun getLiveEnded(ended: MutableState<Boolean>): Boolean {
    return ended.value
}

private fun setLiveEnded(ended: MutableState<Boolean>, z: Boolean) {
    ended.value = z
}

private fun getLiveProblem(problem: MutableState<String>): String {
    return problem.value
}

private fun setLiveProblem(problem: MutableState<String>, s: String) {
    problem.value = s
}

private fun getLiveSaying(saying: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> {
    return saying.value
}

private fun setLiveSaying(saying: MutableState<List<Pair<String, String>>>,
        list: List<Pair<String, String>>) {
    saying.value = list
}

private fun getLiveSure(sure: MutableState<Boolean>): Boolean {
    return sure.value
}

private fun setLiveSure(sure: MutableState<Boolean>, z: Boolean) {
    sure.value = z
}

private fun getLiveHanging(hanging: MutableState<Boolean>): Boolean {
    return hanging.value
}

private fun setLiveHanging(hanging: MutableState<Boolean>, z: Boolean) {
    hanging.value = z
}

private fun getLiveSeen(seen: MutableState<Boolean>): Boolean {
    return seen.value
}

private fun setLiveSeen(seen: MutableState<Boolean>, z: Boolean) {
    seen.value = z
}

private fun getAskNumber(number: MutableState<String>): String {
    return number.value
}

private fun setAskNumber(number: MutableState<String>, s: String) {
    number.value = s
}

private fun getAskWho(who: MutableState<String>): String {
    return who.value
}

private fun setAskWho(who: MutableState<String>, s: String) {
    who.value = s
}

private fun getAskWhy(why: MutableState<String>): String {
    return why.value
}

private fun setAskWhy(why: MutableState<String>, s: String) {
    why.value = s
}

private fun getAskSending(sending: MutableState<Boolean>): Boolean {
    return sending.value
}

private fun setAskSending(sending: MutableState<Boolean>, z: Boolean) {
    sending.value = z
}

private fun getAskProblem(problem: MutableState<String>): String {
    return problem.value
}

private fun setAskProblem(problem: MutableState<String>, s: String) {
    problem.value = s
}

private fun getAskPeople(people: MutableState<List<JsonObject>>): List<JsonObject> {
    return people.value
}

private fun setAskPeople(people: MutableState<List<JsonObject>>, list: List<JsonObject>) {
    people.value = list
}

private fun getAskPicked(picked: MutableState<JsonObject?>): JsonObject? {
    return picked.value
}

private fun setAskPicked(picked: MutableState<JsonObject?>, `object`: JsonObject?) {
    picked.value = `object`
}

// Loads the recording on first use, then seeks to [from] or toggles play/pause.
private suspend fun callReaderPlay(
        player: RecordingPlayer,
        business: Business,
        id: String,
        fetching: MutableState<Boolean>,
        noRecording: MutableState<Boolean>,
        from: Double? = null) {
    // The recording is fetched only while the player has nothing loaded, so later taps reuse the
    // loaded audio without fetching again.
    if (!player.loaded) {
        setReaderFetching(fetching, true)
        val data: ByteArray? = Phone.audio(business, id)
        // The fetching flag is cleared before the result is checked, so a failed fetch does not
        // leave taps blocked by it.
        setReaderFetching(fetching, false);
        // A missing or unloadable recording sets noRecording, and readerPlayTap then ignores every
        // later tap, so there is no retry.
        if (data == null || !player.load(data)) {
            setReaderNoRecording(noRecording, true)
            return
        }
    }
    // A seek always ends in play, even if audio was already playing. Only a call without a
    // position toggles between play and pause.
    if (from != null) {
        player.seek(from)
    } else if (player.playing) {
        player.pause()
        return
    }
    player.play()
}

private fun readerPlayTap(scope: CoroutineScope, fetching: MutableState<Boolean>, noRecording: MutableState<Boolean>, player: RecordingPlayer, business: Business, id: String) {
    // Taps are dropped while a fetch is in progress, so a second tap cannot start a second
    // download.
    if (!(getReaderFetching(fetching))) {
        if (!(getReaderNoRecording(noRecording))) {
            scope.launch {
                callReaderPlay(player, business, id, fetching, noRecording)
            }
        }
    }
}

private fun readerSeekEdit(scope: CoroutineScope, scrubbing: MutableState<Boolean>, position: MutableState<Double>, player: RecordingPlayer, business: Business, id: String, fetching: MutableState<Boolean>, noRecording: MutableState<Boolean>, editing: Boolean) {
    // The scrubbing flag follows the drag. Nothing plays while the knob is held.
    setReaderScrubbing(scrubbing, editing);
    if (!editing) {
        scope.launch {
            // On release, playback resumes from the position the scrubber left in state, loading
            // the recording first if needed.
            callReaderPlay(player, business, id, fetching, noRecording, getReaderPosition(position))
        }
    }
}

// The first tap arms the hang-up, the second one ends the call.
private fun liveEndTap(scope: CoroutineScope, hanging: MutableState<Boolean>, sure: MutableState<Boolean>, business: Business, id: String, ended: MutableState<Boolean>) {
    // Once hanging is set, every tap is ignored, so the end request is never sent twice.
    if ((getLiveHanging(hanging))) {
        return
    }
    // Only a tap made while sure is already true ends the call. Any other tap just sets sure and
    // launches callLiveSureSettle.
    if (getLiveSure(sure)) {
        scope.launch {
            callLiveEndCall(business, id, hanging, ended, sure)
        }
    } else {
        setLiveSure(sure, (true));
        scope.launch {
            callLiveSureSettle(sure)
        }
    }
}

/**
 * The label falls back from name to company to the spoken phone. With none of these, it is
 * spoken("").
 */
private fun askShown(p: JsonObject): String {
    val fullName = str(p, "name")
    if (fullName != null) {
        return fullName;
    } else {
        val company = str(p, "company")
        if (company != null) {
            return company;
        } else {
            return spoken(str(p, "phone") ?: "");
        }
    }
}

private fun askPickTap(p: JsonObject, picked: MutableState<JsonObject?>, who: MutableState<String>, number: MutableState<String>) {
    setAskPicked(picked, p);
    setAskWho(who, askShown(p));
    // The number is always taken from the phone field, even when the label shows a name or
    // company.
    setAskNumber(number, spoken(str(p, "phone") ?: ""));
}

private fun paneSelectLive(c: LiveSummary, liveId: MutableState<String?>) {
    // Selecting a live call leaves openId unchanged.
    setLiveId(liveId, c.id);
}

private fun paneSelectCall(c: Call, liveId: MutableState<String?>, openId: MutableState<String?>) {
    // The live selection is cleared first, so opening a past call never leaves a live call
    // selected beside it.
    setLiveId(liveId, null);
    setOpenId(openId, c.id);
}
