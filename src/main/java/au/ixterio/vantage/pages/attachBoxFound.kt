/*
 * Applies a found box to the setup state: it derives the business and tool ids, saves a completed
 * plan at step 3, updates the shared state, then calls go with step 3.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxFound

suspend fun attachBoxFound(
    f: BoxFound,
    boxTools: MutableState<List<String>>,
    first: Boolean,
    found: MutableState<BoxFound>,
    needsAbn: MutableState<Boolean>,
    business: MutableState<Business>,
    step: MutableState<Int>,
) {
    val nb = boxBusiness(f)
    // This is set before the plan lambda runs, because the lambda reads boxTools.value as its
    // draftTools.
    boxTools.value = f.tools.map { it.id }
    // Replaces the saved plan with a fresh one rather than copying the previous state
    plan(first) {
        SetupPlan.Saved(
            step = 3,
            draftTools = boxTools.value,
            completed = true,
        )
    }
    found.value = f
    needsAbn.value = false
    business.value = nb
    go(step, first, 3)
}
