package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Walk-in save action: skips the request while a save is running, marks saving as
// started, and then launches the save coroutine.
private fun saveWalkIn(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    table: String,
    sizeNum: MutableState<String>,
    name: MutableState<String>,
    seatedTime: MutableState<String>,
    problem: MutableState<String>
) {
    // The flag is set before launching, not inside the coroutine, so a repeat call arriving before
    // the coroutine starts is still skipped.
    if (isSaving(saving)) return; setSaving(saving, true); scope.launch(block = WalkInSaveAction(table, sizeNum, name, seatedTime, problem, saving))
}
