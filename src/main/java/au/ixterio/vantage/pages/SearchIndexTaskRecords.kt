/*
 * Builds task search records from two concurrent fetches, taskToday() and taskProgress().
 * Still-open tasks come first, then recently shipped ones, and the list is not sorted here.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.net.dbl
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun taskRecords(scope: CoroutineScope): List<SRecord> {
    // Both sources are fetched concurrently.
    val t = scope.async { taskToday() }
    val r = scope.async { taskProgress() }
    // Open tasks carry no date. The subtitle joins project name and status with " · " and drops
    // whichever is missing. The "task" id prefix keeps these ids apart from shipped entries that
    // share a numeric id.
    val open = t.await().list("still_open").map { SRecord("task${it.int_("id")}", SKind.Task, it.str("title").orEmpty(), listOfNotNull(it.str("project_name"), it.str("status")).joinToString(" · "), null, who = it.str("project_name").orEmpty(), open = SOpen.Section(PanelSection.Work)) }
    // Shipped entries take their date from the "ts" field via SearchIndex.ms.
    val recent = r.await().list("recent").map { SRecord("shipped${it.int_("id")}", SKind.Task, it.str("title").orEmpty(), "Shipped · ${it.str("project_name").orEmpty()}", SearchIndex.ms(it.dbl("ts")), who = it.str("project_name").orEmpty(), open = SOpen.Section(PanelSection.Work)) }
    return open + recent
}
