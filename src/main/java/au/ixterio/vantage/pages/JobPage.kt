/*
 * Renders one job's page and the helpers that turn a loaded job into text and layout. JobPage
 * keeps the loaded result, the chosen source and a reload counter, reloads through BoxJobs.load
 * whenever any of them changes, and passes the state holders to JobPageContent inside a
 * BoxWithConstraints. JobBody picks a stacked or side-by-side layout from the width, then draws
 * the sentence, source chips, warnings for unhealthy sources, a figures grid, the rows card and,
 * for multi-source money jobs, a per-source side card. sentence, figures and sideRows derive plain
 * text from the job's items, rows and tiles, and connect and Empty start connecting a tool, with
 * connect bumping the counter so the page reloads.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.shell.Nav
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.BigFigure
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.press
import androidx.compose.foundation.layout.widthIn
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.SF
import java.time.LocalDate
import java.time.ZonedDateTime
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.shell.PageStack
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times

@Composable
fun JobPage(b: Business, job: String) {
    // Keyed on job, so switching to another job drops the previous result and shows null until the
    // new load returns, instead of briefly showing the old job's data.
    val gotState = remember(job) { mutableStateOf<BoxJobs.Got?>(null) }; var got by gotState
    // Also keyed on job, so the source filter resets to null (every source) whenever a different
    // job is opened.
    val sourceState = remember(job) { mutableStateOf<String?>(null) }; var source by sourceState
    // Not keyed on job, so it survives job changes. It exists only to force a reload: connect
    // increments it even when job and source are unchanged.
    val roundState = remember { mutableStateOf(0) }; var round by roundState
    // Null for jobs whose key matches no PanelSection raw value, which sends jobName to the
    // fallbacks below.
    val section = PanelSection.entries.firstOrNull { it.raw == job }
    // Prefer the panel section's title; fall back to the job's name from the
    // loaded result, then to the raw job key.
    val jobName = section?.title ?: (got as? BoxJobs.Got.Ok)?.job?.name ?: job

    // Reload whenever the job, its source or the round changes.
    LaunchedEffect(job, source, round) {
        // When job, source or round changes, Compose restarts this effect, so the result always
        // follows the latest pair of job and source.
        got = BoxJobs.load(b, job, source)
    }

    // BoxWithConstraints gives JobPageContent its scope through this, so the content can read the
    // available width. The three MutableState holders are passed rather than their values so the
    // content can both read and write them.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        JobPageContent(b, jobName, job, sourceState, gotState, roundState, this
        )
    }
}

// Lays out a job's sentence, its sources, warnings for sources that failed, the figures card,
// and the rows card with the side panel either beside it (wide layouts) or below it.
@Composable
internal fun JobBody(j: BoxJobs.Job, width: Float, source: String?, pick: (String?) -> Unit) {
    // Computed on every composition from the job as loaded; nothing here is cached.
    val figures = figures(j)
    val side = sideRows(j, source)
    // Side by side needs side rows and at least 960 scaled units. With s = 1 and width 1000,
    // beside is true; at 900 the side card stacks below.
    val beside = side.isNotEmpty() && width >= 960f * s
    // When beside, 340 is taken off for the 320-wide side card plus the 20 gap. With s = 1, width
    // 1000 gives 660 < 690, so compact; width 1100 gives 760, so not compact. Unstacked at 800
    // gives 800, also not compact.
    val compact = (if (beside) width - 340f * s else width) < 690f * s
    PageSentence(sentence(j, source), modifier = Modifier.padding(top = sdp(10f)))
    Sources(j, source, pick, Modifier.padding(top = sdp(18f)))
    // Any health value other than "ok" produces a warning line, one per such source.
    val hurt = j.sources.filter { it.health != "ok" }
    if (hurt.isNotEmpty()) {
        for (src in hurt) {
            Row(
                modifier = Modifier.padding(top = sdp(10f)), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(8f))
            ) {
                Box(modifier = Modifier.size(sdp(6f)).background(Look.warn, CircleShape))
                // Only "sign-in" gets the reconnect wording; every other non-ok value gets the
                // generic "did not answer" line.
                val gone = src.health == "sign-in"
                T(
                    if (gone) "${src.name} stopped accepting its key. Connect it again in Settings, Connected tools."
                    else "${src.name} did not answer last time.",
                    Look.inter(13f), Look.ink2
                )
            }
        }
    }
    if (figures.isNotEmpty()) {
        BCard(radius = 22f, modifier = Modifier.padding(top = sdp(18f))) {
            // Narrower cells when there are five or more figures, so more columns fit. Values are
            // scaled by s here, and EqualGrid only applies .dp.
            val minW = (if (figures.size >= 5) 150f else 180f) * s
            // The candidate column counts, which EqualGridContent tries in order against the
            // width.
            val cols = JW.columns(figures.size)
            // Arguments map to EqualGrid as minWidth, spacing 28 and rowSpacing 20, each already
            // scaled by s.
            EqualGrid(minW, 28f * s, 20f * s, cols, figures.map { f ->
                {
                    BigFigure(f.label, f.value, f.context, f.color)
                }
            })
        }
    }
    // Three layouts: no side rows gives the rows card alone; beside puts the rows card (weighted)
    // next to a fixed 320 side card; otherwise the two stack with a 20 gap.
    if (side.isEmpty()) {
        Box(modifier = Modifier.padding(top = sdp(22f))) {
            RowsCard(j, source, compact)
        }
    } else if (beside) {
        Row(
            modifier = Modifier.padding(top = sdp(22f)),
            verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(sdp(20f))
        ) {
            Box(modifier = Modifier.weight(1f)) {
                RowsCard(j, source, compact)
            }
            Box(modifier = Modifier.width(sdp(320f))) {
                // The same whole test sideRows uses: no source filter and fewer than 100 items. It
                // decides whether the side card shows its "paid, last 7 days" sub-line.
                SideCard(side, source == null && (j.items?.size ?: 0) < 100)
            }
        }
    } else {
        Column(
            modifier = Modifier.padding(top = sdp(22f)),
            verticalArrangement = Arrangement.spacedBy(sdp(20f))
        ) {
            RowsCard(j, source, compact)
            SideCard(side, source == null && (j.items?.size ?: 0) < 100)
        }
    }
}

/**
 * Selected chips get a rule-coloured rounded background and semibold ink text. With a logo, the
 * start padding shrinks from 12 to 6 so the logo sits near the edge.
 */
