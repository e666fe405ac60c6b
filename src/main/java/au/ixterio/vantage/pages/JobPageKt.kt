/*
 * Renders a business's job page from state the caller owns. JobPageContent draws a header, then
 * branches on `got`: null shows a waiting line, Failed shows an explanation with a retry, and Ok
 * shows either an empty state or the job body filtered by `source`. Sources draws either one
 * source's logo and name, or a set of chips that report the chosen source kind (null for all)
 * through `pick`. Refresh and Try again only increment `round`, so any reload depends on whoever
 * observes that state.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.S
import kotlin.math.max
import kotlin.math.min

// ───── Per-source chips (or a single source's logo + name) ─────
@Composable
internal fun Sources(
    j: BoxJobs.Job,
    source: String?,
    pick: (String?) -> Unit,
    modifier: Modifier,
) {
    // Exactly one source leaves nothing to choose, so no chips are drawn and `source` and `pick`
    // go unused. An empty list falls to the chip branch and shows a lone "All 0 sources" chip.
    if (j.sources.size == 1) {
        // Only one source: show its logo and name instead of chips.
        val only = j.sources[0]
        Row(
            modifier
                .height(sdp(34f))
                .background(Look.rule, RoundedCornerShape(10.dp))
                .padding(start = sdp(6f), end = sdp(12f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        ) {
            ConnectorLogo(only.kind, sdp(22f))
            T(only.name, Look.inter(13.5f, W.Semibold), Look.ink)
            // Any health value other than exactly "ok", including an empty string, adds the
            // warning dot.
            if (only.health != "ok") {
                Box(Modifier.size(sdp(6f)).background(Look.warn, CircleShape))
            }
        }
    } else {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
            verticalArrangement = Arrangement.spacedBy(sdp(6f)),
        ) {
            // The All chip passes a null kind, is always shown as healthy, and is selected only
            // while no filter is set.
            Chip(null, "All ${j.sources.size} sources", true, source == null) { pick(null) }
            for (s in j.sources) {
                // Selection compares kinds, so two sources of the same kind both appear selected
                // and pick the same value.
                Chip(s.kind, s.name, s.health == "ok", source == s.kind) { pick(s.kind) }
            }
        }
    }
}

@Composable
internal fun JobPageContent(
  b: Business,
  title: String,
  job: String,
  source: MutableState<String?>,
  got: MutableState<BoxJobs.Got?>,
  round: MutableState<Int>,
  scope: BoxWithConstraintsScope,
) {
  // Body width: the available width less side room, kept between 320 and 1480 scaled units.
  val width =
    max(
      320f * S,
      min(scope.maxWidth.value - 56f, 1480f * S),
    )

  Box(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
    contentAlignment = Alignment.TopCenter,
  ) {
    // The Box's TopCenter alignment centres this column once it reaches its 1480*S cap. The top
    // padding adds sdp(30f) to the base 32dp.
    Column(
      Modifier
        .widthIn(max = (1480f * S).dp)
        .fillMaxWidth()
        .padding(
          start = 28.dp,
          top = 32.dp + sdp(30f),
          end = 28.dp,
          bottom = 32.dp,
        )
    ) {
      PageHeader(b.name, title) {
        // Refresh is only offered once a successful result exists.
        if (got.value is BoxJobs.Got.Ok) {
          MiniPill("Refresh", "arrow.clockwise") { round.value++ }
        }
      }
      // A null result means no answer has arrived yet.
      when (val g = got.value) {
        null ->
          T(
            "Asking your box\u2026",
            Look.inter(14f),
            Look.ink3,
            Modifier.padding(top = sdp(14f)),
          )
        is BoxJobs.Got.Failed -> {
          // The `missing` flag separates a page the box lacks from a box that gave no answer. Both
          // cases show the message and retry card below.
          PageSentence(
            if (g.missing) "This page is not set up on your box yet." else "Your box did not answer.",
            modifier = Modifier.padding(top = sdp(10f)),
          )
          BCard(20f, Modifier.widthIn(max = sdp(720f)).padding(top = sdp(18f))) {
            T(g.message, Look.inter(14f), Look.ink2)
            Row(Modifier.padding(top = sdp(12f))) {
              PillButton("Try again", "arrow.clockwise") { round.value++ }
            }
          }
        }
        is BoxJobs.Got.Ok -> {
          // The empty state needs both no sources and no selected filter, so a set filter keeps
          // the body showing.
          if (g.job.sources.isEmpty() && source.value == null) {
            Empty(job) {
              // The value Empty supplies is forwarded to connect together with the business and
              // the round state.
              connect(b, round, it)
            }
          } else {
          // For example, with S = 1 and a 900-unit maxWidth, the width is min(844, 1480) = 844,
          // which stays above 320. A 300-unit maxWidth gives 244, which is raised to 320.
          JobBody(g.job, width, source.value) { source.value = it }
          }
        }
      }
    }
  }
}
