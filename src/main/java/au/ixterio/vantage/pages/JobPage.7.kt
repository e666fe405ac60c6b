/*
 * Renders a job page whose content comes from BoxJobs, switching among loading, sign-in, empty,
 * connected-apps and data views, plus a connect list and an equal-width grid. JobPage keeps the
 * fetched result, a focused source and a round counter in remembered state. Fetch callbacks write
 * the result, and bumping the counter restarts a fetch aimed at the focused source. Empty lists
 * the job's connectable tools with saved picks first, and EqualGrid sizes its columns from the
 * available width and the given counts.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlin.math.floor
import kotlin.math.min

@Composable
fun JobPage(view: String, go: (String) -> Unit, spendLimit: Long?, live: Boolean) {
    // Null means nothing has arrived yet and selects the loading view; each fetch callback
    // overwrites it.
    var got by remember { mutableStateOf<BoxJobs.Got?>(null) }
    var source by remember { mutableStateOf<String?>(null) }
    // Only a trigger: its value is never read, but changing it re-keys the effect inside the Apps
    // branch.
    var round by remember { mutableStateOf(0) }
    // Keyed on view alone, so this first fetch runs again only when the page switches jobs.
    LaunchedEffect(view) { BoxJobs.fetch(view) { got = it } }
    when (val current = got) {
        null -> Loading()
        is BoxJobs.Got.NeedsLogin -> {
            Panel {
                Eyebrow(view.herd())
                PageSentence("Sign in to see ${JW.what(view)}.")
                Btn("Sign in with Box", style = BtnStyle.Primary,
                    onClick = { activity?.let { Box.beginLogin(it, {}) { } } }, modifier = Modifier.padding(top = sdp(14f)))
            }
        }
        is BoxJobs.Got.Empty -> Empty(view) { go("Apps") }
        is BoxJobs.Got.Apps -> {
            // Runs when the Apps case first composes and again after each round bump, passing the
            // focused source. It is cancelled if got moves to another case.
            LaunchedEffect(view, round) {
                BoxJobs.fetch(view, source) { got = it }
            }
            Jar(
                apps = current.apps,
                scopes = current.scopes,
                using = current.using,
                using2nd = current.using2nd,
                focus = source,
                onFocus = { source = it },
                onConnect = { go("Apps") },
                onDisconnect = { slug ->
                    val app = current.scopes.firstOrNull { it.app == slug }
                    val location = app?.locationId
                    if (location == null) {
                        // Even with nothing to disconnect, focusing the slug and bumping round
                        // still forces a refetch for that app.
                        source = slug
                        round++
                        return@Jar Connecting.Cast(
                            error = "\"${(AppNames.all[slug] ?: slug)}\" isn't connected.",
                        )
                    }
                    ApplicationsApi.disconnect(location)
                        .flatMap { val sources = ApplicationsApi.sources(); source = slug; round++; sources.map { s -> Connecting.Cast(source = location, sources = s) } }
                        .getOrElse { Connecting.Cast(source = location, error = "Couldn't disconnect. Try again.") }
                },
                repair = { GHL.repair() },
            )
            Steerable(view, spendLimit, live) { go("Apps") }
        }
        is BoxJobs.Got.Data -> {
            val scroll = rememberScrollState()
            Column(Modifier.verticalScroll(scroll)) {
                JobBoard(view, current.data) { go("Apps") }
                Steerable(view, spendLimit, live) { go("Apps") }
            }
        }
    }
}

@Composable
private fun Empty(job: String, connect: (String) -> Unit) {
    // Only tools with a connector guide are kept, so the rows below can find a name and image for
    // each one.
    val tools = BoxJobs.tools(job).filter { BoxConnectors.guides[it] != null }
    val savedPicked = SetupPlan.load()?.picked ?: emptyList()
    // Keeps the saved order and drops saved picks this job no longer offers.
    val picked = savedPicked.filter { it in tools }
    val order = picked + tools.filter { it !in picked }
    // Example: tools [a, b, c] and saved picks [c, x] give picked [c], order [c, a, b] and lead c.
    // With no picks and tools [a, b], lead is null.
    val lead = picked.firstOrNull() ?: tools.singleOrNull()
    // Chooses which tools the sentence names: the picks, or the only tool, otherwise none, which
    // selects the generic wording.
    val named = when {
        picked.isNotEmpty() -> picked
        tools.size == 1 -> tools
        else -> emptyList()
    }
    val names = JW.list(named.map { BoxConnectors.guides[it]?.name ?: it })
    PageSentence(
        if (named.isEmpty()) "Connect your tool to see ${JW.what(job)}."
        else "Connect $names to see ${JW.what(job)}.",
        modifier = Modifier.padding(top = sdp(10f))
    )
    if (job == "sales") {
        T("Your online store connects from Products.",
            font = Look.inter(13f), color = Look.ink3, modifier = Modifier.padding(top = sdp(6f)))
    }
    Box(Modifier.widthIn(max = sdp(760f)).fillMaxWidth().padding(top = sdp(22f)), contentAlignment = Alignment.TopStart) {
        BCard(0f) {
            order.forEachIndexed { i, slug ->
                val guide = BoxConnectors.guides[slug] ?: return@forEachIndexed
                // At most one row is primary. When lead is null every row shows the plain
                // background and "Manage".
                val primary = slug == lead
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { connect(slug) }
                        .padding(horizontal = sdp(6f), vertical = sdp(14f)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(sdp(34f)).clip(RoundedCornerShape(sdp(9f)))
                            .background(if (primary) Look.orange else Look.bg),
                        contentAlignment = Alignment.Center
                    ) {
                        Coil(guide.image, Modifier.size(sdp(22f)), rounded = sdp(4f))
                    }
                    T("Connect ${guide.name}",
                        font = Look.inter23, color = Look.ink,
                        modifier = Modifier.weight(1f).padding(horizontal = sdp(12f)))
                    T(if (primary) "Connect" else "Manage",
                        font = Look.inter13Medium, color = if (primary) Look.orange else Look.ink2)
                    SideArrow(Modifier.size(sdp(14f)))
                }
                // Dividers go only between rows, never after the last.
                if (i != order.lastIndex) HorizontalDivider(color = Look.line)
            }
        }
    }
}

@Composable
fun EqualGrid(
    minWidth: Dp,
    spacing: Dp,
    rowSpacing: Dp,
    counts: List<Int>,
    cells: List<@Composable () -> Unit>,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val width = maxWidth
        // Each column needs minWidth plus one gap, with the final gap excluded. Example: 400dp
        // wide, 120dp minimum and 16dp spacing give floor(416 / 136) = 3.
        val per = floor((maxWidth + spacing) / (minWidth + spacing)).toInt()
        // Each count is clamped to between 1 and per, and the largest result wins. Example: counts
        // [2, 4] with per 3 give 3. No counts gives per, and a very narrow width still gives one
        // column.
        val columns = (counts.ifEmpty { listOf(per.coerceAtLeast(1)) }).map { min(per, it.coerceAtLeast(1)).coerceAtLeast(1) }.max()
        // Example: (400 - 16 × 2) / 3 ≈ 122.7dp per cell.
        val cell = (width - spacing * (columns - 1)) / columns
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(rowSpacing)) {
            cells.chunked(columns).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    row.forEach { body -> Box(Modifier.width(cell)) { body() } }
                    // Empty boxes pad a short last row so its cells keep the same width as the
                    // full rows above.
                    repeat(columns - row.size) { Box(Modifier.width(cell)) }
                }
            }
        }
    }
}
