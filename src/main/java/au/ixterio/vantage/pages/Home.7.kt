/*
 * Renders the Home tab from the state held by HomeCache. HomePage collects that state and shows
 * one of three things: the page content, an error with a retry, or a loading message. HomeContent
 * stacks the last-month, pipeline, privacy and preview sections inside one Page. SitesCard keeps
 * only the projects the user owns and draws one budget-progress row per site. The remaining
 * helpers are thin wrappers over shared panels, rows and dots.
 */
package au.ixterio.vantage.pages

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.shell.hoursText
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.sdp
import kotlin.comparisons.maxOf

/** The Home tab. */

@Composable
fun HomePage() {
    Box(Modifier.fillMaxSize().background(Look.bg)) {
        Column(Modifier.fillMaxSize()) {
            VantageTopBar()
            // collectAsState recomposes HomePage whenever HomeCache.state emits, so the branch
            // below always follows the latest snapshot.
            val home by HomeCache.state.collectAsState()
            Log.d("HomeUI", "render settings=${home.settings != null} error=${home.error}")
            // The busy flag is true only while loading with no settings yet, so a reload over
            // existing settings keeps the content on screen.
            VpBody(home.loading && home.settings == null) {
                // Order matters: settings win over an error, so when both are set the content
                // shows and the error is not displayed.
                when {
                    home.settings != null -> HomeContent(home)
                    // Retry calls HomeCache.loadAll(), and the new state arrives through the
                    // collected flow rather than a return value.
                    home.error != null -> FetchError("Home unavailable", home.error) { HomeCache.loadAll() }
                    else -> Loading("Loading your workspace…")
                }
            }
        }
    }
    ChatAuditorHost("Home")
}

@Composable
private fun HomeContent(d: HomeData) {
    Page {
        // These labels are only passed to PreviewFooter at the bottom of the page.
        val previewApis = listOf("api.ds/events/live", "programmes/progress", "weeks/mine (3 wks)", "projects/usage")
        // ── Last month: dominant vs supporting projects ──
        LastMonth(d)

        // ── Pipeline + Upcoming ──
        PipelineAndUpcoming(d)

        Panel {
            Eyebrow("Privacy")
            Text("Only you and your administrator can see your hours and earnings. Revenue and costs are never shown anywhere in this app.", color = Look.ink2, fontSize = 14.5f)
        }

        PreviewFooter(previewApis)
    }
}

// ── Rendering helpers + public legacy API (for StubPages.kt call sites) ──

@Composable
private fun Card(flex: Float = 1f, content: @Composable () -> Unit) =
    Panel(Modifier.then(if (flex != 1f) Modifier else Modifier), content)

@Composable
private fun KpiCard(title: String, pct: Int, a: String, b: String) {
    Panel {
        // The ring takes a Float, so the integer percentage is widened here.
        RingStatKpi(title, pct.toFloat(), a, b)
    }
}

@Composable
private fun SitesCard(d: HomeData) {
    Panel {
        Text("My Sites Progress", color = Look.ink, fontSize = 14.sdp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.sdp))
        Text("Which Site Performance by company.", color = Look.ink3, fontSize = 11.5f)
        Spacer(Modifier.height(16.sdp))
        // A null progress block becomes an empty list, which leads to the "No tracked sites yet."
        // branch.
        val projects = d.p.progress?.projects ?: emptyList()
        // Keeps only the projects for which d.b.ownsProject returns true, given the project name
        // and d.tagged.
        val mine = projects.filter { d.b.ownsProject(it.name, d.tagged) }
        if (mine.isEmpty()) {
            Text("No tracked sites yet.", color = Look.ink3, fontSize = 12.5f)
        } else {
            // A missing budget counts as zero in the total cap, which is then multiplied by rate
            // for display.
            val cap = mine.sumOf { it.budgetMs ?: 0.0 }
            Text("$" + money(cap * rate) + " Total cap. · ${mine.size} sites", color = Look.blue, fontSize = 11.sdp)
            mine.forEach { pr ->
                val bv = pr.budgetMs ?: 0.0
                // The fill is spent over budget, clamped to 0–1.2. For example, 900 spent against
                // a budget of 500 gives 1.8, shown as 1.2 (120.0%). A zero or missing budget gives
                // 0.
                val pct = if (bv > 0) ((pr.ms ?: 0.0) / bv).toFloat().coerceIn(0f, 1.2f) else 0f
                Row(Modifier.fillMaxWidth().padding(vertical = 7.sdp), Arrangement.spacedBy(10.sdp), Alignment.CenterVertically) {
                    Text(pr.name, color = Look.ink2, fontSize = 9.sdp, modifier = Modifier.width(145.sdp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Bar(pct, Look.ink3, 18.sdp, Modifier.weight(1f),
                        "$" + money((pr.ms ?: 0.0) * rate) + " (" + String.format("%.1f", pct * 100) + "%) of $" + money(bv * rate),
                        mine.indexOf(pr))
                    // The fixed widths on the budget and percent columns keep the rows aligned in
                    // columns.
                    Text("$" + money(bv * rate), color = Look.ink2, fontSize = 9.sdp, modifier = Modifier.width(sdp(64.0F)))
                    Text(String.format("%.1f", pct * 100) + "%", color = Look.ink3, fontSize = 10.sdp, modifier = Modifier.width(sdp(54.0F)), textAlign = TextAlign.End)
                }
            }
        }
    }
}

@Composable
private fun LegendItem(color: Color, label: String) = Dot(color, label)

@Composable
private fun PlaceholderCard() {
    Card { SoonCard("Coming soon", "May 25 – May 30 · 0%", 0.15f, 0.51f) }
}

/**
 * Lays the content out in a full-width row with 14 sdp gaps, aligned to the top.
 */
@Composable
fun HStack5(content: @Composable () -> Unit) = Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(14.sdp), Alignment.Top) { content() }

@Composable
fun HStack7(content: @Composable () -> Unit) = Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(14.sdp), Alignment.Top) { content() }

