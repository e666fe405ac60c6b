package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.bool
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// This part of the calls file holds the LiveCallView composable, which shows a call
// in progress: a header with the hang-up or back button, a live clock, and the transcript lines.
@Composable
fun LiveCallView(
  b: Business,
  id: String,
  assistant: String,
  closed: () -> Unit,
) {
  val who = remember { mutableStateOf<String?>(null) }
  val number = remember { mutableStateOf<String?>(null) }
  val direction = remember { mutableStateOf("in") }
  val startedAt = remember { mutableStateOf<Double?>(null) }
  val ended = remember { mutableStateOf(false) }
  val problem = remember { mutableStateOf<String?>(null) }
  val lines = remember { mutableStateListOf<Triple<Int, String, String>>() } // seq, who, said
  val saying = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
  val hangPress = remember { mutableStateOf(false) }
  val hangBusy = remember { mutableStateOf(false) }
  val wasLive = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  val scroll = rememberScrollState()

  // The live feed. It asks every 600ms for whatever happened after
  // the last line it already has. A call that stops answering is over.
  LaunchedEffect(id) {
    while (isActive) {
      // Asks only for lines after the seq of the last line added, starting from 0 when none are
      // held yet.
      val sofar = Phone.live(b, id, lines.lastOrNull()?.first ?: 0)
      if (sofar != null) {
        wasLive.value = true
        who.value = sofar.str("who")
        number.value = sofar.str("number")
        direction.value = sofar.str("direction") ?: "in"
        startedAt.value = sofar.dbl("startedAt")
        problem.value = sofar.str("problem")
        // Seqs already held are skipped, so a line sent again in a later answer is not shown
        // twice.
        val known = lines.map { it.first }.toSet()
        for (line in sofar.list("lines")) {
          // A line with no seq counts as 0, so only the first such line is kept.
          val seq = line.int_("seq") ?: 0
          if (seq !in known) lines.add(Triple(seq, line.str("who") ?: "", line.str("said") ?: ""))
        }
        saying.value = sofar.list("saying").map { (it.str("who") ?: "") to (it.str("said") ?: "") }
        // Ending stops the feed for good. It also hides the live dot, the clock and the hang-up
        // button.
        if (sofar.bool("ended") == true) { ended.value = true; break }
      } else if (wasLive.value) {
        ended.value = true
        break
      }
      delay(600)
    }
  }

  // Keep the newest line in view, the way a chat keeps to the bottom.
  LaunchedEffect(lines.size, saying.value) { scroll.animateScrollTo(scroll.maxValue) }

  val caller = who.value ?: "Caller"
  Column(Modifier.fillMaxSize()) {
    // Who, when, and the control to end the call.
    Column(
      Modifier.padding(start = sdp(28f), top = sdp(24f), end = sdp(28f), bottom = sdp(14f)),
      verticalArrangement = Arrangement.spacedBy(sdp(6f)),
    ) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
        if (!ended.value) CallLiveDot()
        T(
          if (ended.value) "Call ended" else "Live",
          Look.inter(12.5f, W.Bold),
          if (ended.value) Look.ink3 else Look.liveInk,
        )
        startedAt.value?.let { from ->
          if (!ended.value) LiveClock(from)
        }
      }
      // Without a name the spoken number becomes the title.
      val name = who.value ?: number.value?.spoken()
      T(name ?: "Live call", Look.inter(22f, W.Bold, -0.4f), Look.ink)
      // The subtitle waits until the start time is known.
      if (startedAt.value != null) {
        val how = buildList {
          add(if (direction.value == "out") "$assistant called them" else "They called")
          // The number appears in the subtitle only when a name took the title, so it is not shown
          // twice.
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
                // hangBusy is never cleared, so later clicks do nothing once the request is sent.
                if (!hangBusy.value) {
                  // Hanging up takes two clicks. The first only arms the button and turns it red,
                  // and the second sends the request.
                  if (hangPress.value) {
                    hangBusy.value = true
                    // The call is marked ended once hangUp returns, whatever it returned.
                    scope.launch { Phone.hangUp(b, id); ended.value = true }
                  } else {
                    hangPress.value = true
                  }
                }
              }
            },
          )
        } else {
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
      val pin = problem.value
      // A problem replaces the empty-state text, but any lines held still show below it.
      if (pin != null) {
        T("The words could not start: $pin", Look.inter(13f), Look.warn)
      } else if (lines.isEmpty()) {
        T(
          if (ended.value) "Nothing was heard while you watched." else "Listening…",
          Look.inter(13f),
          Look.ink3,
        )
      }
      for ((_, w, text) in lines) {
        // Only "agent" is the assistant. Any other speaker is shown as the caller.
        val mine = w == "agent"
        SaidLine(if (mine) assistant else caller, mine, text, Look.ink)
      }
      // Words still being spoken are dropped once the call has ended.
      if (!ended.value) {
        for ((w, text) in saying.value) {
          val mine = w == "agent"
          // Still being spoken: shown in a lighter ink.
          SaidLine(if (mine) assistant else caller, mine, "$text …", Look.ink2)
        }
      }
      if (ended.value) {
        T(
          "The recording and summary arrive in Calls in a minute.",
          Look.inter(12.5f), Look.ink3, modifier = Modifier.padding(top = sdp(6f)),
        )
      }
    }
  }
}