@Composable internal fun Chip(kind: String?, title: String, ok: Boolean, on: Boolean, tap: () -> Unit) {
    Row(Modifier
        .press(onClick = tap)
        .height(sdp(34f))
        .background(if (on) Look.rule else Color.Transparent, RoundedCornerShape(10.dp))
        .padding(start = if (kind != null) sdp(6f) else sdp(12f), end = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        // A null kind means no logo.
        if (kind != null) ConnectorLogo(kind, sdp(22f))
        T(title, Look.inter(13.5f, if (on) W.Semibold else W.Regular), if (on) Look.ink else Look.ink2, maxLines = 1)
        // Small warning dot when the source is not healthy
        if (!ok) Box(Modifier.size(sdp(6f)).background(Look.warn, CircleShape))
    }
}

/**
 * Prefers the connected source's display name. Otherwise it capitalises the kind's first
 * character, so "store" becomes "Store".
 */
private fun name(kind: String, j: BoxJobs.Job): String =
    j.sources.firstOrNull { it.kind == kind }?.name
        ?: kind.replaceFirstChar { it.uppercase() }

/**
 * The default inset of 62 equals JRow's 20 padding plus its 30 logo plus its 12 gap, so the
 * hairline starts under the text, not under the logo.
 */
@Composable private fun Hair(inset: Float = 62f) =
    Box(Modifier.padding(start = sdp(inset), end = sdp(20f)).fillMaxWidth().height(1.dp).background(Look.rule))

/**
 * The heading and sub-line come from JW.heading for the job key. The card body is drawn by
 * rowsCardContent.
 */
@Composable private fun RowsCard(j: BoxJobs.Job, source: String?, compact: Boolean) {
    val (heading, sub) = JW.heading(j.job)
    BCard(0f) { rowsCardContent(j, source, heading, sub, compact, this) }
}

/**
 * Names only the selected source when one is picked, otherwise every source of the job.
 */
@Composable private fun Nothing(j: BoxJobs.Job, source: String?) = T(
    "Nothing from ${JW.list(j.sources.filter { source == null || it.kind == source }.map { it.name })} yet.",
    Look.inter(13.5f), Look.ink3, Modifier.padding(horizontal = sdp(20f), vertical = sdp(8f)))

// A single job row: a connector logo, the title and details, an optional status and
// amount, and a chevron when the row can be opened.
@Composable
private fun JRow(
    compact: Boolean,
    kind: String, title: String, detail: String, at: String,
    status: Pair<String, Color>?, amount: String, amountColor: Color,
    opens: (() -> Unit)? = null,
) {
    // The press handler is added only when opens is given, so rows without a target are not
    // tappable.
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (opens != null) Modifier.press { opens() } else Modifier)
            .padding(horizontal = 20f.sdp, vertical = 10f.sdp),
        horizontalArrangement = Arrangement.spacedBy(12f.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ConnectorLogo(kind, 30f.sdp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2f.sdp)) {
            T(title, Look.inter(14f, W.Semibold), Look.ink, maxLines = 2)
            if (detail.isNotEmpty())
                T(detail, Look.inter(12.5f), Look.ink3, maxLines = 2)
            // In compact mode the time moves under the detail, because the fixed time column below
            // is dropped.
            if (compact && at.isNotEmpty())
                T(at, Look.inter(12.5f), Look.ink3)
        }
        if (compact) {
            // Amount above the status, both aligned to the end of the row.
            Column(verticalArrangement = Arrangement.spacedBy(5f.sdp),
                horizontalAlignment = Alignment.End) {
                if (amount.isNotEmpty())
                    // Blank amounts are skipped here. In the wide layout they still take their
                    // slot so the columns stay aligned.
                    T(amount, Look.inter(14f, W.Bold, mono = true), amountColor, maxLines = 1, softWrap = false)
                if (status != null) DotWord(status.first, status.second)
            }
        } else {
            // Fixed-width slots keep the columns aligned down the list.
            T(at, Look.inter(12.5f), Look.ink3,
                Modifier.width(136f.sdp), maxLines = 1)
            // The status slot keeps its 112 width even when empty, so amounts line up across rows
            // with and without a status.
            Box(Modifier.width(112f.sdp), contentAlignment = Alignment.TopStart) {
                if (status != null) DotWord(status.first, status.second)
            }
            // At least 92 wide and aligned to the end, so amounts of different lengths share a
            // right edge.
            Box(Modifier.widthIn(min = 92f.sdp), contentAlignment = Alignment.CenterEnd) {
                T(amount, Look.inter(14f, W.Bold, mono = true), amountColor, maxLines = 1, softWrap = false)
            }
        }
        // The chevron appears only on rows that open something, matching the press handler above.
        if (opens != null)
            SF("chevron.right", 11f * s, Look.ink3)
    }
}

