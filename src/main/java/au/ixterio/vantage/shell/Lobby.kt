/*
 * Draws the lobby: a dated greeting, a one-line summary built from AgentWatch and Pulse figures,
 * and a grid of business cards that can be reordered by dragging or from a context menu, with a
 * footer that swaps in the add-a-business page. While a card is dragged, the grid hit-tests
 * pointer positions against each card's recorded root bounds and rewrites a live id order, which
 * goes to Businesses only when the drag ends. Splash plays a timed landing animation for one
 * business and reports two moments, landed then done, through callbacks. Small formatters turn
 * milliseconds, money and timestamps into text. File-level properties wrap private mutableStateOf
 * holders so that composables reading them recompose on change.
 */
package au.ixterio.vantage.shell

import java.time.temporal.ChronoField
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import au.ixterio.vantage.data.Quotes
import au.ixterio.vantage.model.Business
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.data.Images
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Painted
import au.ixterio.vantage.theme.Theme
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.softShadow
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import au.ixterio.vantage.ui.Motion
import java.text.DecimalFormat
import kotlinx.coroutines.launch
import au.ixterio.vantage.ui.PageButton
import au.ixterio.vantage.ui.PageTop

// Locale for formatted dates.
private val AU = java.util.Locale.ENGLISH

/** Spelled-out counts for small numbers: 0→"No", 1→"One", 2→"Two" … */
private val words = listOf("No", "One", "Two", "Three", "Four", "Five",
    "Six", "Seven", "Eight", "Nine")

/**
 * The pattern uses the English locale held in AU, so weekday and month names do not follow the
 * system locale. The default argument reads the clock at each call.
 */
fun bDateLine(d: java.time.LocalDateTime = java.time.LocalDateTime.now()): String =
    // Full weekday, day of month and month name, e.g. "Wednesday 1 July".
    d.format(java.time.format.DateTimeFormatter.ofPattern("EEEE d MMMM", AU))

/**
 * Time-of-day greeting, rotating day to day.
 *  • distinct bands — after midnight "still up / late one" rather than "good morning";
 *    "middle of the day" alongside "good afternoon".
 *  • weekends use their own pools for late morning and afternoon.
 *  • rotation is deterministic per DAY: it changes tomorrow, not twice today.
 */
fun greeting(now: java.time.LocalDateTime = java.time.LocalDateTime.now()): String {
    // Bands use the 24-hour hour, so 21 to 23 fall to the else pool. The weekend split only
    // changes the 9 to 11 and 14 to 16 bands.
    val h = now.hour
    val weekend = now.dayOfWeek.value >= 6           // Sat/Sun
    val pool = when (h) {
        in 0..4   -> listOf("Still up", "Late one", "The quiet hours")
        in 5..8   -> listOf("Good morning", "Early start", "First light", "Morning")
        in 9..11  -> if (weekend) listOf("Good morning", "Morning", "Slow one?")
                     else listOf("Good morning", "Morning", "Clear run ahead", "Best hours of the day")
        in 12..13 -> listOf("Good afternoon", "Middle of the day", "Afternoon")
        in 14..16 -> if (weekend) listOf("Good afternoon", "Afternoon")
                     else listOf("Good afternoon", "Afternoon", "Second wind", "Plenty of day left")
        in 17..20 -> listOf("Good evening", "Evening", "Home stretch")
        else      -> listOf("Good evening", "Winding down", "One more thing?")
    }
    // Day count shifted so that it stays non-negative for any date from year 1 on.
    val day = now.toLocalDate().getLong(ChronoField.EPOCH_DAY) + 719165
    // The index depends only on the date, not the hour or minute, so a band gives the same phrase
    // all day. Example: on 1970-01-01 the epoch day is 0 and day is 719165. For the three-phrase
    // 0..4 pool, 719165 % 3 is 2, giving "The quiet hours".
    return pool[(day % pool.size).toInt()]
}

/** The current first name. */
val firstName: String get() = FirstName.value

/**
 * All state is remembered before the early return for the add page, so it keeps its values while
 * that page is up. Coordinates live in three frames: window root (cardRects, rootOffset,
 * gridRoot), grid-local (drag start positions) and lobby-local (pointerRoot, which the floating
 * card is offset by). Each conversion adds or subtracts rootOffset or gridRoot.
 */
