package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.data.StateProject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The work page's task archiving against a Pulse stand-in, and its project order. */
class WorkTest {
    @Test fun `archiving a task moves it to Pulse's archive, then the page carries on`() = runBlocking {
        Stand("data.mjs", 14477, """{"api/tasks": {"tasks": [{"id": 7, "title": "Ship the export"}]}}""").use { st ->
            Addresses.pulse = "http://127.0.0.1:14477/"
            val problem = mutableStateOf<String?>(null)
            var done = false
            archiveTask(7, { done = true }, problem)
            assertTrue(done)
            assertNull(problem.value)
            val data = Json.parseToJsonElement(st.data()).jsonObject
            assertTrue(data["api/tasks"]!!.jsonObject["tasks"]!!.jsonArray.isEmpty())
            assertEquals(1, data["api/tasks/archived"]!!.jsonArray.size)
        }
    }

    @Test fun `a task Pulse will not archive is reported and nothing is done`() = runBlocking {
        Addresses.pulse = "http://127.0.0.1:9/"
        val problem = mutableStateOf<String?>(null)
        var done = false
        archiveTask(7, { done = true }, problem)
        assertFalse(done)
        assertTrue(problem.value!!.startsWith("Pulse would not archive it: "))
    }

    @Test fun `projects worked on most recently come first, unknown recency last`() {
        fun p(id: Int, recent: Double?) = StateProject(id, "p$id", false, null, null, recent, null, emptyList())
        val sorted = listOf(p(1, 2.0), p(2, null), p(3, 5.0)).sortedWith(WorkProjectComparator())
        assertEquals(listOf(3, 1, 2), sorted.map { it.id })
    }
}