// One side row per source of a money job: what it took this week, by currency,
// and whether it is still answering. Only shown when there is more than one source.
private fun sideRows(j: BoxJobs.Job, source: String?): List<JSide> {
    // Non-money jobs and jobs with one or no sources get no side rows, which makes JobBody show
    // the rows card alone.
    if (j.kind != "money" || j.sources.size <= 1) return emptyList()
    val all = j.items.orEmpty()
    // Totals are shown only when every source is in view and the list was not cut at 100 items.
    // Otherwise they would be undercounted.
    val whole = source == null && all.size < 100
    val noun = if (j.job == "sales") "sale" to "sales" else "payment" to "payments"
    // A rolling 7 × 24 hours back from now, not calendar days.
    val weekAgo = ZonedDateTime.now().minusDays(7)
    // Inside this lambda s names the source, not the scale factor.
    return j.sources.map { s ->
        // paid this week, split by currency
        val paid = all.filter { it.source == s.kind && it.status == "paid" && (BoxJobs.date(it.at)?.isAfter(weekAgo) ?: false) }
        // A blank currency counts as AUD. toSortedMap orders the codes alphabetically, so the
        // joined amount is stable, e.g. AUD first, then NZD, joined with " + ".
        val byCur = paid.groupBy { it.currency.ifEmpty { "AUD" } }
            .mapValues { (_, xs) -> xs.sumOf { it.amount } }.toSortedMap()
        // Empty when not whole, so SideCardContent shows no value for the row.
        val amount = if (whole) {
            if (byCur.isEmpty()) "\$0"
            else byCur.entries.joinToString(" + ") { JW.money(it.value, it.key, true) }
        } else ""
        // Null means healthy. Only "sign-in" asks for the key again; any other non-ok value reads
        // as not answering.
        val health = when (s.health) { "ok" -> null; "sign-in" -> "needs its key again"; else -> "not answering" }
        // Whole gives a count such as "1 sale" or "3 payments". Not whole and healthy gives
        // "reading fine". Not whole and unhealthy gives null, leaving only the health text.
        val count = if (whole) "${paid.size} ${if (paid.size == 1) noun.first else noun.second}"
            else if (health == null) "reading fine" else null
        // For example "2 payments · not answering". warn is true exactly when a health note
        // exists, which colours the detail line.
        JSide(s.kind, s.name, listOfNotNull(count, health).joinToString(" · "), amount, health != null)
    }
}