@Composable
fun Lobby() {
    // The time, kept current so the greeting follows the day (tick each minute).
    val now = remember { mutableStateOf(LocalDateTime.now()) }
    // LaunchedEffect(Unit) starts once when the lobby enters composition and is cancelled when it
    // leaves, so the loop ends with the screen. The first assignment runs at once and then every
    // minute.
    LaunchedEffect(Unit) { while (true) { now.value = LocalDateTime.now(); delay(60_000) } }

    // Viewport height in pixels, taken from onSizeChanged on the scroll box. The column uses it as
    // a minimum height so the two weighted spacers have room to share.
    val areaH = remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // Drag a business card to reorder.
    val dragging = remember { mutableStateOf<String?>(null) }
    val live = remember { mutableStateOf<List<String>?>(null) }          // live order (id list)
    val grab = remember { mutableStateOf(Offset.Zero) }                   // grab offset within the card
    val pointerRoot = remember { mutableStateOf(Offset.Zero) }            // pointer, lobby coords
    val cardRects = remember { mutableStateMapOf<String, Rect>() }        // each card's bounds
    val rootOffset = remember { mutableStateOf(Offset.Zero) }             // lobby origin in the window
    val gridRoot = remember { mutableStateOf(Offset.Zero) }               // grid top-left in the window

    // Adding a business — swap the lobby for the add-a-business page.
    val adding = remember { mutableStateOf(false) }
    // While this is true, the whole lobby is replaced. The page's back callback clears the flag,
    // and the remembered drag state above survives the swap.
    if (adding.value) {
        AddBusinessPage { adding.value = false }
        return
    }

    val businesses = Businesses.all
    // During a drag, live ids are mapped back to Business objects, and any id no longer in
    // Businesses.all is dropped. Otherwise the stored order is shown as is.
    val shownList = live.value.let { order ->
        if (order != null) order.mapNotNull { id -> businesses.firstOrNull { it.id == id } } else businesses
    }

    // Fill the lobby page; its position is the origin for the drag coordinates.
    Box(
        Modifier.fillMaxSize().onGloballyPositioned { rootOffset.value = it.positionInRoot() }
    ) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Look.paper)
            .onSizeChanged { areaH.value = it.height }
            .verticalScroll(rememberScrollState())
    ) {
     // The minimum height equals the viewport height converted from pixels. A short page therefore
     // still stretches to full height inside the vertical scroll, and the weighted spacers split
     // the spare space to centre the grid. Taller content simply scrolls.
     Column(
        Modifier.fillMaxWidth()
            .heightIn(min = with(density) { areaH.value.toDp() })
            .padding(horizontal = sdp(64f))
    ) {
        // Top bar — just the wordmark and Settings (no business context yet).
        Row(Modifier.padding(top = 32.dp + sdp(34f)), verticalAlignment = Alignment.CenterVertically) {
            T("Vantage", Look.inter(22f, W.Black), Look.ink)
            Spacer(Modifier.weight(1f))
            // Only sets Nav.settingsFromLobby. The fixed 30 by 28 dp box is the tap target around
            // the gear glyph.
            Box(Modifier.size(30.dp, 28.dp).press { Nav.settingsFromLobby = true }, contentAlignment = Alignment.Center) {
                SF("gearshape", 15f * s, Look.ink2)
            }
        }

        // Greeting — takes all the space above the grid, its text pinned to the bottom.
        Spacer(Modifier.weight(1f).heightIn(min = sdp(40f)))
        T(bDateLine(now.value), Look.inter(14f, W.Medium), Look.ink3)
        // Without a first name this reads like "Good evening."; with one, the name follows a comma
        // and ends with a full stop. softWrap is off and maxLines is 1, so the greeting stays on
        // one line.
        T(if (firstName.isEmpty()) "${greeting(now.value)}." else "${greeting(now.value)}, $firstName.", Look.inter(60f, W.Black, -1.8f), Look.ink,
            modifier = Modifier.padding(top = sdp(8f)), maxLines = 1, softWrap = false)
        // The summary is rebuilt on each recomposition from the order currently shown, so it
        // follows a live drag.
        T(line(shownList), Look.inter(24f, W.Medium), Look.ink2, modifier = Modifier.padding(top = sdp(10f)))

        // The grid of business summary cards, right under the summary line —
        // tracked so a drag can hit-test which tile is under the pointer.
        val perRow = maxOf(1, minOf(4, shownList.size))
        // Cards per row is the count clamped to 1..4. For example, 6 businesses give rows of 4 and
        // 2. An empty list gives 1, which keeps chunked from receiving zero. Drag start positions
        // arrive relative to this column, so gridRoot is added to reach root coordinates.
        // pointerInput(Unit) installs the detector once, and it reads current values through the
        // state holders.
        Column(
            Modifier.padding(top = sdp(54f))
                .onGloballyPositioned { gridRoot.value = it.positionInRoot() }
                .pointerInput(Unit) {
                    // Pick up the card under the pointer, move it over the card it is dragged onto,
                    // and keep the new order when it is dropped.
                    detectDragGestures(
                        onDragStart = { start ->
                            val at = gridRoot.value + start
                            val hit = cardRects.entries.firstOrNull { it.value.contains(at) }
                            if (hit != null) {
                                // A drag start snapshots the full stored order as ids. grab keeps
                                // the pointer's offset inside the card, so the floating copy does
                                // not jump to its corner. pointerRoot is stored in lobby
                                // coordinates by subtracting the lobby origin. A press outside
                                // every card leaves dragging null, so later onDrag calls do
                                // nothing.
                                dragging.value = hit.key
                                live.value = Businesses.all.map { it.id }
                                grab.value = at - hit.value.topLeft
                                pointerRoot.value = at - rootOffset.value
                            }
                        },
                        onDrag = { change, amount ->
                            val id = dragging.value
                            val order = live.value
                            if (id != null && order != null) {
                                // The change is consumed only while a card is held, which marks it
                                // as handled for other pointer handlers.
                                change.consume()
                                pointerRoot.value += amount
                                val at = pointerRoot.value + rootOffset.value
                                // The held card's own bounds are skipped. Its slot stays in
                                // cardRects and would otherwise always be the hit.
                                val over = cardRects.entries.firstOrNull { it.key != id && it.value.contains(at) }?.key
                                val to = if (over != null) order.indexOf(over) else -1
                                // The held id moves to the index of the card under the pointer.
                                // Example: order [a, b, c] with a held over c at index 2. Removing
                                // a gives [b, c], and inserting at 2 gives [b, c, a].
                                // Recomposition then moves the slots and cardRects update, so a
                                // card that slid under the pointer becomes the next target.
                                if (to >= 0) live.value = order.toMutableList().apply { remove(id); add(to, id) }
                            }
                        },
                        onDragEnd = {
                            live.value?.forEach { Businesses.moveToEnd(it) }
                            dragging.value = null
                            live.value = null
                        },
                        onDragCancel = {
                            dragging.value = null
                            live.value = null
                        }
                    )
                },
            verticalArrangement = Arrangement.spacedBy(sdp(20f))
        ) {
            // Each chunk is one row. Weighted boxes give every card an equal share of the row
            // width.
            for (row in shownList.chunked(perRow)) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(20f)), verticalAlignment = Alignment.Top) {
                    for (biz in row) {
                        // Only the card's slot in the grid is marked: it gets a dashed accent
                        // outline and is faded to 0.28 and shrunk to 0.96. The floating copy drawn
                        // later shows the card itself.
                        val isDragging = dragging.value == biz.id
                        Box(
                            Modifier
                                .weight(1f)
                                .onGloballyPositioned { cardRects[biz.id] = it.boundsInRoot() }
                                .then(
                                    if (isDragging) Modifier.drawWithContent {
                                        // Content is drawn first and the outline second, so the
                                        // outline sits on top. The dash is 7 dp on, 5 dp off.
                                        drawContent()
                                        drawRoundRect(
                                            color = Look.accent,
                                            cornerRadius = CornerRadius(24.dp.toPx()),
                                            style = Stroke(
                                                width = 2.dp.toPx(),
                                                pathEffect = PathEffect.dashPathEffect(
                                                    floatArrayOf(7.dp.toPx(), 5.dp.toPx())
                                                )
                                            )
                                        )
                                    } else Modifier
                                )
                                .graphicsLayer {
                                    alpha = if (isDragging) 0.28f else 1f
                                    scaleX = if (isDragging) 0.96f else 1f
                                    scaleY = if (isDragging) 0.96f else 1f
                                }
                        ) {
                            // The right-click menu acts on Businesses directly, apart from any
                            // drag state.
                            ContextMenuArea(items = {
                                listOf(
                                    ContextMenuItem("Move to the front") { Businesses.moveToFront(biz.id) },
                                    ContextMenuItem("Move to the end") { Businesses.moveToEnd(biz.id) },
                                    ContextMenuItem("Reset order") { Businesses.resetOrder() }
                                )
                            }) {
                                // Missing AgentWatch entries count as zero. Clicking the card
                                // opens the business through Nav.
                                BLobbyCard(biz, biz.facts(),
                                    AgentWatch.waiting[biz.id] ?: 0, AgentWatch.unread[biz.id] ?: 0) { Nav.open(biz) }
                            }
                        }
                    }
                    // Pads a short last row with empty weighted spacers, so its cards keep the
                    // same width as the rows above. For example, two cards in a four-wide grid get
                    // two spacers.
                    repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }   // keep columns aligned
                }
            }
        }

        // Balance the greeting block above so the grid sits mid-page, with a gap
        // between the grid and the trouble notice / footer below.
        Spacer(Modifier.weight(1f).heightIn(min = sdp(40f)))

        // The notice shows whenever Pulse.trouble holds text. clockLine reports the same condition
        // inside the summary line.
        Pulse.trouble?.let {
            T(it, Look.inter(12.5f, W.Semibold), Look.bad, modifier = Modifier.padding(bottom = 10.dp))
        }

        // Footer
        Row(Modifier.padding(bottom = sdp(26f)), verticalAlignment = Alignment.CenterVertically) {
            T("Powered by Brightline", Look.inter(12.5f), Look.ink3)
            Spacer(Modifier.weight(1f))
            // Setting the flag recomposes the lobby into the add-a-business page through the early
            // return above.
            T("Add a business", Look.inter(13f, W.Medium), Look.ink2, modifier = Modifier.press { adding.value = true })
        }
    }
    }

        // The dragged business follows the pointer, lifted with a shadow.
        val dragId = dragging.value
        // The floating copy is drawn in the outer box, whose origin is rootOffset. Subtracting
        // grab from pointerRoot therefore places the card's top-left where it was grabbed. The
        // copy takes its size from the card's recorded bounds, so nothing is drawn until the slot
        // has been laid out once.
        if (dragId != null) {
            val card = businesses.firstOrNull { it.id == dragId }
            val cb = cardRects[dragId]
            if (card != null && cb != null) {
                val d = LocalDensity.current
                Box(
                    Modifier
                        .offset {
                            IntOffset(
                                (pointerRoot.value.x - grab.value.x).toInt(),
                                (pointerRoot.value.y - grab.value.y).toInt()
                            )
                        }
                        .size(with(d) { cb.width.toDp() }, with(d) { cb.height.toDp() })
                        .graphicsLayer { alpha = 0.92f; shadowElevation = 18f }
                ) {
                    // The copy passes an empty action, so a click on it does nothing.
                    BLobbyCard(card, card.facts(),
                        AgentWatch.waiting[card.id] ?: 0, AgentWatch.unread[card.id] ?: 0) { }
                }
            }
        }
    }
}

