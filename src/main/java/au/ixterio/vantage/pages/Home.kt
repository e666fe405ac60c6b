/*
 * Draws the Home page for one Business and the Arrange page that edits its layout. BHome builds a
 * HomeData snapshot for the business and hands it to every section composable. It uses HomeLayouts
 * to decide which sections show and in which column. Figures, Needs, Week, Side, Machines and
 * Shipped are picked by HomeSectionView, and Week and Side switch their content on whether the
 * business quotes. The header actions lead to the Arrange page through PageStack, to other panels
 * through Nav, and to search through SearchPanel.open.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.bDateLine
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BQuiet
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import au.ixterio.vantage.ui.B3Toggle
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageTop
import au.ixterio.vantage.shell.hoursText
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.ui.BFigure
import au.ixterio.vantage.data.instalmentWords
import au.ixterio.vantage.ui.BNeedRow
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.BSectionTitle
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import au.ixterio.vantage.theme.Inter
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.data.PulseStats
import au.ixterio.vantage.data.StatDay
import au.ixterio.vantage.ui.BBars
import au.ixterio.vantage.ui.BMonogram
import au.ixterio.vantage.ui.CountUp
import java.time.DayOfWeek
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import au.ixterio.vantage.shell.agoText
import androidx.compose.foundation.layout.FlowRow
import kotlin.comparisons.maxOf
import au.ixterio.vantage.ui.BCount
import au.ixterio.vantage.ui.ClientMark

/**
 * Every date pattern in this file is formatted with this locale, so weekday and month names come
 * out in English whatever the device locale is.
 */
private val AU = Locale.ENGLISH

/**
 * Each word's index is the number it names, so index 0 reads "no" and say(0) gives "no".
 */
