package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.BoxFound

/** Load a box found during setup into the wizard's fields: its business, its tool IDs and the saved plan. */
internal suspend fun loadSetupBusiness(f: BoxFound, boxTools: MutableState<List<String>>, first: Boolean, found: MutableState<BoxFound?>,
                                       needsAbn: MutableState<Boolean>, business: MutableState<Business?>,
                                       plan: (Boolean, (SetupPlan) -> SetupPlan) -> Unit) {
    val nb = boxBusiness(f)
    boxTools.value = f.tools.map { it.id }
    // Must run after the tools are set: the saved plan reads boxTools.value, so swapping the lines
    // would save the previous tool IDs.
    plan(first) { SetupPlan.Saved(step = 1, tools = boxTools.value, fromBox = true) }
    found.value = f
    needsAbn.value = false                                            // found it, so no ABN entry is needed
    business.value = nb
}