/** The lobby's one-line summary of the businesses. */
private fun line(businesses: List<Business>): String {
    // Example: three businesses, where A has 2 waiting and C has 1, give "Three businesses. Three
    // things need you, in A and C." Three waiting names join as "A, B and C". With nothing
    // waiting, the second sentence comes from clockLine.
    val n = businesses.size
    // Counts 0 to 9 are spelled out ("No businesses"); larger ones fall back to digits.
    var s = "${words.getOrElse(n) { n.toString() }} business${if (n == 1) "" else "es"}."
    // Say where the watching has found work waiting.
    val at = businesses.filter { (AgentWatch.waiting[it.id] ?: 0) > 0 }
    val count = at.sumOf { AgentWatch.waiting[it.id] ?: 0 }
    if (count > 0) {
        val names = at.map { it.name }
            .let { if (it.size <= 1) it.joinToString() else it.dropLast(1).joinToString(", ") + " and " + it.last() }
        // A count of 1 reads "One thing needs you"; counts above nine use digits, as in "12 things
        // need you".
        s += " ${words.getOrElse(count) { count.toString() }} thing" +
            "${if (count == 1) "" else "s"} need${if (count == 1) "s" else ""} you, in $names."
    } else {
        s += " ${clockLine()}"
    }
    return s
}

