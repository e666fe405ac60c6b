/*
 * Tests the work page's task archiving and task form against a Stand that serves the Pulse API on
 * port 14477, and checks the order projects are listed in. Each Pulse test points Addresses.pulse
 * at that port, and the AfterTest hook puts the run's own address back so later tests are
 * unaffected. The Stand is seeded with a JSON body for every API path the page reads. After each
 * action the test parses st.data() to see what Pulse now holds.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.data.StateProject
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.Screen
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The work page's task archiving against a Pulse stand-in, and its project order. */
class WorkTest {
    // Where the test run points at Pulse; a test that points elsewhere puts it back.
    private val pulseAt = Addresses.pulse
    @AfterTest fun putPulseBack() { Addresses.pulse = pulseAt }

    /**
     * The block is pinned to Unit so the test method returns Unit whatever the block's last
     * expression is.
     */
    @Test fun `archiving a task moves it to Pulse's archive, then the page carries on`() = runBlocking<Unit> {
        Stand("data.mjs", 14477, """{"api/today": {}, "api/money": {}, "api/stats": {}, "api/progress": {"recent": [], "projects": []}, "api/state": {"projects": []}, "api/clients": {"clients": []},
            "api/tasks": {"tasks": [{"id": 7, "title": "Ship the export"}]}}""").use { st ->
            Addresses.pulse = "http://127.0.0.1:14477/"
            val problem = mutableStateOf<String?>(null)
            var done = false
            // On success archiveTask calls the done callback and leaves problem null. The task
            // then moves out of the tasks list into api/tasks/archived.
            archiveTask(7, { done = true }, problem)
            assertTrue(done)
            assertNull(problem.value)
            val data = Json.parseToJsonElement(st.data()).jsonObject
            assertTrue(data["api/tasks"]!!.jsonObject["tasks"]!!.jsonArray.isEmpty())
            assertEquals(1, data["api/tasks/archived"]!!.jsonArray.size)
        }
    }

    @Test fun `from the window a task is archived`() {
        Stand("data.mjs", 14477, """{"api/today": {}, "api/money": {}, "api/stats": {}, "api/progress": {"recent": [], "projects": []},
            "api/clients": {"clients": []},
            "api/state": {"projects": [{"id": 1, "name": "Portal", "tasks": [{"id": 7, "title": "Ship the export", "status": "paused"}]}]},
            "api/tasks": {"tasks": [{"id": 7, "title": "Ship the export"}]}}""").use { st ->
            Addresses.pulse = "http://127.0.0.1:14477/"
            val b = Business("ixterio", "IxteRio", "")
            // Pulse is watched for the business and loaded before the page is drawn, so the task's
            // title is already there to wait for.
            runBlocking { Pulse.watch(b, this); Pulse.load() }
            Screen { WorkPage(b) }.use { s ->
                s.waitForText("Ship the export")
                s.press("Archive")
                // waitFor keeps re-reading the Stand's data until an archived list appears.
                s.waitFor("Pulse to archive the task") { "api/tasks/archived" in Json.parseToJsonElement(st.data()).jsonObject }
            }
        }
    }

    @Test fun `a new task with two steps, started, is made in Pulse through its page`() {
        Stand("data.mjs", 14477, """{"api/today": {}, "api/money": {}, "api/stats": {}, "api/progress": {"recent": [], "projects": []},
            "api/clients": {"clients": []}, "api/state": {"projects": []}, "api/tasks": {"tasks": []}, "api/items": {"items": []}}""").use { st ->
            Addresses.pulse = "http://127.0.0.1:14477/"
            // Project 2 is the one picked below, so the saved task must carry project_id 2.
            val projects = listOf(StateProject(1, "Portal", false, null, null, null, null, emptyList()),
                StateProject(2, "Cafe site", false, null, null, null, null, emptyList()))
            var done = false
            Screen { TaskForm(projects, null, { done = true }) }.use { s ->
                s.type(0, "Ship the export")
                s.press("Cafe site")
                // Each Add a step press adds a field after the title's field 0, so the two steps
                // are typed into fields 1 and 2.
                s.press("Add a step"); s.press("Add a step")
                s.type(1, "Write it"); s.type(2, "Test it")
                // The form's summary line shows the picked project, the step count and that the
                // task will be running.
                s.waitForText("Cafe site · 0 of 2 steps · running")
                s.press("Save")
                s.waitFor("the task made") { done }
            }
            val data = Json.parseToJsonElement(st.data()).jsonObject
            val task = data["api/tasks"]!!.jsonObject["tasks"]!!.jsonArray.single().jsonObject
            // toString gives the JSON text, so the number reads as "2" and the boolean below reads
            // as "true".
            assertEquals("2" to "Ship the export", task["project_id"].toString() to task["title"]!!.jsonPrimitive.content)
            assertEquals("true", task["resume"].toString())
            // Steps are matched to the task by task_id and keep the order they were typed in.
            assertEquals(listOf("Write it", "Test it"), data["api/items"]!!.jsonObject["items"]!!.jsonArray
                .map { it.jsonObject }.filter { it["task_id"] == task["id"] }.map { it["label"]!!.jsonPrimitive.content })
            runBlocking { Pulse.load() }
            // After a reload, Pulse reports the saved task as the one running today.
            assertEquals("Ship the export", Pulse.today?.running?.title)
        }
    }

    @Test fun `a task Pulse will not archive is reported and nothing is done`() = runBlocking<Unit> {
        // Nothing is started on this port, so the call fails. archiveTask then reports the failure
        // through problem and never calls done.
        Addresses.pulse = "http://127.0.0.1:9/"
        val problem = mutableStateOf<String?>(null)
        var done = false
        archiveTask(7, { done = true }, problem)
        assertFalse(done)
        assertTrue(problem.value!!.startsWith("Pulse would not archive it: "))
    }

    @Test fun `projects worked on most recently come first, unknown recency last`() {
        fun p(id: Int, recent: Double?) = StateProject(id, "p$id", false, null, null, recent, null, emptyList())
        // The sixth field is the recency. Projects sort 5.0 first, then 2.0, and the project with
        // no recency goes last.
        val sorted = listOf(p(1, 2.0), p(2, null), p(3, 5.0)).sortedWith(WorkProjectComparator())
        assertEquals(listOf(3, 1, 2), sorted.map { it.id })
    }
}