@Composable
private fun SideCard(rows: List<JSide>, whole: Boolean) {
    BCard(padding = 0.dp) {
        SideCardContent(rows, whole)
    }
}

/**
 * Money jobs always produce four figures: today, last 7 days, waiting and failed. Other jobs
 * produce at most six, taken from tiles.
 */
private fun figures(j: BoxJobs.Job): List<JFigure> {
    if (j.kind == "money") {
        val sales = j.job == "sales"
        // We count from what came back. When that is every row there is, the
        // figures are exact; when the list was cut at a hundred the sub-lines
        // say "across every source" instead of a count.
        val all = j.items.orEmpty()
        // Exactly 100 items is treated as cut, so the sub-lines fall back to "across every
        // source".
        val whole = all.size < 100
        val today = LocalDate.now()
        val weekAgo = ZonedDateTime.now().minusDays(7)
        // Items whose time does not parse through BoxJobs.date count toward neither today nor the
        // week.
        val isToday = all.count { it.status == "paid" && BoxJobs.date(it.at)?.toLocalDate() == today }
        val isWeek = all.count { it.status == "paid" && (BoxJobs.date(it.at)?.isAfter(weekAgo) ?: false) }
        val noun = if (sales) "sale" to "sales" else "payment" to "payments"
        // The first pending item names who the wait is on.
        val waiting = j.waiting ?: 0
        val firstWaiting = all.firstOrNull { it.status == "pending" }
        return listOf(
            JFigure(if (sales) "Sold today" else "In today", JW.total(j.today),
                if (whole) (if (isToday == 0) "nothing yet today" else "$isToday ${if (isToday == 1) noun.first else noun.second}")
                else "across every source", Look.good.takeIf { isToday > 0 }),
            JFigure("Last 7 days", JW.total(j.week),
                if (whole) "$isWeek ${if (isWeek == 1) noun.first else noun.second}" else "across every source"),
            JFigure(if (sales) "Waiting for payment" else "Waiting", waiting.toString(),
                when {
                    // Checked first, so a pending item in the list is never named when the count
                    // is zero.
                    waiting == 0 -> "nothing waiting"
                    // With several waiting the name is prefixed "latest: ". The name falls back
                    // from who, to note, to the source's display name.
                    firstWaiting != null ->
                        (if (waiting > 1) "latest: " else "") + (firstWaiting.who ?: firstWaiting.note ?: name(firstWaiting.source, j))
                    else -> null
                }, Look.warn.takeIf { waiting > 0 }),
            JFigure("Failed", (j.failed ?: 0).toString(), if ((j.failed ?: 0) == 0) "nothing failed"
                else if (sales) "failed or cancelled" else "check these first",
                color = Look.bad.takeIf { (j.failed ?: 0) > 0 }),
        )
    }
    // Non-money jobs: a missing tile list counts as empty, which yields no figures and hides the
    // figures card.
    val tiles = j.tiles.orEmpty()
    // A single tile with facts is spread out as up to six figures. Otherwise each tile becomes one
    // figure, shown as "-" when its value is null.
    if (tiles.size == 1 && tiles[0].facts.isNotEmpty()) return tiles[0].facts.take(6).map { JFigure(it.label, it.value) }
    return tiles.take(6).map { JFigure(it.name, it.value ?: "-", context = it.label) }
}

/**
 * One plain sentence to open a job with.
 */
