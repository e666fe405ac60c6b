/*
 * Shows a form page for creating or editing a task, keeping the title, chosen project, step list
 * and timer choice in remembered Compose state. The submit action sends the values to the app
 * state and then calls close. The project picker, steps list and timer toggle appear only when
 * creating; editing shows only the title field.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.StateTask
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3ToggleRow
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.MiniPill
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press

@Composable
private fun TaskForm(isNew: Boolean, task: StateTask?, close: () -> Unit, select: ((StateTask) -> Unit)?) {
    // The app state supplies the project list and receives addTask or updateTask on submit.
    val st = LocalAppState.current; val projects = st.projects
    var title by remember { mutableStateOf(task?.title ?: "") }
    // A new task defaults to the first project, or null when there are none; editing starts from
    // the task's own project.
    var projectId by remember { mutableStateOf(if (isNew) projects.firstOrNull()?.id else task?.projectId) }
    // Starts with one empty step so there is always a row to type into.
    val steps = remember { mutableStateListOf("") }
    // neverEqualPolicy makes every assignment count as a change, even when the value is the same.
    var startNow by remember { mutableStateOf(isNew, neverEqualPolicy()) }
    // A lambda, so it is re-evaluated with the current title and project on each recomposition;
    // editing needs only a non-blank title.
    val ok = { title.isNotBlank() && (if (isNew) projectId != null else true) }
    FormPage(if (isNew) "New task" else "Edit task", ok(), if (isNew) "Add task" else "Save task", {
        if (isNew) {
            // projectId!! relies on ok having required a project; the steps list is passed as it
            // stands, including any blank entries.
            st.addTask(title, projectId!!, startNow, steps)
        } else { st.updateTask(task!!.id, title, if (projectId == task.projectId) null else projectId) }
        close()
    }, close) {
        LabelledField("The outcome", "Add CSV export to the invoices page", title, { title = it })
        if (isNew) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Eyebrow("For which project")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    projects.forEach { p -> MiniPill(p.name, null, projectId == p.id) { projectId = p.id } }
                }
                // With no projects, projectId stays null and ok stays false, so this hint explains
                // why the form cannot submit.
                if (projects.isEmpty()) {
                    T("This business has no projects yet. Add one first.", Look.inter(12.5f), Look.ink3)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row {
                    Eyebrow("Steps")
                    Spacer(Modifier.weight(1f))
                    T("optional", Look.inter(11.5f), Look.ink3)
                }
                steps.indices.forEach { i ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        T((i + 1).toString(), Look.inter(12f, W.Semibold, tabular = true), Look.ink3, Modifier.width(16.dp))
                        Box(Modifier.weight(1f)) {
                            // Typing into the last filled step opens a fresh empty one below it
                            HouseField(if (i == 0) "Write the export code" else "Next step", steps[i], { steps[i] = it }) {
                                // For example, ["a"] becomes ["a", ""], but only when row i is the
                                // last row and is not blank.
                                if (i == steps.lastIndex && steps[i].isNotBlank()) {
                                    steps.add("")
                                }
                            }
                        }
                        // The remove button is hidden for a single row, so at least one step row
                        // always remains.
                        if (steps.size > 1) {
                            Box(Modifier.press { steps.removeAt(i) }) {
                                SF("xmark.circle.fill", 13f, Look.ink3)
                            }
                        }
                    }
                }
                // The manual add pill disappears once there are 30 steps.
                if (steps.size < 30) {
                    MiniPill("Add a step", "plus") { steps.add("") }
                }
            }
            B3ToggleRow("Start the timer now", null, startNow) { startNow = !startNow }
        }
    }
}