/** A line about the clock, worded for the time of day. */
private fun clockLine(): String {
    // The trouble check comes before anything else that returns, so a Pulse that is not answering
    // never reports running time or totals.
    val now = LocalDateTime.now()
    val h = now.hour
    val weekend = now.dayOfWeek.value >= 6 // ISO: 6 = Saturday, 7 = Sunday
    if (Pulse.trouble != null) {
        return "Pulse is not answering, so these figures may be old."
    }

    val running = Pulse.today?.running
    if (running?.projectName != null) {
        // Elapsed time is the running entry's elapsed time at load plus the wall time since
        // Pulse.loadedAt, so the figure keeps growing between loads. A missing elapsedMs or load
        // time counts as zero.
        val elapsed = (running.elapsedMs ?: 0.0) +
            (Pulse.loadedAt?.let { System.currentTimeMillis() - it } ?: 0L)
        // 6 * 3_600_000 is six hours in milliseconds; longer runs get a prompt to check the timer.
        // For example, 7,200,000 ms falls below it and reads as the project name followed by ", 2h
        // 00m on the clock. Keep at it."
        if (elapsed > 6 * 3_600_000) {
            return "${running.projectName} has been running ${hoursText(elapsed)}. " +
                "Worth checking that is still true."
        }
        return "${running.projectName}, ${hoursText(elapsed)} on the clock. Keep at it."
    }
    val today = Pulse.today?.trackedTodayMs ?: 0.0
    return when {
        // The weekend is checked before the hour, so on Saturday and Sunday an empty clock always
        // gets the single weekend line.
        today == 0.0 -> if (weekend) "Nothing on the clock. Nothing has to happen today either."
            else when (h) {
                in 0..4 -> "Nothing on the clock. Bed is also an option."
                in 5..11 -> "Nothing on the clock yet. The first hour sets the day."
                in 12..16 -> "Nothing on the clock today. An hour still counts."
                else -> "Nothing on the clock today. One small thing beats none."
            }
        else -> {
            val got = hoursText(today)
            // Hours 5 to 16 all get the pick-up line. Only evening and after-midnight totals get
            // their own wording.
            when (h) {
                in 17..23 -> "$got today. One more before you stop?"
                in 0..4 -> "$got today. That will do."
                else -> "$got today. Pick up where you left off."
            }
        }
    }
}

