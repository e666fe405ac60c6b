/*
 * Draws the work page for one business from Pulse's scoped state, read on each composition, so it
 * redraws when that state changes. Adding and renaming push a TaskForm page onto PageStack, and
 * the form's done callback pops back here. Archiving runs archiveTask in the page's coroutine
 * scope and hands it the page-local problem state for its message. Refresh reloads through Pulse
 * itself rather than through the scoped view.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.shell.hoursText
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.PageHeader
import au.ixterio.vantage.ui.PageSentence
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Work, from Pulse: what runs now, the projects with their open tasks (most recently worked on
 * first), and what shipped lately. A task can be added, renamed or archived.
 */
@Composable
fun WorkPage(b: Business) {
    val scope = rememberCoroutineScope()
    // Holds the last archive failure; it is cleared before each archive, so an old message doesn't
    // linger.
    val problem = remember { mutableStateOf<String?>(null) }
    val p = Pulse.scoped(b)
    // Archived projects are dropped before sorting. The same list goes to TaskForm, so the form
    // offers only the projects shown here.
    val projects = p.state.orEmpty().filter { !it.archived }.sortedWith(WorkProjectComparator())

    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = (1480f * s).dp)
                .fillMaxWidth()
                .padding(start = 28.dp, top = 32.dp + sdp(30f), end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(sdp(16f)),
        ) {
            PageHeader(b.name, "Work") {
                MiniPill("New task", "plus") {
                    // A null project id opens the form for a new task with no project set in
                    // advance.
                    PageStack.push("Work") { TaskForm(projects, null, { PageStack.back() }) }
                }
                MiniPill("Refresh", "arrow.clockwise") { scope.launch { Pulse.load() } }
            }

            val running = p.today?.running
            // For example, a running task "Draft" on "Site" with elapsed time reads "Running now:
            // Draft on Site, <hours> in."; a running task with no title is called "a task".
            PageSentence(
                if (running != null) "Running now: ${running.title ?: "a task"}" +
                    (running.projectName?.let { " on $it" } ?: "") +
                    (running.elapsedMs?.let { ", ${hoursText(it)} in." } ?: ".")
                else "Nothing is running."
            )
            // Only the parts that are present join the line; with neither part, the line is empty.
            p.today?.let { t ->
                T(listOfNotNull(t.trackedTodayMs?.let { "${hoursText(it)} tracked today" },
                    t.doneToday?.let { "$it done today" }).joinToString(" · "), Look.inter(13.5f), Look.ink3)
            }
            // Shown above both columns, so an archive failure is seen whichever project it came
            // from.
            problem.value?.let { T(it, Look.inter(13.5f, W.Medium), Look.bad) }

            Row(horizontalArrangement = Arrangement.spacedBy(sdp(56f)), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    // A null p.state means Pulse has not answered yet.
                    if (p.state == null) T(Pulse.trouble ?: "Asking Pulse…", Look.inter(13.5f), Look.ink3)
                    else if (projects.isEmpty()) T("No projects yet.", Look.inter(13.5f), Look.ink3)
                    // With no projects the loop draws nothing, so only the message above shows.
                    projects.forEach { pj ->
                        Row(Modifier.padding(top = sdp(22f), bottom = sdp(6f)), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                            BSectionTitle(pj.name)
                            pj.momentum?.let { T(it, Look.inter(12.5f), Look.ink3) }
                        }
                        // Archived tasks are hidden, so a task leaves this list once Pulse's state
                        // marks it archived.
                        val tasks = pj.tasks.filter { !it.archived }
                        if (tasks.isEmpty()) T("No open tasks.", Look.inter(13f), Look.ink3)
                        tasks.forEachIndexed { i, t ->
                            if (i > 0) BHairline()
                            Row(Modifier.fillMaxWidth().heightIn(min = sdp(50f)), horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                                    T(t.title, Look.inter(14.5f, W.Medium), Look.ink, maxLines = 1)
                                    // Steps show only when total is positive. For example, checked
                                    // 3 of total 5 gives "3 of 5 steps", and a missing checked
                                    // counts as 0. Elapsed time follows when it is known.
                                    T(listOfNotNull(
                                        t.total?.takeIf { it > 0 }?.let { "${t.checked ?: 0} of $it steps" },
                                        t.elapsedMs?.let { hoursText(it) },
                                    ).joinToString(" · "), Look.inter(12.5f), Look.ink3, maxLines = 1)
                                }
                                // Status shows with its first letter capitalised, and the dot is
                                // green only for "running".
                                t.status?.let { st -> DotWord(st.replaceFirstChar { it.uppercase() }, if (st == "running") Look.good else Look.ink3) }
                                MiniPill("Rename", null) {
                                    // Opens the same form with this task's id, project and title,
                                    // so it renames rather than creates.
                                    PageStack.push("Work") { TaskForm(projects, pj.id, { PageStack.back() }, taskId = t.id, initialTitle = t.title) }
                                }
                                MiniPill("Archive", null) {
                                    problem.value = null
                                    // The done callback is empty: the row changes only when
                                    // Pulse's state does.
                                    scope.launch { archiveTask(t.id, {}, problem) }
                                }
                            }
                        }
                    }
                }
                Column(Modifier.width(sdp(380f))) {
                    BSectionTitle("Shipped lately", Modifier.padding(top = sdp(22f), bottom = sdp(6f)))
                    // Only the first 12 show. ts is taken as epoch milliseconds and turned into a
                    // day by SearchIndex.
                    val recent = p.progress?.recent.orEmpty()
                    if (recent.isEmpty()) T("Nothing shipped lately.", Look.inter(13.5f), Look.ink3)
                    recent.take(12).forEachIndexed { i, r ->
                        if (i > 0) BHairline()
                        Column(Modifier.padding(vertical = sdp(8f)), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                            T(r.title ?: "A task", Look.inter(14f, W.Medium), Look.ink, maxLines = 1)
                            T(listOfNotNull(r.projectName, r.ts?.let { SearchIndex.day(Instant.ofEpochMilli(it.toLong())) }).joinToString(" · "),
                                Look.inter(12.5f), Look.ink3, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