private fun sentence(job: BoxJobs.Job, source: String?): String {
    // Value of the first fact with label l, or null when none matches.
    fun fact(facts: List<BoxJobs.Fact>, l: String): String? = facts.firstOrNull { it.label == l }?.value

    // Only the sources of the given kind, if one was asked for.
    val sources = if (source != null) job.sources.filter { it.kind == source } else job.sources
    // More than two sources are counted; one or two are listed by name, with the store kind called
    // "your store".
    val who = when {
        sources.size > 2 -> "${JW.number(sources.size, false)} sources"
        else -> JW.list(sources.map { if (it.kind == "store") "your store" else it.name })
    }
    val today = LocalDate.now()

    // Every money job goes to the money branch whatever its key. Other jobs dispatch on the key,
    // and unmatched keys fall through to the tile sentence after the when.
    when (if (job.kind == "money") "money" else job.job) {
        "money" -> {
            val isSales = job.job == "sales"
            // Null totals are what the when below treats as "nothing", so a null today falls back
            // to the week.
            val money = JW.someTotal(job.today)
            val week = JW.someTotal(job.week)
            // "across" matches the counted form of who ("N sources"); "through" matches one or two
            // names.
            val joined = if (sources.size > 2) "across" else "through"
            // Lead with what has come in.
            var s = when {
                money != null -> if (isSales)
                    "$money in sales today, $joined $who."
                else "$money has come in today, $joined $who."
                week != null -> if (isSales)
                    "No sales yet today, and $week over the last 7 days."
                else "Nothing has come in yet today, and $week over the last 7 days."
                else -> if (isSales) "No sales in the last 7 days." else "Nothing has come in over the last 7 days."
            }
            val waiting = job.waiting ?: 0
            val failed = job.failed ?: 0
            // Waiting and failed sentences are appended after the lead, in that order, and only
            // when their counts are above zero.
            if (waiting > 0) s += if (isSales)
                " ${JW.count(waiting, "order is", "orders are")} still waiting for payment."
            else " ${JW.count(waiting, "payment is", "payments are")} still waiting to clear."
            if (failed > 0) s += if (isSales)
                " ${JW.count(failed, "order", "orders")} failed or ${if (failed == 1) "was" else "were"} cancelled."
            else " ${JW.count(failed, "payment", "payments")} failed."
            return s
        }
        "marketing" -> {
            // Returns as soon as one case matches: an upcoming scheduled post wins over a sent
            // one.
            val rows = BoxJobs.rows(job)
            val now = ZonedDateTime.now()
            // The latest post still waiting to go out, if any.
            rows.lastOrNull { it.badge == "Scheduled" && (BoxJobs.date(it.at)?.isAfter(now) ?: false) }?.let { scheduled ->
                return "${scheduled.title} goes out ${JW.ahead(scheduled.at!!)}."
            }
            // The first good-toned row with a time counts as the latest sent. Any bad-toned row
            // adds the warning sentence.
            rows.firstOrNull { it.tone == "good" && it.at != null }?.let { sent ->
                return "${sent.title} went out ${JW.ago(sent.at!!)}." +
                    (if (rows.any { it.tone == "bad" }) " Some did not get through." else "")
            }
            // Distinguishes no rows at all from rows where nothing went out yet.
            return if (rows.isEmpty()) "Nothing sent yet." else "Nothing has gone out yet."
        }
        "accounting" -> {
            val rows = BoxJobs.rows(job)
            val late = rows.filter { it.tone == "bad" }
            val soon = rows.filter { it.tone == "warn" }
            // Late rows owed to the user are invoices; the rest are bills.
            val lateIn = late.filter { (it.detail ?: "").startsWith("Owes you") }
            // Every late row without the "Owes you" detail counts as a bill, including rows with
            // no detail.
            val lateOut = late.filter { !(it.detail ?: "").startsWith("Owes you") }
            val parts = mutableListOf<String>()
            // One late invoice is named along with its amount when it has one; several are only
            // counted.
            if (lateIn.size == 1) {
                parts.add("${lateIn[0].title} is late paying${lateIn[0].amount?.let { " $it" } ?: ""}")
            } else if (lateIn.size > 1) {
                parts.add(JW.count(lateIn.size, "invoice is", "invoices are") + " overdue")
            }
            // Later parts pass false as the count's last argument, unlike the first part, so
            // wording depends on whether something was said before.
            if (lateOut.isNotEmpty()) {
                parts.add(
                    if (parts.isEmpty()) JW.count(lateOut.size, "bill is", "bills are") + " overdue"
                    else JW.count(lateOut.size, "bill is", "bills are", false) + " overdue"
                )
            }
            if (soon.isNotEmpty()) {
                parts.add(
                    if (parts.isEmpty()) JW.count(soon.size, "is", "are") + " due within a week"
                    else JW.count(soon.size, "more is", "more are", false) + " due within a week"
                )
            }
            // With nothing late or due, every tile labelled "owed to you" is mentioned, joined
            // with " and ".
            if (parts.isEmpty()) {
                val owed = (job.tiles ?: emptyList()).mapNotNull { if (it.label == "owed to you") it.value else null }
                return if (owed.isEmpty()) "Nothing is overdue."
                else "Nothing is overdue. " + owed.joinToString(" and ") + " is owed to you."
            }
            // Parts are joined with ", and " and closed with one full stop, e.g. "X is late paying
            // …, and … overdue."
            return parts.joinToString(", and ") + "."
        }
        "ads" -> {
            // Facts from every tile are searched together, so the first tile with a matching label
            // wins.
            val facts = (job.tiles ?: emptyList()).flatMap { it.facts }
            val week = fact(facts, "Last 7 days")
            val sold = fact(facts, "Sales from ads")?.toIntOrNull()
            val running = fact(facts, "Running")?.toIntOrNull()
            // The literal "$0" is treated the same as a missing weekly spend.
            var out = if (week != null && week != "\$0") {
                week + " spent on ads in the last 7 days" + (sold?.let {
                    // A sales fact that is not a whole number becomes null, and the sentence then
                    // simply ends with ".".
                    if (it > 0) ", bringing ${JW.count(it, "sale", "sales", false)}."
                    else ", with no sales from them yet."
                } ?: ".")
            } else "Nothing spent on ads in the last 7 days."
            // Without a parseable Running fact, nothing is said about running campaigns.
            running?.let {
                out += if (it == 0) " No ads are running."
                else " ${JW.count(it, "campaign is", "campaigns are")} running."
            }
            return out
        }
        "calendar", "staff" -> {
            val rows = BoxJobs.rows(job)
            // Rows whose time does not parse are not counted as today.
            val todayCount = rows.count { BoxJobs.date(it.at)?.toLocalDate() == today }
            val noun = if (job.job == "staff") "shift" to "shifts" else "booking" to "bookings"
            // The first row is taken as the next one, so this relies on the rows' order.
            val next = rows.firstOrNull()

            // The day ahead first.
            var s = if (next?.at != null) {
                if (todayCount > 0)
                    "${JW.count(todayCount, noun.first + " is", noun.second + " are")} still to come today. " +
                        "Next up: ${next.title}, ${JW.ahead(next.at)}."
                else "Nothing more on today. Next up: ${next.title}, ${JW.ahead(next.at)}."
            } else if (job.job == "staff") "No shifts rostered this week." else "Nothing booked in."

            // Then anything that still needs someone.
            val open = rows.filter { it.badge == "Open" }
            // Open shifts take precedence; a warn-toned row is mentioned only when there are none.
            val ask = rows.firstOrNull { it.tone == "warn" }
            val askBadge = ask?.badge
            s += when {
                open.isNotEmpty() -> if (open.size == 1)
                    " An open shift, ${open[0].at?.let(JW::ahead) ?: "this week"}, still needs someone."
                else " ${JW.count(open.size, "shifts are", "shifts are")} still open and need someone."
                // "To accept" gets its own wording; any other badge is quoted in lower case.
                ask != null && askBadge != null -> if (askBadge == "To accept")
                    " ${ask.title} is waiting for your OK."
                else " ${ask.title} is marked ${askBadge.lowercase()}."
                else -> ""
            }
            return s
        }
    }

    // Fallback for unmatched job keys: the first tile's value, label and name, provided value and
    // label are both present.
    val t = (job.tiles ?: emptyList()).firstOrNull()
    if (t?.value != null && t.label != null) {
        return "${t.value} ${t.label}, from ${t.name}."
    }
    return "From $who."
}