/** Up to three short facts for a business's card. */
private fun Business.facts(): List<String> = buildList {
    // Only the business with id "ixterio" gets the client and owing facts. Every business can get
    // the running-project line, which shows only when ownsProject accepts it, and every business
    // gets the tracked line.
    if (id == "ixterio") {
        // Clients with no business set are counted as ixterio's.
        val company = Pulse.clients.orEmpty().filter { it.business == null || it.business == id }
        val active = company.count { it.status == "active" }
        val leads = company.count { it.status == "lead" }
        // Example: 1 active client and 3 leads give "1 active client · 3 leads".
        add("$active active client${if (active == 1) "" else "s"} · $leads lead${if (leads == 1) "" else "s"}")
        // The total owed is rounded to whole dollars before formatting, so no cents appear. For
        // example, 1234.6 gives "$1,235 owed to you". When there is no owing data, nothing is
        // added.
        Quotes.owing?.let { o ->
            add(if (o.rows.isEmpty()) "Nobody owes you" else "${money(Math.round(o.total).toDouble())} owed to you")
        }
    }
    Pulse.today?.running?.let { r ->
        if (ownsProject(r.projectName, Businesses.tagged)) {
            add("Running now: ${r.projectName ?: ""}")
        }
    }
    val mine = Pulse.today?.projects.orEmpty().filter { ownsProject(it.name, Businesses.tagged) }
    // todayMs is summed over the projects that ownsProject accepts. Any positive total goes
    // through hoursText, so under 30 seconds reads "0m tracked today".
    val tracked = mine.sumOf { it.todayMs }
    // For ixterio with owing loaded and a running project, this is the fourth fact, and take(3)
    // drops it.
    add(if (tracked > 0) "${hoursText(tracked)} tracked today" else "Nothing tracked today")
}.take(3)

