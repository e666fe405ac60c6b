package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay

@Composable
fun TablesPage(b: Business) {
    var day by remember { mutableStateOf<Tables.Day?>(null) }
    var ahead by remember { mutableStateOf<List<Tables.Booking>>(emptyList()) }
    var problem by remember { mutableStateOf<String?>(null) }
    var live by remember { mutableStateOf(true) }
    var whenAt by remember { mutableStateOf(Tables.now()) }
    val round = remember { mutableStateOf(0) }

    val tick = rememberTick(30)

    // Taken at composition, so routes opened from this page get the moment of the last
    // recomposition, not the live clock.
    val moment = if (live) Tables.now() else whenAt

    // Reloads the day and the bookings ahead, every 10 seconds when live, else every 30.
    LaunchedEffect(round.value, live, Tables.ymd(whenAt)) {
        while (true) {
            Tables.day(if (live) Tables.now() else whenAt).onSuccess { day = it; problem = null }
                .onFailure { problem = it.message }
            // Bookings ahead always start from the real now, even when a time is picked. A failure
            // here leaves the previous list as it was.
            Tables.day(Tables.now(), 30).getOrNull()?.let { ahead = it.bookings }
            delay(if (live) 10_000L else 30_000L)
        }
    }

    // Opens the route named in VANTAGE_TABLES_ROUTE, if it is set.
    LaunchedEffect(Unit) {
        // With the variable unset nothing opens; an unknown first word also does nothing.
        val route = System.getenv("VANTAGE_TABLES_ROUTE") ?: return@LaunchedEffect
        // With no colon, bits.last() is the whole route word, which then goes to the page as its
        // id.
        val bits = route.split(":")
        when (bits.first()) {
            "new" -> tablesPageRoute(b, moment, round, TRoute.New(null))
            "walkin" -> tablesPageRoute(b, moment, round, TRoute.WalkIn(null))
            "booking" -> tablesPageRoute(b, moment, round, TRoute.BookingPage(bits.last()))
            "day" -> tablesPageRoute(b, moment, round, TRoute.Day)
            "list" -> tablesPageRoute(b, moment, round, TRoute.List)
            "setup" -> tablesPageRoute(b, moment, round, TRoute.Setup)
            "table" -> tablesPageRoute(b, moment, round, TRoute.TablePage(bits.last()))
        }
    }

    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .widthIn(max = (1480f * s).dp)
                .fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(18f)),
        ) {
            PageHeader(b.name, "Tables") {
                PillButton("Walk-in", "figure.walk",  onClick = { tablesPageRoute(b, moment, round, TRoute.WalkIn(null)) })
                PillButton("New booking", "plus", prominent = true, onClick = { tablesPageRoute(b, moment, round, TRoute.New(null)) })
            }

            problem?.let { ProblemLine(it) }

            // The moment the sheet is about: the live floor or a picked time.
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                TSegment("Now", selected = live) { live = true }
                TSegment("Pick a time", selected = !live) {
                    // Only when leaving live does this seed the picked time: an hour ahead,
                    // rounded up to the next quarter hour with seconds dropped. At 14:07 that
                    // gives 15:07, then 8 more minutes, so 15:15; at 14:00 the extra is (15 - 0) %
                    // 15 = 0, so 15:00. Re-pressing while already picking keeps the earlier time.
                    if (live) { val t = Tables.now().plusHours(1); whenAt = t.plusMinutes(((15 - t.minute % 15) % 15).toLong()).truncatedTo(ChronoUnit.MINUTES) }
                    live = false
                }
                if (!live) {
                    TStepper(Tables.dayWords(whenAt), { whenAt = whenAt.minusDays(1) }, { whenAt = whenAt.plusDays(1) })
                    TStepper(Tables.clock(whenAt), { whenAt = whenAt.minusMinutes(15) }, { whenAt = whenAt.plusMinutes(15) })
                } else {
                    // Key the clock to the tick so it reads the time now, not composition time.
                    key(tick) { val n = Tables.now(); T(Tables.dayWords(n) + ", " + Tables.clock(n), Look.inter(13.5f, W.Semibold), Look.ink2) }
                }
            }

            val d = day
            // A null day with a problem shows only the problem line; the spinner appears only
            // while neither is set.
            if (d == null) {
                if (problem == null) Row(horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                    Spinner(); PageSentence("Reading the floor…")
                }
            } else if (!d.settings.on && d.settings.tables.isEmpty()) {
                // No tables and bookings off: offer the way to set them up.
                BCard(22f) {
                    Column(verticalArrangement = Arrangement.spacedBy(sdp(10f))) {
                        T("Set up your tables", Look.inter(19f, W.Bold, -0.3f), Look.ink)
                        T("Lay out your room, then turn on bookings if you take them.", Look.inter(13.5f), Look.ink2, Modifier.widthIn(max = sdp(620f)))
                        Box(Modifier.padding(top = 4.dp)) {
                            PillButton("Set up tables", "square.grid.3x3", prominent = true, onClick = { tablesPageRoute(b, moment, round, TRoute.Setup) })
                        }
                    }
                }
            } else {
                // Keyed to the tick so at is re-read and the floor redraws as time passes.
                key(tick) {
                    val at = if (live) Tables.now() else whenAt
                    FloorFigures(d, at, live)
                    FloorView(d, ahead, at, live, onTable = { tablesPageRoute(b, moment, round, TRoute.TablePage(it)) })
                }

                Row(horizontalArrangement = Arrangement.spacedBy(sdp(18f)), verticalAlignment = Alignment.Top) {
                    DotWord("Free", Look.good)
                    DotWord("Booked within the hour", Look.accent2.copy(alpha = 0.55f))
                    DotWord("Booked", Look.accent2)
                    DotWord("Seated", Look.ink)
                    DotWord("Late or deposit owing", Look.warn)
                }
                if (!d.settings.on) T("Bookings are off. Turn them on in Set up tables.", Look.inter(13f), Look.ink3)

                Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
                    PillButton("Day", "chart.bar.xaxis",  onClick = { tablesPageRoute(b, moment, round, TRoute.Day) })
                    PillButton("Bookings", "list.bullet",  onClick = { tablesPageRoute(b, moment, round, TRoute.List) })
                    PillButton("Set up tables", "square.grid.3x3",  onClick = { tablesPageRoute(b, moment, round, TRoute.Setup) })
                }
            }

        }
    }
}
