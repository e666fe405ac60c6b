package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.int
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun TaskForm(managed: List<Project>, prefilledProjectId: Int?, done: () -> Unit, startNow: Boolean = true, taskId: Int? = null, initialTitle: String = "") {
    var title by remember { mutableStateOf(initialTitle) }
    var projectId by remember { mutableStateOf(prefilledProjectId) }
    val steps = remember { mutableStateListOf<String>() }
    // This shadows the parameter, which only seeds the first value; remember has no key, so a
    // later startNow argument is ignored, as are later title and project arguments.
    var startNow by remember { mutableStateOf(startNow) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Renames an existing task, or creates a new one with its non-empty steps as items,
    // then reloads Pulse and closes the form. Failures are shown as the problem text.
    fun save() {
        val t = title.trim()
        // Steps are trimmed and blanks dropped before launch, so edits made while saving are not
        // sent.
        val wanted = steps.map { it.trim() }.filter { it.isNotEmpty() }
        busy = true
        problem = null
        scope.launch {
            try {
                // Renaming sends only the title; steps, project and startNow are ignored.
                if (taskId != null) {
                    Pulse.post("api/tasks/$taskId/rename", buildJsonObject {
                        put("title", t)
                    })
                } else {
                    val pid = projectId ?: run {
                        problem = "Choose a project."
                        busy = false
                        // No request is made without a project, and busy is cleared so the form
                        // can be used again.
                        return@launch
                    }
                    val made = getObj(Pulse.post("api/tasks", buildJsonObject {
                        put("project_id", pid)
                        put("title", t)
                    }))
                    val id = made.int("id")
                    // Without an id in the reply, no steps are added and the task is not started,
                    // but the form still reloads and closes.
                    if (id != null) {
                        // Items are posted one at a time; if one fails, the task stays with the
                        // earlier items and the error is shown.
                        wanted.forEach { st ->
                            Pulse.post("api/items", buildJsonObject {
                                put("task_id", id)
                                put("label", st)
                            })
                        }
                        if (startNow) {
                            // The new task is set to paused and then resumed
                            Pulse.post("api/tasks/$id/status", buildJsonObject {
                                put("status", "paused")
                            })
                            Pulse.post("api/tasks/$id/resume")
                        }
                    }
                }
                Pulse.load()
                done()
            } catch (e: Exception) {
                // For example, "not found" becomes "Not found.".
                problem = (e.message ?: "Pulse said no").replaceFirstChar { it.uppercase() } + "."
                busy = false
            }
        }
    }
}

@Composable
fun ProjectForm(onDone: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var about by remember { mutableStateOf("") }
    var client by remember { mutableStateOf<Int?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
}