/// A business's mark: its image when available, else its initials on its accent colour.
@Composable fun BBusinessMark(b: Business, size: Float = 44f, scaled: Boolean = true) {
    // With scaled true the size is multiplied by s. Splash passes false to keep a fixed 104 dp.
    val sz = if (scaled) size * s else size
    val img = Images.mark(b.id)
    if (img != null) {
        // Fill the mark for squarish sources; inset wide (or tall) ones by a tenth of the size.
        val wide = img.width > img.height * 1.25f || img.height > img.width * 1.25f
        val inset = if (wide) (sz * 0.1f).dp else 0.dp
        Image(
            bitmap = img, contentDescription = null, contentScale = ContentScale.Fit,
            // Clipped to a rounded square with a white backing behind the artwork.
            modifier = Modifier.size(sz.dp).clip(RoundedCornerShape((sz * 0.22f).dp)).background(Color.White).padding(inset),
            filterQuality = FilterQuality.High
        )
    } else {
        // Without an image, colours come from the business theme, or Theme.house when it has none,
        // for the current dark setting.
        val p = Painted.belvedere(b.theme ?: Theme.house, AppSettings.dark)
        // Splits on runs of non-letters and takes the uppercased first letter of up to two words,
        // so "north shore co" gives "NS". A name with no letters gives an empty string, which the
        // "?" fallback below covers.
        val letters = b.name.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().toString().uppercase() }
        Box(Modifier.size(sz.dp).background(p.accent, RoundedCornerShape((sz * 0.28f).dp)), Alignment.Center) {
            T(letters.ifEmpty { "?" }, TextStyle(fontSize = (sz * 0.4f).sp, fontWeight = FontWeight.SemiBold), p.onAccent)
        }
    }
}

