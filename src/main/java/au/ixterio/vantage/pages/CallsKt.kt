/*
 * Builds parts of the Calls page: a row for a past call, a live view of a call in progress, and
 * small handlers for the recording reader, scrubber, live view and ask-to-call form. LiveCallView
 * keeps all its state in remembered Compose values. One polling loop fills that state from
 * Phone.live every 600ms, and a second effect keeps the transcript scrolled to the bottom. Hanging
 * up takes two taps. Playback goes through callReaderPlay, which downloads the audio from
 * Phone.audio only on first use. Tap handlers launch their suspend work on a CoroutineScope passed
 * in by the caller instead of waiting inline.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.PageButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width

/**
 * A row is shaded with Look.paper when on is true, and a tap anywhere on it calls open.
 */
@Composable
internal fun CallRow(c: Call, on: Boolean, open: () -> Unit) = Row(
    Modifier.fillMaxWidth()
        .background(if (on) Look.paper else Color.Transparent)
        .press { open() }
        .bottomRule()
        .padding(horizontal = sdp(14f), vertical = sdp(11f)),
    horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top,
) {
    // dot marking calls that need attention
    Box(Modifier.padding(top = sdp(6f)).size(sdp(7f))
        .background(if (c.needs) Look.warn else Color.Transparent, CircleShape))
    // The text column has a header line with the name and time, then the wanted line, then an
    // optional preview.
    Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(6f))) {
            // Only outgoing calls get the arrow; incoming calls show the name with no icon.
            if (c.outgoing) SF("arrow.up.right", 10.5f * s, Look.ink3)
            // weight(1f) lets the name take the spare width, so a long name is cut with an
            // ellipsis and the time stays at the right edge. The name is Semibold when the call
            // needs attention.
            T(c.who, style = Look.inter(14f, if (c.needs) W.Semibold else W.Medium), color = Look.ink,
                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            T(Phone.`when`(c.at), style = Look.inter(12f, tabular = true), color = Look.ink3, maxLines = 1)
        }
        // The wanted line uses the darker ink2 only for calls that need attention.
        T(c.wanted, style = Look.inter(12.5f, W.Medium),
            color = if (c.needs) Look.ink2 else Look.ink3)
        (c.messages.firstOrNull()?.message ?: c.summary)?.let {
            // it is the first message's text. It falls back to summary when there are no messages
            // or the first message has none. When both are missing, no preview line is drawn.
            T(it, style = Look.inter(12.5f), color = Look.ink3,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

// This part of the calls file holds the LiveCallView composable, which shows a call
// in progress: a header with the hang-up or back button, a live clock, and the transcript lines.
@Composable
fun LiveCallView(
  b: Business,
  id: String,
  assistant: String,
  closed: () -> Unit,
) {
  // These values are remembered without a key, so they keep their contents if id changes. Only the
  // polling effect below restarts on a new id.
  val who = remember { mutableStateOf<String?>(null) }
  val number = remember { mutableStateOf<String?>(null) }
  val direction = remember { mutableStateOf("in") }
  val startedAt = remember { mutableStateOf<Double?>(null) }
  val ended = remember { mutableStateOf(false) }
  val problem = remember { mutableStateOf<String?>(null) }
  // Lines are kept in the order they arrive. Their seq numbers drive both the next request and the
  // duplicate check.
  val lines = remember { mutableStateListOf<Triple<Int, String, String>>() } // seq, who, said
  // The words still being spoken are replaced as a whole on every poll, not appended.
  val saying = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
  // hangPress means the first tap has armed the hang-up. hangBusy is true while the hang-up
  // request is running.
  val hangPress = remember { mutableStateOf(false) }
  val hangBusy = remember { mutableStateOf(false) }
  // This turns true after the first non-null answer. A null before that means the call has not
  // shown up yet, and a null after it means the call is gone.
  val wasLive = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val scroll = rememberScrollState()

  // The live feed. It asks every 600ms for whatever happened after
  // the last line it already has. A call that stops answering is over.
  LaunchedEffect(id) {
    // isActive turns false when the effect leaves composition or id changes, which ends the loop.
    while (isActive) {
      // This asks for lines after the seq of the last stored line, or 0 when there are none. For
      // example, with seqs 1 to 5 stored it asks for lines after 5. It depends on lines being
      // appended in rising seq order.
      val sofar = Phone.live(b, id, lines.lastOrNull()?.first ?: 0)
      if (sofar != null) {
        wasLive.value = true
        who.value = sofar.str("who")
        number.value = sofar.str("number")
        direction.value = sofar.str("direction") ?: "in"
        startedAt.value = sofar.dbl("startedAt")
        problem.value = sofar.str("problem")
        // The known set is rebuilt on each poll so an overlapping answer adds nothing twice. With
        // 1 to 5 stored and 4, 5, 6 returned, only 6 is added. A line with no seq counts as 0.
        val known = lines.map { it.first }.toSet()
        for (line in sofar.list("lines")) {
          val seq = line.int_("seq") ?: 0
          // A missing who or said becomes an empty string rather than skipping the line.
          if (seq !in known) lines.add(Triple(seq, line.str("who") ?: "", line.str("said") ?: ""))
        }
        saying.value = sofar.list("saying").map { (it.str("who") ?: "") to (it.str("said") ?: "") }
        // An explicit ended flag stops the loop right away and skips the final delay.
        if (sofar.bool("ended") == true) { ended.value = true; break }
      } else if (wasLive.value) {
        ended.value = true
        break
      }
      // The delay is also a suspension point, so cancellation is noticed here.
      delay(600)
    }
  }

  // Keep the newest line in view, the way a chat keeps to the bottom.
  LaunchedEffect(lines.size, saying.value) { scroll.animateScrollTo(scroll.maxValue) }

  // Transcript lines from anyone but the agent are labelled with this name, or "Caller" when no
  // name is known.
  val caller = who.value ?: "Caller"
  Column(Modifier.fillMaxSize()) {
    // Who, when, and the control to end the call.
    Column(
      Modifier.padding(start = sdp(28f), top = sdp(24f), end = sdp(28f), bottom = sdp(14f)),
      verticalArrangement = Arrangement.spacedBy(sdp(6f)),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
        // The pulsing dot and the running clock only appear while the call is live.
        if (!ended.value) CallLiveDot()
        T(
          if (ended.value) "Call ended" else "Live",
          Look.inter(12.5f, W.Bold),
          if (ended.value) Look.ink3 else Look.liveInk,
        )
        // The clock needs a start time, so it stays hidden until the feed supplies startedAt.
        startedAt.value?.let { from ->
          if (!ended.value) LiveClock(from)
        }
      }
      // The title is the name if there is one, else the spoken number, else "Live call".
      val name = who.value ?: number.value?.spoken()
      T(name ?: "Live call", Look.inter(22f, W.Bold, -0.4f), Look.ink)
      // The how-line waits for startedAt, so it does not appear before the first answer that
      // carries a start time.
      if (startedAt.value != null) {
        // The number is added only when a name is in the title, because otherwise the number is
        // already the title. With a name and number on an incoming call this reads "They called ·
        // " followed by the spoken number.
        val how = buildList {
          add(if (direction.value == "out") "$assistant called them" else "They called")
          if (who.value != null) number.value?.let { add(it.spoken()) }
        }
        T(how.joinToString(" · "), Look.inter(13f), Look.ink3)
      }
      // End the call, or leave once it is over.
      Row(Modifier.padding(top = sdp(6f))) {
        if (!ended.value) {
          PageButton(
            label = when {
              hangBusy.value -> "Ending…"
              hangPress.value -> "Click again to end the call"
              else -> "Hang up"
            },
            systemImage = "phone.down",
            danger = hangPress.value,
            onClick = remember(scope, b, id) {
              {
                // Taps are ignored while the request runs. The second tap sets hangBusy before
                // launching, so a third tap is ignored too.
                if (!hangBusy.value) {
                  if (hangPress.value) {
                    hangBusy.value = true
                    scope.launch { liveCallHangup(b, id, hangBusy, ended, hangPress) }
                  } else {
                    hangPress.value = true
                  }
                }
              }
            },
          )
        } else {
          // Once the call has ended, the hang-up control becomes a way back that calls closed.
          PageButton(label = "Back to calls", systemImage = "chevron.left", onClick = closed)
        }
      }
    }
    BHairline()
    // The conversation. Finished lines stay; the words being spoken right now sit below them.
    Column(
      Modifier.weight(1f).verticalScroll(scroll).widthIn(max = sdp(720f)).padding(sdp(28f)),
      verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
      // A problem message replaces the placeholder text, but any lines received still show below
      // it.
      val pin = problem.value
      if (pin != null) {
        T("The words could not start: $pin", Look.inter(13f), Look.warn)
      } else if (lines.isEmpty()) {
        T(
          if (ended.value) "Nothing was heard while you watched." else "Listening…",
          Look.inter(13f),
          Look.ink3,
        )
      }
      // seq is dropped here, and lines show in the order they were stored.
      for ((_, w, text) in lines) {
        // Only the speaker "agent" is shown as the assistant. Any other value, including an empty
        // one, is shown as the caller.
        val mine = w == "agent"
        SaidLine(if (mine) assistant else caller, mine, text, Look.ink)
      }
      // Partial words are hidden once the call ends, leaving only finished lines.
      if (!ended.value) {
        for ((w, text) in saying.value) {
          val mine = w == "agent"
          // Still being spoken: shown in a lighter ink.
          SaidLine(if (mine) assistant else caller, mine, "$text …", Look.ink2)
        }
      }
      // After the end, this note follows the last line.
      if (ended.value) {
        T(
          "The recording and summary arrive in Calls in a minute.",
          Look.inter(12.5f), Look.ink3, modifier = Modifier.padding(top = sdp(6f)),
        )
      }
    }
  }
}

// Helpers for the call pane, call reader, call scrubber, live call view and ask-to-call page:
// state getters and setters, playback and tap handlers.

private fun setReaderNoRecording(noRecording: MutableState<Boolean>, z: Boolean) {
    // These getters and setters only read or write .value. They add no checks or side effects.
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
internal suspend fun callReaderPlay(
        player: RecordingPlayer,
        business: Business,
        id: String,
        fetching: MutableState<Boolean>,
        noRecording: MutableState<Boolean>,
        from: Double? = null) {
    // Audio is downloaded only while the player has nothing loaded. fetching is true during the
    // download so readerPlayTap ignores taps.
    if (!player.loaded) {
        setReaderFetching(fetching, true)
        val data: ByteArray? = Phone.audio(business, id)
        setReaderFetching(fetching, false);
        // Missing data or a failed load sets noRecording, and readerPlayTap then ignores all later
        // taps.
        if (data == null || !player.load(data)) {
            setReaderNoRecording(noRecording, true)
            return
        }
    }
    // With from, the player seeks and then plays, even if it was already playing. Without from, a
    // playing player is paused, and a paused one plays.
    if (from != null) {
        player.seek(from)
    } else if (player.playing) {
        player.pause()
        return
    }
    player.play()
}

internal fun readerPlayTap(scope: CoroutineScope, fetching: MutableState<Boolean>, noRecording: MutableState<Boolean>, player: RecordingPlayer, business: Business, id: String) {
    // A tap does nothing during a download or once the recording is known to be missing.
    if (!(getReaderFetching(fetching))) {
        if (!(getReaderNoRecording(noRecording))) {
            scope.launch {
                callReaderPlay(player, business, id, fetching, noRecording)
            }
        }
    }
}

/**
 * editing is true while the scrubber is held and only sets scrubbing. On release, playback starts
 * from the stored position, loading the audio first if needed.
 */
internal fun readerSeekEdit(scope: CoroutineScope, scrubbing: MutableState<Boolean>, position: MutableState<Double>, player: RecordingPlayer, business: Business, id: String, fetching: MutableState<Boolean>, noRecording: MutableState<Boolean>, editing: Boolean) {
    setReaderScrubbing(scrubbing, editing);
    if (!editing) {
        scope.launch {
            callReaderPlay(player, business, id, fetching, noRecording, getReaderPosition(position))
        }
    }
}

// The first tap arms the hang-up, the second one ends the call.
private fun liveEndTap(scope: CoroutineScope, hanging: MutableState<Boolean>, sure: MutableState<Boolean>, business: Business, id: String, ended: MutableState<Boolean>) {
    // Taps are ignored while a hang-up is already running.
    if ((getLiveHanging(hanging))) {
        return
    }
    // An armed state hangs up. Otherwise the first tap arms it and starts liveCallResetSure on the
    // same scope.
    if (getLiveSure(sure)) {
        scope.launch {
            liveCallHangup(business, id, hanging, ended, sure)
        }
    } else {
        setLiveSure(sure, (true));
        scope.launch {
            liveCallResetSure(sure)
        }
    }
}

/**
 * The label is the name, else the company, else the spoken phone number. For example, a contact
 * with only a phone shows spoken(phone). With no phone at all, spoken gets an empty string.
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

/**
 * This fills who with the display label, which may be a company. It fills number with the spoken
 * form, while the row tap in AskToCallFields stores the raw phone and the name.
 */
private fun askPickTap(p: JsonObject, picked: MutableState<JsonObject?>, who: MutableState<String>, number: MutableState<String>) {
    setAskPicked(picked, p);
    setAskWho(who, askShown(p));
    setAskNumber(number, spoken(str(p, "phone") ?: ""));
}

/**
 * Choosing a live call leaves openId as it was. Choosing a past call clears liveId first.
 */
private fun paneSelectLive(c: LiveSummary, liveId: MutableState<String?>) {
    setLiveId(liveId, c.id);
}

private fun paneSelectCall(c: Call, liveId: MutableState<String?>, openId: MutableState<String?>) {
    setLiveId(liveId, null);
    setOpenId(openId, c.id);
}

// ─── Ask to call a client ───────────────────────────────────────────────────────

/** Name and number fields, then the people matching them; tapping one fills in the form. */
@Composable
private fun ColumnScope.AskToCallFields(
    matches: List<JsonObject>,
    who: MutableState<String>,
    number: MutableState<String>,
    picked: MutableState<JsonObject?>
) {
    // Each field writes straight into its state, so the caller's matches can react on the next
    // recomposition.
    Field("Name", "Start typing a client's name", who.value) { who.value = it }
    Field("Number", "Mobile or landline", number.value) { number.value = it }
    if (matches.isNotEmpty()) {
        Column(Modifier.padding(bottom = sdp(8f))) {
            // The heading reads "Recent and clients" only when both fields are empty, and
            // "Matches" otherwise.
            T(if (who.value.isEmpty() && number.value.isEmpty()) "Recent and clients" else "Matches", Look.inter(11.5f, W.Semibold), Look.ink3, Modifier.padding(top = sdp(10f), bottom = sdp(4f)))
            matches.forEach { p ->
                Row(Modifier.fillMaxWidth().press { picked.value = p; number.value = str(p, "phone") ?: ""; who.value = str(p, "name") ?: "" }.padding(horizontal = sdp(6f), vertical = sdp(7f)), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                    // A person icon marks entries with a clientId, and a phone icon marks the
                    // rest.
                    Box(Modifier.width(sdp(18f)), contentAlignment = Alignment.TopStart) { SF(if (int_(p, "clientId") != null) "person.crop.circle" else "phone", 13f * s, Look.ink3) }
                    T(askShown(p), Look.inter(13.5f, W.Medium), Look.ink)
                    // The company is shown beside the label only when a name leads, since askShown
                    // already shows the company when there is no name.
                    if (str(p, "name") != null) str(p, "company")?.let { T(it, Look.inter(12.5f), Look.ink3) }
                    Spacer(Modifier.weight(1f))
                    T(spoken(str(p, "phone") ?: ""), Look.inter(12.5f, mono = true), Look.ink3)
                }
            }
        }
    }
}

/** Starts sending the request in the background, only when the form is ready. */
private fun askToCallSend(
    ready: Boolean,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    problem: MutableState<String?>,
    b: Business,
    done: () -> Unit,
    number: MutableState<String>,
    who: MutableState<String>,
    why: MutableState<String>,
    picked: MutableState<JsonObject?>
) {
    // When the form is not ready, no state changes and nothing is launched.
    if (!ready) return
    // sending is set and the old problem cleared before the coroutine starts. The launched block
    // sets sending back to false and then calls done.
    sending.value = true
    problem.value = null
    scope.launch {
        sending.value = false
        done()
    }
}

private fun getReaderFetching(fetching: MutableState<Boolean>): Boolean {
    return fetching.value
}

private fun setReaderFetching(fetching: MutableState<Boolean>, z: Boolean) {
    fetching.value = z
}

private fun getReaderNoRecording(noRecording: MutableState<Boolean>): Boolean {
    return noRecording.value
}

private fun setLiveId(liveId: MutableState<String?>, s: String?) {
    liveId.value = s
}

private fun setOpenId(openId: MutableState<String?>, s: String?) {
    openId.value = s
}