// Value of the first fact with the given label, or null if there is none.
private fun sentenceFact(facts: List<BoxJobs.Fact>, label: String) =
    facts.firstOrNull { it.label == label }?.value

// Runs the one-click flow for the given kind; when the flow asks for it, the in-app
// ConnectPage is pushed. Either way the round is bumped once the flow finishes.
internal fun connect(business: Business, round: MutableState<Int>, kind: String) {
    // The target business is set before the flow starts.
    BoxConnectors.setTarget(business)
    OneClickFlow.connect(
        kind = kind,
        steps = {
            PageStack.push("Back") {
                // remember keeps one onDone lambda across recompositions of the pushed page.
                ConnectPage(kind, onDone = remember {
                    {
                        PageStack.back()
                        // Incrementing round changes a key of JobPage's LaunchedEffect, which
                        // reloads the job.
                        round.value = round.value + 1
                    }
                })
            }
        },
        done = { round.value = round.value + 1 },
    )
}

/**
 * Content of the side card: a "By source" header, then one row per source,
 * separated by hairlines.
 */
@Composable
private fun ColumnScope.SideCardContent(rows: List<JSide>, whole: Boolean) {
    // Minimal header: one quiet line. The sub-line sits on the bottom edge
    // of the title.
    Row(
        modifier = Modifier.padding(
            start = sdp(20f), end = sdp(20f), top = sdp(18f), bottom = sdp(8f),
        ),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Letter spacing is slightly negative to match the rows card heading.
        T("By source", style = Look.inter(17f, W.Bold, letter = (-0.2f)), color = Look.ink, maxLines = 1)
        // The sub-line is shown only when totals are whole; otherwise the values are blank.
        if (whole) T(
            "paid, last 7 days",
            style = Look.inter(12.5f),
            color = Look.ink3,
            modifier = Modifier.padding(bottom = 1.dp),
            maxLines = 1,
        )
    }
    // No hairline above the first row. Rows without a kind have no logo, so their hairline starts
    // at the 20 padding instead of under the text.
    rows.forEachIndexed { i, r ->
        if (i > 0) Hair(if (r.kind == null) 20f else 62f)
        Row(
            Modifier.fillMaxWidth().padding(horizontal = sdp(20f), vertical = sdp(10f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            r.kind?.let { ConnectorLogo(it, sdp(30f)) }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                T(r.title, style = Look.inter(14f, W.Semibold), color = Look.ink)
                // The detail turns warning-coloured for unhealthy sources, as flagged in sideRows.
                if (r.detail.isNotEmpty()) T(
                    r.detail, style = Look.inter(12.5f),
                    color = if (r.warn) Look.warn else Look.ink3,
                )
            }
            // Empty values, the case when not whole, leave the row without a trailing figure.
            if (r.value.isNotEmpty()) T(
                r.value, style = Look.inter(14f, W.Bold, tnum = true), color = Look.ink,
                maxLines = 1, softWrap = false,
            )
        }
    }
    Spacer(Modifier.height(sdp(10f)))
}

/**
 * Lays [cells] out in rows of equally wide columns. The column count is the first entry of
 * [counts] that is not more than the number of cells and fits the available width; 1 otherwise.
 * Short rows are padded with empty space so their cells keep the same width.
 */
@Composable
private fun EqualGridContent(
    counts: List<Int>,
    rowSpacing: Dp,
    cells: List<@Composable () -> Unit>,
    minWidth: Dp,
    spacing: Dp,
    boxWithConstraints: BoxWithConstraintsScope,
) {
    val width = boxWithConstraints.maxWidth
    // The first count that is no larger than the cell count and fits wins. With counts [4, 2],
    // minWidth 180, spacing 28 and width 700: 4 needs 804 and fails, 2 needs 388 and fits.
    val columnCount = counts
        .firstOrNull { columns ->
            columns <= maxOf(cells.size, 1) && columns * minWidth + (columns - 1) * spacing <= width
        } ?: 1
    Column(verticalArrangement = Arrangement.spacedBy(rowSpacing)) {
        // Cells are split into rows of columnCount; only the last row can be short.
        cells.chunked(columnCount).forEach { rowCells ->
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(spacing),
            ) {
                // With the row sized to IntrinsicSize.Max, fillMaxHeight makes every cell in a row
                // as tall as the tallest.
                rowCells.forEach { cell ->
                    Box(modifier = Modifier.weight(1f).fillMaxHeight()) { cell() }
                }
                // Pads a short last row with weighted spacers. For example, 5 cells in 2 columns
                // leave one spacer, so the lone cell keeps half the width.
                repeat(columnCount - rowCells.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Lays [cells] out in equal columns, as many as [counts] allows at [minWidth] each; the body is
 * [EqualGridContent].
 */
@Composable
fun EqualGrid(
    minWidth: Float,
    spacing: Float,
    rowSpacing: Float,
    counts: List<Int>,
    cells: List<@Composable () -> Unit>,
) {
    // Takes plain floats and turns them into dp here, so callers pass values already scaled by s.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        EqualGridContent(counts, rowSpacing.dp, cells, minWidth.dp, spacing.dp, this)
    }
}

/** The rows card's body: a heading line, then either the money items or the plain rows. */
@Composable
private fun rowsCardContent(job: BoxJobs.Job, source: String?, heading: String, sub: String, compact: Boolean, scope: ColumnScope) {
    // Laid out like the side card's header: bold title with a smaller sub-line on its bottom edge.
    Row(
        Modifier.padding(start = sdp(20f), top = sdp(18f), end = sdp(20f), bottom = sdp(8f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Bottom
    ) {
        T(heading, Look.inter(17f, W.Bold, -0.2f), Look.ink)
        if (sub.isNotEmpty()) T(sub, Look.inter(12.5f), Look.ink3, Modifier.padding(bottom = 1.dp))
    }
    if (job.kind == "money") {
        // Money items, each noting the other sources it also shows up in.
        val items = job.items.orEmpty()
        // The empty note shows once; the loop below then draws nothing.
        if (items.isEmpty()) Nothing(job, source)
        items.forEachIndexed { i, x ->
            if (i > 0) Hair()
            val also = BoxJobs.alsoIn(x)
            // The detail joins the source name, the item's note and any other sources, e.g. "Store
            // · note · also in X, Y". Null parts are dropped.
            val d = listOfNotNull(
                name(x.source, job),
                x.about,
                if (also.isEmpty()) null else "also in " + also.joinToString(", ") { a -> name(a, job) },
            ).joinToString(" · ")
            // A row opens an order page only when it has an order.
            val order = x.order
            // Refunded and failed amounts are shown in the muted colour.
            JRow(
                compact, x.source, x.heading, d, JW.`when`(x.at),
                JW.status(x.status), JW.money(x.amount, x.currency, true),
                if (x.status == "refunded" || x.status == "failed") Look.ink3 else Look.ink,
                opens = order?.let { o ->
                    {
                        // The business is read at tap time. Without one, the tap does nothing.
                        val biz = Nav.business
                        if (biz != null) PageStack.push(job.name) { CafeOrderPage(biz, o.id) }
                    }
                },
            )
        }
    } else {
        // The board, the calendar and the staff diary.
        val rows = BoxJobs.rows(job)
        // Same empty handling as the money branch.
        if (rows.isEmpty()) Nothing(job, source)
        // Calendar and staff rows show their time in diary form.
        val diary = job.job == "calendar" || job.job == "staff"
        rows.forEachIndexed { i, r ->
            if (i > 0) Hair()
            // A status pair is built only when the row has a badge. Bad-toned rows show their
            // amount in the bad colour.
            JRow(
                compact, r.source, r.title,
                listOfNotNull(name(r.source, job), r.detail).joinToString(" · "),
                r.at?.let { if (diary) JW.diary(it) else JW.`when`(it) }.orEmpty(),
                r.badge?.to(JW.tone(r.tone)), r.amount.orEmpty(),
                if (r.tone == "bad") Look.bad else Look.ink
            )
        }
    }
    // The scope is the one BCard gave RowsCard, passed in because this function is not a
    // ColumnScope extension.
    with(scope) { Spacer(Modifier.height(sdp(10f))) }
}

/**
 * No sources yet: the job's tools, each a row that connects it. Saved picks from the setup plan
 * come first.
 */
@Composable
internal fun Empty(job: String, connect: (String) -> Unit) {
    // Only tools with a connector guide are offered.
    val tools = BoxJobs.tools(job).filter { BoxConnectors.guides[it] != null }
    // No saved plan means no picks.
    val savedPicked = SetupPlan.load()?.picked ?: emptyList()
    // Saved picks that are not among this job's tools are dropped.
    val picked = savedPicked.filter { it in tools }
    // Picks keep their saved order and come first, followed by the remaining tools in BoxJobs
    // order.
    val order = picked + tools.filter { it !in picked }
    // The first saved pick, or the only tool; with several tools and no pick, no row is marked.
    val lead = picked.firstOrNull() ?: tools.singleOrNull()
    // Tools are named in the sentence only when the choice is clear.
    val named = when {
        // Several picks are all named. A single tool is named even without a pick.
        picked.isNotEmpty() -> picked
        tools.size == 1 -> tools
        else -> emptyList()
    }
    // Names come from the guide, falling back to the slug.
    val names = JW.list(named.map { BoxConnectors.guides[it]?.name ?: it })
    PageSentence(
        if (named.isEmpty()) "Connect your tool to see ${JW.what(job)}."
        else "Connect $names to see ${JW.what(job)}.",
        modifier = Modifier.padding(top = sdp(10f))
    )
    // Sales jobs add a note about where the online store is connected.
    if (job == "sales") {
        T("Your online store connects from Products.", Look.inter(13f), Look.ink3, Modifier.padding(top = sdp(6f)))
    }
    // Capped at 760 wide so rows do not stretch across wide screens.
    Box(Modifier.widthIn(max = sdp(760f)).fillMaxWidth().padding(top = sdp(22f)), contentAlignment = Alignment.TopStart) {
        BCard(0f) {
            order.forEachIndexed { i, slug ->
                val guide = BoxConnectors.guides[slug] ?: return@forEachIndexed
                // Only the lead row gets the accent "Connect"; every other row reads "Manage".
                val primary = slug == lead
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { connect(slug) }
                        .padding(horizontal = sdp(6f), vertical = sdp(14f)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ConnectorLogo(slug, sdp(34f))
                    T("Connect ${guide.name}", Look.inter(14.5f, W.Semibold), Look.ink,
                        Modifier.weight(1f).padding(horizontal = sdp(12f)))
                    T(if (primary) "Connect" else "Manage", Look.inter(13f, W.Medium), if (primary) Look.accent else Look.ink2)
                    SF("chevron.right", 11.5f * s, Look.ink3)
                }
                // Dividers go between rows, never after the last one.
                if (i != order.lastIndex) HorizontalDivider(color = Look.rule)
            }
        }
    }
}