// Lobby card: business mark, status pill, name, line, facts and the open action.
// The arrow nudges to the right while the card is hovered.
@Composable
fun BLobbyCard(b: Business, facts: List<String>, waiting: Int, unread: Int, action: () -> Unit) {
    // rememberHover yields an interaction source that is shared with press, and a hover flag that
    // drives the arrow nudge.
    val (src, hover) = rememberHover()
    val shape = RoundedCornerShape(20.dp)
    val nudge by androidx.compose.animation.core.animateDpAsState(if (hover) 3.dp else 0.dp, spring(0.8f, 600f))
    Column(
        Modifier.fillMaxWidth().heightIn(min = sdp(360f)).softShadow(0.07f, 24f, 10f, 20.dp)
            .softShadow(0.07f, 2f, 1f, 20.dp)
            .background(Look.sheet, shape).clip(shape).press(iS = src, action = action)
            .padding(sdp(26f))
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BBusinessMark(b, 44f)
            Spacer(Modifier.weight(1f).widthIn(min = 8.dp))
            // The pill shows only when something is waiting or unread, and waiting takes priority
            // in the wording. For example, waiting 1 with unread 4 reads "1 needs you", and
            // waiting 0 with unread 4 reads "4 new".
            if (waiting > 0 || unread > 0) {
                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(sdp(7f)).background(Look.live, CircleShape))
                    T(
                        if (waiting > 0) "$waiting need" + (if (waiting == 1) "s" else "") + " you" else "$unread new",
                        Look.inter(12.5f, W.Medium), Look.ink2
                    )
                }
            }
        }
        T(b.name, Look.inter(26f, W.Bold), Look.ink, Modifier.padding(top = sdp(22f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Reserves the height of two description lines: the font size times a 1.21 line factor,
        // scaled, doubled. One-line and two-line descriptions then leave the facts at the same
        // height on every card.
        Box(Modifier.padding(top = sdp(4f)).heightIn(min = (13.5f * s * 1.21f * 2).dp)) {
            T(b.line, Look.inter(13.5f), Look.ink3, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        BHairline(Modifier.padding(vertical = sdp(18f)))
        Column(verticalArrangement = Arrangement.spacedBy(sdp(9f))) { facts.forEach { T(it, Look.inter(14f), Look.ink2, maxLines = 1, overflow = TextOverflow.Ellipsis) } }
        // This weighted spacer pushes the Open row to the bottom of the card's 360 minimum height.
        Spacer(Modifier.weight(1f).heightIn(min = sdp(24f)))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            T("Open", Look.inter(14f, W.Semibold), Look.ink)
            SF("arrow.right", 12f * s, Look.ink, Modifier.offset(x = nudge))
        }
    }
}

/**
 * The timeline is keyed on the business id, so a new business restarts it. Normally land runs from
 * 0 to 360 ms, ring from 160 to 720, and name from 300 to 730; landed fires at 1150, a 450 ms fade
 * follows, and done comes near 1600 ms. In calm mode all three snap to full, landed fires at 350
 * ms, and done follows a 200 ms fade. landed always fires before the fade starts, and done after
 * it ends.
 */
@Composable
fun Splash(b: Business, landed: () -> Unit, done: () -> Unit) {
    val land  = remember { Animatable(0f) }
    val ring  = remember { Animatable(0f) }
    val named = remember { Animatable(0f) }
    val fade  = remember { Animatable(1f) }

    LaunchedEffect(b.id) {
        if (Motion.calm) {
            land.snapTo(1f); ring.snapTo(1f); named.snapTo(1f)
            delay(350)
            landed()
            fade.animateTo(0f, tween(200))
        } else {
            launch {
                // The easing's second control point has a y of 1.36, so land overshoots past 1
                // before settling. That is why its alpha uses coerceIn below.
                land.animateTo(1f, tween(360, easing = CubicBezierEasing(0.34f, 1.36f, 0.52f, 1f)))
            }
            launch {
                delay(160)
                ring.animateTo(1f, tween(560, easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)))
            }
            launch {
                delay(300)
                named.animateTo(1f, tween(430, easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)))
            }
            delay(1150)
            landed()
            fade.animateTo(0f, tween(450))
        }
        done()
    }

    val p = Painted.belvedere(b.theme ?: Theme.house, AppSettings.dark)
    Box(modifier = Modifier.fillMaxSize().alpha(fade.value).background(p.paper),
        contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.offset(y = (-10).dp), verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(400.dp, 330.dp),
                contentAlignment = Alignment.Center) {
                val r = ring.value
                // Two rings, of 330 dp and 236 dp. Ring i starts at scale 0.82 minus 0.04 per
                // index (0.82 and 0.78) and grows to 1 while fading in, both driven by the same
                // progress r.
                listOf(Triple(330, p.rule, 1f), Triple(236, p.ink3.copy(alpha = 0.35f), 1.5f))
                    .forEachIndexed { i, (sz, col, bw) ->
                        val start = 0.82f - i * 0.04f
                        val end   = 1f
                        val scale = if (r >= 1f) end else start + (end - start) * r
                        Box(Modifier.size(sz.dp).scale(scale).alpha(r)
                            .border(bw.dp, col, CircleShape))
                    }
                val k = land.value
                // The disc scales from 0.9 and the mark from 0.55 up to full with k. While k
                // overshoots past 1, both briefly scale slightly beyond full size.
                Box(Modifier.size(164.dp).scale(0.9f + 0.1f * k).alpha(k.coerceIn(0f, 1f))
                        .softShadow(0.07f, 18f, 8f, 82.dp).background(p.sheet, CircleShape))
                Box(modifier = Modifier.scale(0.55f + 0.45f * k).alpha(k.coerceIn(0f, 1f)),
                    contentAlignment = Alignment.TopStart) {
                    BBusinessMark(b, 104f, scaled = false)
                }
            }
            // As n goes from 0 to 1, the name rises 14 dp into place and fades in. The description
            // line shares the fade but not the rise.
            val n = named.value
            T(b.name, Look.inter(40f, W.Black, -1f), p.ink,
                modifier = Modifier.padding(top = 20.dp).offset(y = (14 * (1 - n)).dp).alpha(n.coerceIn(0f, 1f)))
            if (b.line.isNotEmpty())
                T(b.line, Look.inter(16f), p.ink3,
                    modifier = Modifier.padding(top = 8.dp).alpha(n.coerceIn(0f, 1f)))
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────

fun hoursText(ms: Double): String {
    // Rounds to whole minutes first. Example: 5,400,000 ms is 90 minutes, giving "1h 30m".
    // 3,570,000 ms is 59.5 minutes, which rounds to 60 and gives "1h 00m". 150,000 ms gives "3m",
    // not "2m".
    val m = Math.round(ms / 60000).toInt()
    return if (m < 60) "${m}m" else "${m / 60}h ${"%02d".format(m % 60)}m"
}

/**
 * Whole amounts drop decimals and other amounts show two: 1234.0 gives "$1,234", and 1234.5 gives
 * "$1,234.50".
 */
fun money(n: Double): String =
    "$" + DecimalFormat(if (n == Math.rint(n)) "#,##0" else "#,##0.00").format(n)

/** Whole dollars, e.g. a rounded figure. */
fun money(n: Long): String = money(n.toDouble())

fun agoText(ts: Double?): String {
    if (ts == null) return ""
    // ts is in milliseconds and is converted to seconds before comparing with now, and a future
    // timestamp clamps to zero. Examples: 90 seconds back gives "1m ago", under a minute gives "0m
    // ago", 7,200 seconds gives "2h ago", and two days gives "2d ago".
    val s = maxOf(0.0, System.currentTimeMillis() / 1000.0 - ts / 1000)
    return when {
        s < 3600.0  -> "${(s / 60).toInt()}m ago"
        s < 86400.0 -> "${(s / 3600).toInt()}h ago"
        else        -> "${(s / 86400).toInt()}d ago"
    }
}

@Composable
private fun AddBusinessPage(back: () -> Unit) {
    // The Lobby link and the Done button both call back, which in the lobby clears the adding
    // flag.
    Box(Modifier.fillMaxSize().background(Look.paper), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = sdp(820f))
                .fillMaxWidth()
                .padding(start = sdp(44f), top = 32.dp + sdp(30f), end = sdp(44f)),
        ) {
            Row(
                Modifier.press { back() }.padding(bottom = sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SF("chevron.left", 13.5f * s, Look.ink3)
                T("Lobby", Look.inter(13.5f, W.Medium), Look.ink3)
            }
            PageTop("Add a business") { PageButton("Done", "checkmark", true, back) }
            T(
                "Adding a business is done in Vantage on your Mac for now. Once added, it shows here by itself.",
                Look.inter(14.5f),
                Look.ink2,
                Modifier.padding(top = sdp(24f)),
            )
        }
    }
}