private val sayWords = listOf("no", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine")

/** Numbers under ten in words; anything else as digits. */
fun say(n: Int): String {
    // getOrNull covers out-of-range input as well as ten and up: say(3) is "three", while say(12)
    // and say(-1) fall back to "12" and "-1".
    return sayWords.getOrNull(n) ?: n.toString()
}

/**
 * All local dates and times in this file are read in the system default zone, so day boundaries
 * follow the device clock.
 */
private fun zone(): ZoneId = ZoneId.systemDefault()
private fun startOfToday(): Instant = LocalDate.now().atStartOfDay(zone()).toInstant()
/**
 * The epoch-millisecond value is truncated to a whole Long before conversion, so fractions of a
 * millisecond are dropped.
 */
fun dateOf(ms: Double): LocalDate =
    Instant.ofEpochMilli(ms.toLong()).atZone(zone()).toLocalDate()

/** "yesterday" / "today" / "tomorrow", the weekday within six days, else a short date like "Mon 3 Nov". */
fun dayWord(d: LocalDate): String {
    // Both the named cases and the distance are measured from the device's current local date.
    val t = LocalDate.now()
    return when (d) {
        // The branches are tried in order, so the three named days win before the distance test;
        // DAYS.between is negative for past dates and abs makes the test symmetric. If today is
        // Wednesday, Friday is 2 days away and gives "Friday", while a date 10 days away gives a
        // short form like "Sat 15 Mar".
        t.minusDays(1) -> "yesterday"; t -> "today"; t.plusDays(1) -> "tomorrow"
        else -> d.format(DateTimeFormatter.ofPattern(if (abs(ChronoUnit.DAYS.between(t, d)) < 6) "EEEE" else "EEE d MMM", AU))
    }
}
// ---------- the page

@Composable
fun BHome(b: Business) {
    // The owing quotes are loaded only for the own business.
    LaunchedEffect(b.id) {
        if (b.id == "ixterio") Quotes.loadOwing()
    }
    // Every section below reads from this one snapshot, so the figures, needs and columns agree
    // with each other within a single composition.
    val d = HomeData(b)
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        // The content is capped at a maximum width and centred by the outer Box; the width checks
        // below are taken from this capped box.
        BoxWithConstraints(Modifier.widthIn(max = (1480f * s).dp).fillMaxWidth()) {
            // The two breakpoints differ. Between the narrow and stacked widths the page gets the
            // tighter side padding and the search bar on its own line, but it still keeps two
            // columns.
            val narrow = maxWidth < (1040f * s).dp
            val stacked = maxWidth < (1000f * s).dp
            Column(Modifier.fillMaxWidth()
                .padding(start = sdp(if (narrow) 32f else 52f), top = sdp(34f), end = sdp(if (narrow) 32f else 52f), bottom = sdp(40f))) {

                // The date line, trouble, search and the quiet controls.
                Row(Modifier.fillMaxWidth().heightIn(min = sdp(40f)), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The date line is kept to one line without wrapping, so the trouble text and
                    // the controls to its right take whatever width is left.
                    T(bDateLine(), Look.inter(13.5f, W.Medium), Look.ink3, maxLines = 1, softWrap = false)
                    Spacer(Modifier.weight(1f))
                    // Pulse trouble, in the bad colour, cut to one line.
                    Pulse.trouble?.let {
                        // A weight with fill = false lets the trouble text take only the width it
                        // needs, up to the space that is left, and it is ellipsised past that.
                        // This keeps the controls on the right from being pushed off.
                        T(it, Look.inter(12.5f, W.Semibold), Look.bad,
                            modifier = Modifier.weight(1f, fill = false), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The search bar appears only for the one hard-coded business id, and only in
                    // the header when the width is wide enough. Together with the narrow branch
                    // below, at most one search bar is drawn.
                    if (b.id == "ixterio" && !narrow) BSearchBar()
                    // Arrange opens as a pushed page under the "Home" key rather than as a Nav
                    // panel, and it receives the same business.
                    BQuiet("Arrange", "slider.horizontal.3") { PageStack.push("Home") { ArrangePage(b) } }
                    // New quote is offered only when the business quotes, and it goes to the Quote
                    // panel.
                    if (d.quoting) BQuiet("New quote", "plus") { Nav.go(PanelSection.Quote) }
                }

                // On narrow widths the search bar gets its own line below the header.
                if (b.id == "ixterio" && narrow) {
                    // On narrow widths the search bar fills the line instead of taking its fixed
                    // header width.
                    Box(Modifier.padding(top = sdp(12f))) { BSearchBar(fill = true) }
                }

                // The one sentence for the day.
                PageSentence(d.sentence, 36f, 860f, Modifier.padding(top = sdp(30f)))

                // Figures, when the layout shows them.
                val lay = HomeLayouts.of(b.id)
                // The figures row sits above the hairline, outside the columns, and the layout can
                // hide it like any other section.
                if (lay.shows(HomeSection.Figures)) {
                    Box(Modifier.padding(top = sdp(40f), end = sdp(40f)), Alignment.TopStart) { Figures(d) }
                }

                BHairline(Modifier.padding(top = sdp(34f)))

                // The two columns of the sections the layout shows.
                val left = lay.column(HomeColumn.Left, b.id).filter { lay.shows(it) }
                // Each column keeps the layout's order but drops any section the layout has
                // switched off.
                val right = lay.column(HomeColumn.Right, b.id).filter { lay.shows(it) }
                // When stacked, the left sections come first and the right ones follow in a single
                // column, with the same 34-unit gap between every pair.
                if (stacked) {
                    Column(Modifier.padding(top = sdp(30f)).fillMaxWidth()) {
                        (left + right).forEachIndexed { i, sec ->
                            if (i > 0) Spacer(Modifier.height(sdp(34f))); HomeSectionView(sec, d)
                        }
                    }
                } else {
                    Row(Modifier.padding(top = sdp(30f)),
                        horizontalArrangement = Arrangement.spacedBy(sdp(56f)),
                        verticalAlignment = Alignment.Top) {
                        if (left.isNotEmpty()) Column(Modifier.weight(1f)) {
                            left.forEachIndexed { i, sec -> if (i > 0) Spacer(Modifier.height(sdp(34f))); HomeSectionView(sec, d) }
                        }
                        // When the right column sits beside a left one it gets a fixed width, and
                        // the left column takes the rest by weight. If the left column is empty,
                        // the right one takes the full width instead.
                        if (right.isNotEmpty()) Column(
                            if (left.isEmpty()) Modifier.weight(1f) else Modifier.width(sdp(380f))) {
                            right.forEachIndexed { i, sec -> if (i > 0) Spacer(Modifier.height(sdp(34f))); HomeSectionView(sec, d) }
                        }
                    }
                }
                // Every section hidden: point to Arrange.
                if (left.isEmpty() && right.isEmpty())
                    // The message appears only when both columns are empty; the Figures row above
                    // can still show, since it is not part of either column.
                    T("All hidden. Arrange shows them again.", Look.inter(14f), Look.ink3)
            }
        }
    }
}

// Draws the Arrange page: the title, then each home column with its sections,
// their toggles and move controls.
@Composable
private fun ArrangePage(business: Business) {
    // The page builds its own HomeData so that each preview card draws the real sections with
    // today's data.
    val d = HomeData(business)
    val lay = HomeLayouts.of(business.id)
    PageTop("Arrange Home", "Choose what shows on Home, and in what order.") {}
    Column(
        Modifier.widthIn(max = sdp(820f)).padding(top = sdp(28f)),
        verticalArrangement = Arrangement.spacedBy(sdp(16f)),
    ) {
        for (column in HomeColumn.entries) {
            // Unlike on Home, switched-off sections are listed here too, dimmed to 0.45 alpha, so
            // they can be turned back on. Only columns with no sections at all are skipped.
            val sections = lay.column(column, business.id)
            if (sections.isEmpty()) continue
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Eyebrow(column.title)
                sections.forEachIndexed { index, sec ->
                    val on = lay.shows(sec)
                    Row(
                        Modifier.fillMaxWidth()
                            .border(1.dp, Look.rule, RoundedCornerShape(14.dp))
                            .padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The card is 293 by 174 with 12 of padding on each side, which leaves 269
                        // by 150 for the preview inside.
                        Box(
                            Modifier
                                .size(293.dp, 174.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Look.sunk)
                                .padding(12.dp)
                                .alpha(if (on) 1f else 0.45f),
                        ) {
                            // the section laid out at full width, shrunk to the
                            // card at draw time
                            Box(
                                Modifier
                                    .wrapContentSize(Alignment.TopStart, unbounded = true)
                                    .requiredWidth(640.dp)
                                    .graphicsLayer {
                                        // The section is measured at 640 wide, with unbounded
                                        // wrapping so the card's constraints do not squeeze it,
                                        // and then only its drawing is scaled from the top-left
                                        // corner. 640 × 0.42 ≈ 269, which just fills the card's
                                        // inner width, and about 150 / 0.42 ≈ 357 of the section's
                                        // height shows before the card's clip cuts it off.
                                        scaleX = 0.42f
                                        scaleY = 0.42f
                                        transformOrigin = TransformOrigin(0f, 0f)
                                    },
                            ) { Column { HomeSectionView(sec, d) } }
                        }
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                T(sec.title(d.quoting), Look.inter(16f, W.Semibold), Look.ink)
                                if (!on) T("Off", Look.inter(12f, W.Medium), Look.ink3)
                            }
                            T(sec.detail(d.quoting), Look.inter(13f), Look.ink2)
                            Row(
                                Modifier.padding(top = 6.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The toggle flips the section's visibility in HomeLayouts for
                                // this business; the Home page then filters the section in or out
                                // by lay.shows.
                                B3Toggle(on) { HomeLayouts.toggle(business.id, sec) }
                                T("On Home", Look.inter(13f, W.Medium), Look.ink2)
                                Spacer(Modifier.weight(1f))
                                // Top-column sections have no Up or Down controls, so their order
                                // is not changed from here.
                                if (sec.column != HomeColumn.Top) {
                                    Box(Modifier.alpha(if (index == 0) 0.35f else 1f)) {
                                        MiniPill("Up", "arrow.up") {
                                            // The first row's Up and the last row's Down are
                                            // dimmed to 0.35 and their clicks do nothing, so move
                                            // is only ever asked to shift a section by one place
                                            // within its column.
                                            if (index > 0) HomeLayouts.move(business.id, sec, -1)
                                        }
                                    }
                                    Box(Modifier.alpha(if (index == sections.lastIndex) 0.35f else 1f)) {
                                        MiniPill("Down", "chevron.down") {
                                            if (index < sections.lastIndex) HomeLayouts.move(business.id, sec, 1)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The reset is offered only when the layout differs from the default, and it replaces the
        // whole layout with a fresh Layout().
        if (!lay.isUsual) {
            MiniPill("Back to the usual Home", "arrow.clockwise") {
                HomeLayouts.set(business.id, HomeLayouts.Layout())
            }
        }
    }
}

// Draws the row of headline figures on the home page.
@Composable
private fun Figures(d: HomeData) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
    if (d.quoting) {
      // A null owed value means the owing data has not loaded yet. The total then shows as 0 and
      // the detail says it is still checking; once loaded, the detail turns to the late count and
      // is tinted warn if anything is late.
      val o = d.owed
      BFigure(
        "Owed to you",
        money(Math.round(o?.total ?: 0.0)),
        if (o == null) "checking Stripe"
        else if (d.late.isEmpty()) "nothing late"
        else "${d.late.size} late · oldest ${d.lateDays(d.late[0])} days",
        if (d.late.isEmpty()) null else Look.warn,
      )
      // The detail names the due day of the last entry in the list returned by unpaidSoon, for
      // example "3 payments by Friday".
      val inSoon = d.unpaidSoon("in")
      BFigure(
        "Coming in this week",
        money(Math.round(inSoon.sumOf { it.amountAud ?: 0.0 })),
        if (inSoon.isEmpty()) "nothing due this week"
        else "${inSoon.size} payment${if (inSoon.size == 1) "" else "s"} by ${dayWord(
          d.due(inSoon.last())
        )}",
      )
      // The Going out detail lists the names of only the first two outgoing payments, and a
      // missing name gives an empty entry.
      val outSoon = d.unpaidSoon("out")
      BFigure(
        "Going out",
        money(Math.round(outSoon.sumOf { it.amountAud ?: 0.0 })),
        if (outSoon.isEmpty()) "nothing to pay this week"
        else outSoon.take(2).joinToString(", ") { it.name.orEmpty() },
      )
    } else {
      val bills = d.unpaidSoon("out")
      // A bill counts as overdue when its due date is before today. A single overdue bill is
      // enough to tint the figure bad and to add the " · N overdue" suffix.
      val overdue = bills.filter { d.due(it) < LocalDate.now() }
      BFigure(
        "Bills this week",
        money(Math.round(bills.sumOf { it.amountAud ?: 0.0 })),
        if (bills.isEmpty()) "nothing to pay"
        else
          "${bills.size} bill${if (bills.size == 1) "" else "s"}" +
            (if (overdue.isEmpty()) "" else " · ${overdue.size} overdue"),
        if (overdue.isEmpty()) null else Look.bad,
      )
      // Only the soonest unpaid incoming payment due today or later is shown, and its amount alone
      // makes the figure, not a sum. With none, the figure is 0 and the detail reads "nothing
      // due".
      val ins =
        d.occurrences
          .filter { it.direction == "in" && it.status != "paid" && d.due(it) >= LocalDate.now() }
          .sortedBy { d.due(it) }
      BFigure(
        "Coming in",
        money(Math.round(ins.firstOrNull()?.amountAud ?: 0.0)),
        ins.firstOrNull()?.let { "${it.name ?: "next"} lands ${dayWord(d.due(it))}" } ?: "nothing due",
      )
      // up counts services whose state is exactly "up"; any failing service turns the detail and
      // the tint bad.
      val up = d.services.count { it.state == "up" }
      val failing = d.services.any { it.failing }
      BFigure(
        "Servers",
        if (d.services.isEmpty()) "0" else "$up of ${d.services.size}",
        if (d.services.isEmpty()) "none watched" else if (failing) "one is not answering" else "answering",
        if (failing) Look.bad else null,
      )
    }
    // This figure ends the row in both branches. While something is running, its project (or
    // "Work") is named and the figure is tinted live; otherwise the detail shows today's done
    // count, with 0 when that count is missing.
    BFigure(
      "Tracked today",
      hoursText(d.trackedToday),
      d.running?.let { "${it.projectName ?: "Work"}, running now" }
        ?: "${d.p.today?.doneToday ?: 0} done today",
      if (d.running == null) null else Look.liveInk,
    )
  }
}

@Composable
private fun Needs(d: HomeData) {
    BSectionTitle("Needs you", Modifier.padding(bottom = sdp(12f)))
    // Rows are gathered first so the empty message, the hairlines and the single primary button
    // can depend on how many rows there are.
    val rows = ArrayList<Need>()
    if (d.quoting) {
        // While quoting: new leads and late payments, at most two of each.
        d.leads.take(2).forEach {
            rows += Need(
                "lead${it.id}", Look.warn,
                "${it.company ?: it.name ?: ""} is a new lead",
                listOfNotNull(it.name, "no quote yet").joinToString(" · "),
                "Start quote", PanelSection.Quote,
            )
        }
        // Each late entry's detail joins its amount, the instalment words and its age;
        // listOfNotNull drops the instalment part when instalmentWords returns null.
        d.late.take(2).forEach {
            rows += Need(
                "late${it.id}", Look.bad,
                "${it.who} is ${d.lateDays(it)} days late",
                listOfNotNull(money(Math.round(it.amount)), instalmentWords(it.instalment),
                    "raised ${it.raisedDaysAgo} days ago")
                    .joinToString(" · "),
                "See it", PanelSection.Money,
            )
        }
    } else {
        // Bills that are out, unpaid AND land this month, soonest first.
        val monthEnd = LocalDate.now().withDayOfMonth(1).plusMonths(1)
        // monthEnd is the first day of next month. The filter keeps unpaid outgoing bills due
        // before it, so overdue bills from earlier months stay in. After sorting by due date, only
        // the three soonest remain, and overdue ones come first.
        d.occurrences
            .filter { it.direction == "out" && it.status != "paid"
                    && d.due(it) < monthEnd }
            .sortedBy { d.due(it) }
            .take(3)
            .forEach {
                // Colours step by urgency. A bill due before today is bad; one due today or in the
                // next two days (before today plus three) is warn; anything later is ink3. An
                // overdue bill's title reads "was due" followed by the day word.
                val late = d.due(it) < LocalDate.now()
                rows += Need(
                    "bill${it.id}",
                    if (late) Look.bad
                    else if (d.due(it) < LocalDate.now().plusDays(3)) Look.warn
                    else Look.ink3,
                    if (late) "${it.name ?: "A bill"} was due ${dayWord(d.due(it))}"
                    else "${it.name ?: "A bill"}, ${dayWord(d.due(it))}",
                    listOfNotNull(
                        money(Math.round(it.amountAud ?: 0.0)),
                        it.recurrence?.let { r -> "every $r" },
                    ).joinToString(" · "),
                    "Money", PanelSection.Money,
                )
            }
    }

    // The empty message appears only when there are no rows and no pending asks either, because
    // asks are drawn under the same heading.
    if (rows.isEmpty() && d.asks.isEmpty())
        Box(Modifier.heightIn(min = sdp(66f)), Alignment.CenterStart) {
            T("Nothing needs you right now.",
              Look.inter(15f), Look.ink3)
        }
    // Rows after the first get a hairline above them. Only the first row's action is a primary
    // button; the rest use quiet buttons, and every one of them navigates to its row's panel.
    rows.forEachIndexed { i, r ->
        if (i > 0) BHairline()
        BNeedRow(r.dot, r.title, r.detail) {
            // The first row carries the room; the rest are quiet follow-ons.
            if (i == 0) BPrimary(r.action) { Nav.go(r.to) }
            else BQuiet(r.action) { Nav.go(r.to) }
        }
    }

    // Pending asks follow the rows, separated by a hairline when both exist.
    if (d.asks.isNotEmpty()) {
        // The hairline and top padding are added only when rows are above, so the asks block
        // starts flush when it stands alone.
        if (rows.isNotEmpty()) BHairline()
        Column(Modifier.padding(top = if (rows.isEmpty()) 0.dp else sdp(10f))) {
            WaitingOnYou(d)
        }
    }
}

@Composable
private fun WaitingOnYou(d: HomeData) {
  // The count in the header is the full number of asks, even though at most three are listed
  // below.
  Row(Modifier.padding(bottom = sdp(4f)), Arrangement.spacedBy(sdp(7f)), Alignment.CenterVertically) {
    SF("hand.raised.fill", 10.5f * s, Look.warn)
    T("Waiting on you", Look.inter(12.5f, W.Semibold), Look.ink2)
    T(d.asks.size.toString(), Look.inter(12.5f, W.Semibold, numeric = true), Look.ink3)
  }
  // Only the first three asks get a row, and tapping any of them opens the Agents panel rather
  // than the single ask.
  d.asks.take(3).forEach { a ->
    Row(
      Modifier
        .fillMaxWidth()
        .height(sdp(34f))
        .hoverRow { Nav.go(PanelSection.Agents) },
      Arrangement.spacedBy(sdp(10f)),
      Alignment.CenterVertically,
    ) {
      AgentDot(a.agent)
      // The agent name is semibold ink and the optional topic follows in ink3 after a middle dot.
      // Both sit in one text that never wraps, so the question beside it takes the remaining width
      // and is ellipsised.
      BasicText(
        buildAnnotatedString {
          withStyle(SpanStyle(Look.ink, fontWeight = FontWeight.SemiBold, fontFamily = Inter)) { append(a.agent) }
          a.topic?.let { withStyle(SpanStyle(Look.ink3)) { append(" · $it") } }
        },
        style = Look.inter(13.5f), softWrap = false, maxLines = 1,
      )
      T(a.question, Look.inter(13.5f), Look.ink2, Modifier.weight(1f), max = 1, ellipsis = TextOverflow.Ellipsis)
      T(whenText(a.ts), Look.inter(12f, numeric = true), Look.ink3, max = 1)
      SF("chevron.right", 9.5f * s, Look.ink3)
    }
  }
  // The remaining count is the asks beyond the three shown: with five asks it reads "and 2 more in
  // Agents", and it also opens Agents when pressed.
  if (d.asks.size > 3) {
    T(
      "and ${d.asks.size - 3} more in Agents", Look.inter(12.5f, W.Medium), Look.ink3,
      Modifier.height(sdp(26f)).press { Nav.go(PanelSection.Agents) },
    )
  }
}


@Composable
private fun AgentDot(name: String) {
    BMonogram(name, 22f)
}

/**
 * The timestamp is truncated to whole milliseconds and read in the system zone before it is
 * compared with today's local date.
 */
private fun whenText(ts: Double): String {
    val t = Instant.ofEpochMilli(ts.toLong()).atZone(zone())
    val today = LocalDate.now()
    val d = t.toLocalDate()
    return when {
        // A time from today shows as a clock time lowercased, like "3:05 pm". Yesterday shows as
        // "Yesterday", and anything else as day and month, like "4 Mar".
        d == today -> t.format(DateTimeFormatter.ofPattern("h:mm a", AU)).lowercase()
        d == today.minusDays(1) -> "Yesterday"
        else -> t.format(DateTimeFormatter.ofPattern("d MMM", AU))
    }
}

@Composable private fun Week(d: HomeData) {
    // The week is the seven days from this week's Monday, in the order the M–S labels are passed
    // to the bars.
    val monday = LocalDate.now().with(DayOfWeek.MONDAY)
    val days = (0..6).map { monday.plusDays(it.toLong()) }
    // Index of today's bar; falls back to the last bar when today is not in the week.
    val todayAt = days.indexOf(LocalDate.now()).let { if (it < 0) 6 else it }
    // Time tracked (ms) per calendar day this week (0 for days with no data).
    val series: List<StatDay> = d.p.stats?.series ?: emptyList()
    // Each day's bar total is the sum of ms over every series entry whose timestamp falls on that
    // local day; a missing ms counts as 0, and a day with no entries gives 0.
    val perDay = days.map { day -> series.filter { dateOf(it.day) == day }.sumOf { it.ms ?: 0.0 } }
    BSectionTitle("This week")
    Row(Modifier.padding(top = sdp(14f)), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(sdp(36f))) {
        BBars(perDay, listOf("M", "T", "W", "T", "F", "S", "S"), todayAt, modifier = Modifier.width(sdp(330f)))
        Column(Modifier.padding(bottom = sdp(22f)), verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.Start) {
            // The headline uses the stats' own week total when present and falls back to the sum
            // of the seven bars otherwise. The shipped count falls back to 0, and its singular or
            // plural follows that count.
            CountUp(hoursText(d.p.stats?.weekThisMs ?: perDay.sum()), Look.inter(28f, W.Black), Look.ink)
            val done = d.p.stats?.weekThisDone ?: 0
            T(
                "tracked · $done thing${if (done == 1) "" else "s"} shipped",
                Look.inter(13f),
                Look.ink3,
            )
        }
    }
}

@Composable
private fun SystemsLine(d: HomeData) {
    val up = d.services.count { it.state == "up" }
    val failing = d.services.count { it.failing }
    val n = d.services.size
    // The cases are checked in order, so any failing service outranks the all-up case. For
    // example, 5 services with 4 up and none failing gives "4 of 5 systems up, none down".
    val line = when {
        n == 0 -> "No systems watched"
        failing > 0 -> "$failing of $n not answering"
        up == n -> "All $n systems up"
        else -> "$up of $n systems up, none down"
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(9f)), modifier = Modifier.clickable(interactionSource = null, indication = null) { Nav.go(PanelSection.Systems) }) {
        Box(Modifier.size(sdp(7f)).background(if (failing > 0) Look.bad else Look.good, CircleShape))
        T(line, Look.inter(14f, W.Medium), color = Look.ink, maxLines = 1)
        // loadedAt is compared against the current epoch milliseconds. A check less than a minute
        // old reads "just now"; older ones use the relative text from agoText.
        Pulse.loadedAt?.let { at ->
            val ago = if (System.currentTimeMillis() - at < 60_000) "just now" else agoText(at.toDouble())
            T("\u00b7 checked $ago", Look.inter(13.5f), color = Look.ink3, maxLines = 1)
        }
    }
}

private @Composable fun ChatMark(size: Float) {
    Box(
        Modifier.size(sdp(size)).clip(Look.shape(22f))
            .background(androidx.compose.ui.graphics.Brush.linearGradient(listOf(androidx.compose.ui.graphics.Color(0xFF5EC8B6), Look.accent))),
        contentAlignment = Alignment.Center
    ) {
        T("G", Look.inter(size * 0.36f, W.Bold, 0f), color = androidx.compose.ui.graphics.Color(0xFF0A2A28))
    }
}

@Composable
private fun Servers(d: HomeData) {
    BSectionTitle("Servers")
    val up = d.services.count { it.state == "up" }
    // With no services, a null services value on the progress data is read as still loading and
    // shows "Checking…". A loaded but empty list says nothing is watched yet.
    if (d.services.isEmpty()) {
        T(
            if (d.p.services == null) "Checking…" else "No servers watched yet.",
            Look.inter(13.5f), Look.ink3, Modifier.padding(top = sdp(14f)),
        )
    } else {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(sdp(5f)),
            verticalArrangement = Arrangement.spacedBy(sdp(5f)),
            modifier = Modifier.padding(top = sdp(14f)),
        ) {
            // There is one square per service: good for "up", bad for failing, and the neutral
            // rule colour for any other state. The "up" test comes first, so a service that is
            // both up and failing shows good here.
            d.services.forEach {
                Box(
                    Modifier.size(sdp(13f)).background(
                        color = when {
                            it.state == "up" -> Look.good
                            it.failing -> Look.bad
                            else -> Look.rule2
                        },
                        shape = RoundedCornerShape(3.dp)
                    )
                )
            }
        }
        T(
            "$up of ${d.services.size} answering",
            Look.inter(13f, W.Medium), Look.ink2,
            Modifier.padding(top = sdp(8f))
        )
        // When nothing fails, the line lists up to seven service names. Otherwise it lists only up
        // to four failing ones in the bad colour. Each name falls back to the host when the label
        // is missing, and the text is capped at two lines.
        val failing = d.services.filter { it.failing }
        T(
            if (failing.isEmpty()) d.services.take(7)
                .joinToString(", ") { it.label ?: it.host }
            else "Not answering: " + failing.take(4).joinToString(", ") { it.label ?: it.host },
            Look.inter(12.5f),
            if (failing.isEmpty()) Look.ink3 else Look.bad,
            Modifier.padding(top = sdp(6f)),
            2, TextOverflow.Ellipsis
        )
    }
}

// Locale for the short weekday labels.

// ── What shipped this week ────────────────────────────────────────────
@Composable private fun Shipped(d: HomeData) {
    // The cutoff is exactly seven days of milliseconds before now. Items without a timestamp count
    // as 0 and are always dropped, as are items from projects this business does not own.
    val cutoff = System.currentTimeMillis() - 7 * 86_400_000.0
    // Items keep the order of the recent list; only the first three are drawn after filtering.
    val items = (d.p.progress?.recent.orEmpty()).filter {
        d.b.ownsProject(it.projectName, d.tagged) && ((it.ts ?: 0.0) > cutoff)
    }
    BSectionTitle("Shipped this week", Modifier.padding(bottom = sdp(6f)))
    if (items.isEmpty()) {
        Box(Modifier.height(sdp(42f)), contentAlignment = Alignment.CenterStart) {
            T("Nothing shipped yet this week.", Look.inter(14f), color = Look.ink3)
        }
    }
    items.take(3).forEachIndexed { i, it ->
        if (i > 0) BHairline()
        Row(
            Modifier.heightIn(min = sdp(42f)).padding(vertical = sdp(10f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SF("checkmark", 11f * s, tint = Look.liveInk)
            T(it.title ?: "", Look.inter(14f), color = Look.ink2, modifier = Modifier.weight(1f))
            // An item dated today reads "Today" and any other day shows its short weekday name.
            // Because of the cutoff above, every listed item is from the last seven days.
            val day = it.ts?.let { ms -> dateOf(ms) }
            val label = when {
                day == null -> ""
                day == LocalDate.now() -> "Today"
                else -> day.format(DateTimeFormatter.ofPattern("EEE", AU))
            }
            T(label, Look.inter(13f), color = Look.ink3)
        }
    }
}

// ─────────────────────── last month + all-time trend ───────────────────────

@Composable
private fun LastMonth(d: HomeData) {
    // Missing progress data is treated as an empty project list, so the section shows its empty
    // message rather than failing.
    val projects = d.p.progress?.projects ?: emptyList()
    // Only owned projects with some tracked time are kept, busiest first. The header totals cover
    // all of them, while the rows below show only the top five.
    val mine = projects.filter { d.b.ownsProject(it.name, d.tagged) && (it.ms ?: 0.0) > 0 }
        .sortedByDescending { it.ms ?: 0.0 }
    // top is the busiest project's time, floored at 1.0 so the share division below never divides
    // by zero when the list is empty.
    val top = (mine.firstOrNull()?.ms ?: 1.0).coerceAtLeast(1.0)

    Row(Modifier.fillMaxWidth().padding(bottom = sdp(8f)), verticalAlignment = Alignment.Bottom) {
        BSectionTitle("Last 30 days")
        Spacer(Modifier.weight(1f))
        T("${hoursText(mine.sumOf { it.ms ?: 0.0 })} · ${mine.sumOf { it.outcomes ?: 0 }} shipped",
            Look.inter(13f), Look.ink3)
    }
    if (mine.isEmpty()) {
        T("No tracked work in the last 30 days.", Look.inter(14f), Look.ink3)
    }
    mine.take(5).forEach { pr ->
        Row(Modifier.height(sdp(34f)), Arrangement.spacedBy(sdp(14f)), Alignment.CenterVertically) {
            T(pr.name, Look.inter(14f), Look.ink, Modifier.width(sdp(150f)),
                1, TextOverflow.Ellipsis)
            BoxWithConstraints(Modifier.weight(1f).height(sdp(18f)), Alignment.CenterStart) {
                // Bar length relative to the busiest project, never thinner than 4dp
                val share = ((pr.ms ?: 0.0) / top).toFloat()
                // A bar's length is its share of the busiest project's time. With the busiest at
                // 10h and this one at 5h, share is 0.5 and the bar spans half the width at 0.6
                // alpha. Only shares above 0.6 get full opacity, and a very small share still
                // draws at 4dp.
                val w = maxOf(4.dp, maxWidth * share)
                val col = Look.live.copy(alpha = if (share > 0.6f) 1f else 0.6f)
                Box(Modifier.width(w).height(sdp(10f)).background(col, RoundedCornerShape(3.dp)))
            }
            T(hoursText(pr.ms ?: 0.0), Look.inter(13f, W.Medium, tabular = true), Look.ink2,
                Modifier.width(sdp(64f)))
            T("${pr.outcomes ?: 0} shipped", Look.inter(13f), Look.ink3,
                Modifier.width(sdp(76f)))
        }
    }
}

/* Client counts by status, the first four clients with what they owe, then the systems line. */
@Composable
private fun Clients(d: HomeData) {
    // A missing client list counts as empty, so all three counts read 0 and no rows are drawn.
    val list = d.p.clients ?: emptyList()
    BSectionTitle("Clients")
    Row(
        modifier = Modifier.padding(top = sdp(14.0F), bottom = sdp(16.0F)),
        horizontalArrangement = Arrangement.spacedBy(sdp(34.0F))
    ) {
        // The counts match exact status strings, and the "prospect" status is labelled "quoting"
        // here.
        BCount(list.count { it.status == "active" }.toString(), "active")
        BCount(list.count { it.status == "prospect" }.toString(), "quoting")
        BCount(list.count { it.status == "lead" }.toString(), "leads")
    }
    list.take(4).forEachIndexed { i, c ->
        if (i > 0) {
            BHairline()
        }
        val name = c.company ?: c.name ?: "Client"
        // A client's owing row is found by comparing, case-insensitively, the row's who with the
        // client's company, or its name when there is no company. Only the first match is used,
        // and the owed data may still be null.
        val row = d.owed?.rows?.firstOrNull { it.who.equals(c.company ?: c.name ?: "", ignoreCase = true) }
        Row(
            modifier = Modifier.height(sdp(50.0F)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12.0F)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ClientMark(c.id, sdp(30.0F), true)
            T(name, Look.inter(14.5F, W.Medium), Look.ink, Modifier.weight(1.0F), 1, TextOverflow.Ellipsis)
            // Owed amount when the client has an owing row, else the capitalised status
            val s = row?.let { money(Math.round(it.amount)) + " " + (if (it.overdue) "late" else "owing") }
                ?: (c.status ?: "").replaceFirstChar { it.uppercase() }
            // With a matching row the text reads like "$1,200 late" or "$1,200 owing", and it
            // turns warn only when overdue. Without one it shows the status with its first letter
            // capitalised, so "active" becomes "Active".
            T(
                s,
                Look.inter(13.0F),
                if (row?.overdue == true) Look.warn else Look.ink3,
                maxLines = 1
            )
        }
    }
    Box(modifier = Modifier.padding(top = sdp(26.0F))) {
        SystemsLine(d)
    }
}

/** One section of Home, drawn from the day's data. Week and Side follow whether this business quotes. */
@Composable
private fun HomeSectionView(sec: HomeSection, d: HomeData) {
    // Figures can also be placed here as a column section. The Week and Side slots each pick
    // between two composables on whether the business quotes.
    when (sec) {
        HomeSection.Figures -> Figures(d)
        HomeSection.Needs -> Needs(d)
        HomeSection.Week -> if (d.quoting) Week(d) else LastMonth(d)
        HomeSection.Side -> if (d.quoting) Clients(d) else Servers(d)
        HomeSection.Machines -> BMachines()
        HomeSection.Shipped -> Shipped(d)
    }
}

/** The search field in the Home header; a tap opens the search panel. */
@Composable
private fun BSearchBar(fill: Boolean = false) {
    // Pressing anywhere on the bar sets SearchPanel.open to true; the bar holds no text field of
    // its own. fill makes it span its line, otherwise it keeps a fixed width.
    Row(
        (if (fill) Modifier.fillMaxWidth() else Modifier.width(sdp(260f))).height(sdp(38f))
            .background(Look.paper, RoundedCornerShape(10.dp))
            .border(1.dp, Look.rule2, RoundedCornerShape(10.dp))
            .press { SearchPanel.open = true }
            .padding(horizontal = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SF("magnifyingglass", 12f * s, Look.ink3)
        T("Search", Look.inter(13.5f), Look.ink3, maxLines = 1)
    }
}
