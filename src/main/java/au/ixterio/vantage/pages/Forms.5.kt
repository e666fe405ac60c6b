/*
 * Shows a form that either adds a task with steps and an optional time line, or renames and
 * archives an existing task, depending on whether a task id is given. All field values live in
 * remembered Compose state. The main action passes that state to taskFormSave, and archiving runs
 * taskFormArchive in a coroutine from the composition's scope. Each step row edits its own copy
 * and writes it back into the shared steps list, so the list holds what gets saved.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.data.StateProject
import au.ixterio.vantage.model.Business
import kotlinx.coroutines.launch

@Composable
fun TaskForm(b: Business, projects: List<StateProject>, taskId: Int? = null, projectId0: Int? = null, title0: String? = "", done: () -> Unit) {
    val title = remember { mutableStateOf(title0) }
    // Defaults to the given project id, then to the first project's id, and is null when there are
    // no projects.
    val pid = remember { mutableStateOf(projectId0 ?: projects.firstOrNull()?.id) }
    val steps = remember { mutableStateListOf("") }       // starts with one blank step row
    val goNow = remember { mutableStateOf(false) }        // start a time line once the task is added
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Decides the labels, the summary, the project picker and the step editor; only an existing
    // task gets the archive action.
    val isNew = taskId == null
    FormPage(
        title = if (isNew) "A new task" else "Rename the task",
        hint = if (isNew) "Name the outcome, then the steps." else "Name a clear outcome, 12 characters or more.",
        action = if (isNew) (if (goNow.value) "Add it and start" else "Add it") else "Save",
        problem = error.value, busy = busy.value,
        onAction = remember(scope, taskId, done) {
            { taskFormSave(steps, scope, title, busy, error, taskId, done, pid, goNow) }
        },
        done,
        onSecondary = taskId?.let { id ->
            "Archive it" to remember(scope, id, done) {
                {
                    // The coroutine runs in rememberCoroutineScope, so it is cancelled if the form
                    // leaves composition.
                    scope.launch { taskFormArchive(id, done, error) }
                    // The click lambda must return Unit, so the Job from launch is discarded.
                    Unit
                }
            }
        },
        if (isNew) @Composable {
            // one-line summary of what will be added
            val filled = steps.count { it.isNotBlank() }
            // Needs a non-blank title and a pid that matches a listed project; with no projects
            // pid is null, so the hint asks for a project.
            val ready = !title.value.isNullOrBlank() && projects.any { it.id == pid.value }
            Txt(
                if (!ready) "Name the task and pick a project."
                else if (goNow.value) "$filled steps — the time line starts once it is added."
                else "$filled steps.",
                11.sp, TextFaint,
            )
        } else null,
    ) {
        Plate {
            // Shown when there are two or more projects, or none; with exactly one project, pid
            // already holds its id from the default.
            if (isNew && (projects.size > 1 || (projects.isEmpty()))) ProjectPicker(projects, pid.value) { pid.value = it }
            FormField("Task", title, "fa-list-check")
            if (isNew) {
                Txt("Steps — how it gets done", 13.sp, TextDim)
                // Each row's state is remembered by index, so it takes the list value only when
                // first composed; after that the LaunchedEffect, keyed on the value, copies each
                // edit back, writing null as "".
                steps.forEachIndexed { idx, s ->
                    FormField(label = "Step ${idx + 1}", state = androidx.compose.runtime.remember(idx) { androidx.compose.runtime.mutableStateOf(s) }
                        .also { st -> androidx.compose.runtime.LaunchedEffect(st.value) { if (steps[idx] != st.value) steps[idx] = st.value ?: "" } },
                        // local copy of the step, written back to the list entry as it changes
                        icon = "fa-chevron-right", hint = if (idx == 0) "e.g., draft the outline" else null)
                }
                FormRow {
                    // Appends a blank row; blank steps are not counted in the summary.
                    GhostButton("Add a step", "fa-plus", fill = true) { steps.add("") }
                }
                // Tapping anywhere on the row flips goNow, just like the switch, which changes the
                // action label to "Add it and start".
                Row(Modifier.fillMaxWidth().background(Surface2, RoundedCornerShape(12.dp)).clickable { goNow.value = !goNow.value }.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Fa("fa-play", color = Teal, size = 13.sp)
                    Txt("Start a time line on this task", 13.sp, TextDim, Modifier.weight(1f))
                    Switch(checked = goNow.value, onCheckedChange = { goNow.value = it })
                }
                Txt("Vantage learns how long each step takes and shows you the gap.", 11.sp, TextFaint)
            }
        }
    }
}