/**
 * Each pair below holds a private mutableStateOf and an internal property that reads and writes
 * its value, so composables reading the property recompose when it changes.
 */
private var nowDelegate = mutableStateOf<LocalDateTime>(LocalDateTime.now())

internal var now: LocalDateTime
    get() = nowDelegate.value
    set(v) { nowDelegate.value = v }

/** The lobby's height. */
private var heightDelegate = mutableStateOf<Int>(0)

internal var height: Int
    get() = heightDelegate.value
    set(v) { heightDelegate.value = v }

/** The tile being dragged, and the slot order while a drag is live. */
private var draggingDelegate = mutableStateOf<String?>(value = null)

/**
 * Holds the id of the held tile, and is null when no tile is held.
 */
internal var dragging: String?
    get() = draggingDelegate.value
    set(v) { draggingDelegate.value = v }

private var liveDelegate = mutableStateOf<List<String>?>(value = null)

/**
 * Holds the tile ids in slot order during a drag, and is null otherwise.
 */
internal var live: List<String>?
    get() = liveDelegate.value
    set(v) { liveDelegate.value = v }

/** Where the tile was grabbed. */
private var grabDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var grab: Offset
    get() = grabDelegate.value
    set(v) { grabDelegate.value = v }

/** The finger's position. */
private var pointerDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var pointer: Offset
    get() = pointerDelegate.value
    set(v) { pointerDelegate.value = v }

/** Where the lobby's contents sit. */
private var originDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var origin: Offset
    get() = originDelegate.value
    set(v) { originDelegate.value = v }

/** Where the tile grid sits inside the lobby. */
private var gridDelegate = mutableStateOf<Offset>(Offset.Zero)

internal var grid: Offset
    get() = gridDelegate.value
    set(v) { gridDelegate.value = v }

/** Whether the lobby is showing the add-business flow. */
private var addingBusinessDelegate = mutableStateOf<Boolean>(value = false)

internal var addingBusiness: Boolean
    get() = addingBusinessDelegate.value
    set(v) { addingBusinessDelegate.value = v }

/** Keeps a pending reorder, then clears the live order and the dragged tile. */
private fun settle() {
    // With no live order, this only clears the two values. The order is handed to
    // Businesses.keepOrder before live is set to null below, because clearing first would lose it.
    live?.let {
        Businesses.keepOrder(it)
    }
    live = null
    dragging = null
}
