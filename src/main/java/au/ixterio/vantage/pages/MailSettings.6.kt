package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import au.ixterio.vantage.net.str
import au.ixterio.vantage.ui.PageButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// This file holds part of the top-level functions of the mail settings page. This part has the
// take-off row of the email settings, and the save buttons with their actions for the names
// and template pages. The members below are declared in other parts and are used here:
//   private fun SetLink(title: String, color: Color, onClick: () -> Unit)
//   private fun emailCanTakeOff(main: String, own: List<JsonObject>, a: JsonObject): Boolean
//   private fun emailTakeOffAction(addr: String, takingOff: MutableState<Boolean>)
//   private fun namesWorking(working: MutableState<Boolean>): Boolean
//   fun setNamesWorking(working: MutableState<Boolean>, z: Boolean)
//   fun setNamesProblem(problem: MutableState<String?>, s: String?)
//   private fun setTemplateFrom(from: MutableState<String>, s: String)
//   private fun templateWorking(working: MutableState<Boolean>): Boolean
//   fun setTemplateWorking(working: MutableState<Boolean>, z: Boolean)
//   fun setTemplateProblem(problem: MutableState<String?>, s: String?)

// === Addresses ============================================================

/** Take-off link for one address, shown for a mailbox or for an address that can be taken off. */
@Composable
private fun emailSettingsRow(
    a: JsonObject, addr: String, main: String, own: List<JsonObject>,
    takingOff: MutableState<Boolean>,
) {
    if (str(a, "mailbox") != null || emailCanTakeOff(main, own, a)) {
        // Remembered per address, so recomposition hands SetLink the same onClick for the same
        // address.
        SetLink("Take off", onClick = remember(addr) { { emailTakeOffAction(addr, takingOff) } })
    }
}

// === Names ================================================================

@Composable
private fun RowScope.namesButtons(
    done: () -> Unit, scope: CoroutineScope, q: String,
    working: MutableState<Boolean>, problem: MutableState<String?>,
    rows: SnapshotStateList<JsonObject>, only: MutableState<Boolean>,
) {
    PageButton("Not now", onClick = done)
    // The label shows "Saving…" for as long as working is set.
    val s = if (namesWorking(working)) "Saving…" else "Save"
    // The lambda is rebuilt only when scope, q or done change. The state holders it captures are
    // read at click time, so it sees their current values.
    PageButton(s, "checkmark", true, remember(scope, q, done) {
        { namesSaveAction(scope, working, problem, q, done, rows, only) }
    })
}

private fun namesSaveAction(
    scope: CoroutineScope, working: MutableState<Boolean>,
    problem: MutableState<String?>, q: String, done: () -> Unit,
    rows: SnapshotStateList<JsonObject>, only: MutableState<Boolean>,
) {
    // Guard against a second save while one is running: a repeat tap while working is set does
    // nothing, so only one save coroutine is launched at a time.
    if (!namesWorking(working)) {
        // Working is set before the launch, so a tap that lands before the coroutine starts is
        // also ignored. The old problem is cleared so it does not show during the new attempt.
        setNamesWorking(working, true); setNamesProblem(problem, null)
        scope.launch(block = namesSaveBlock(q, done, rows, only, problem, working))
    }
}

// === Templates ============================================================

@Composable
private fun RowScope.templateButtons(
    done: () -> Unit, scope: CoroutineScope, q: String, t: JsonObject,
    working: MutableState<Boolean>, problem: MutableState<String?>,
    name: MutableState<String>, announcement: MutableState<String>,
    subject: MutableState<String>, text: MutableState<String>,
    from: MutableState<String>,
) {
    PageButton("Not now", onClick = done)
    val s = if (templateWorking(working)) "Saving…" else "Save"
    // Rebuilt only when scope, q, t or done change. The field states are read when the button is
    // pressed, so edits made since are saved.
    PageButton(s, "checkmark", true, remember(scope, q, t, done) {
        {
            templateSaveAction(
                scope,
                working,
                problem,
                q,
                done,
                t,
                name,
                announcement,
                subject,
                text,
                from
            )
        }
    })
}

private fun templateSaveAction(
    scope: CoroutineScope, working: MutableState<Boolean>,
    problem: MutableState<String?>, q: String, done: () -> Unit, t: JsonObject,
    name: MutableState<String>, announcement: MutableState<String>,
    subject: MutableState<String>, text: MutableState<String>, from: MutableState<String>,
) {
    // Same guard as the names save: while working is set, further taps are ignored.
    if (!templateWorking(working)) {
        setTemplateWorking(working, true); setTemplateProblem(problem, null)
        scope.launch(
            block = templateSaveBlock(
                q,
                done,
                t,
                name,
                announcement,
                subject,
                text,
                from,
                problem,
                working
            )
        )
    }
}

private fun templateFromChanged(a: String, from: MutableState<String>) {
    setTemplateFrom(from, a)
}
