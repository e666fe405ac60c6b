/*
 * Applies a card's edits as up to four calls to AirwallexCards.act, in a fixed order: rename,
 * purpose, controls, cap. Each later call runs only while no earlier one has failed, and finished
 * steps add their sentences to done. Afterwards it clears busy and either leaves the panel open
 * with the problem or closes it and flashes the result.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.pages.AirwallexCards.Answer
import kotlinx.serialization.json.JsonObject

/**
 * Apply the edits that were actually made, and stop at the first one that fails.
 *
 * We say what landed and what did not, and leave the panel open on a partial save.
 */
internal class SaveCardEditJob(
    private val name: String,
    private val c: AirwallexCards.Card,
    private val purpose: String?,
    private val controls: JsonObject?,
    private val cap: Map<String, String>?,
    private val viewModel: CS,
    private val back: CS.Undo,
) {
    /**
     * Rename is tried only when name differs from c.name. A purpose problem counts as a failure,
     * but controls and cap problems are only warnings, and a controls warning wins over a cap one.
     */
    suspend fun run() {
        val done = ArrayList<String>()
        var fail: String? = null
        var warn: String? = null

        if (name != c.name) when (val r = AirwallexCards.act("rename", mapOf("card" to c.id, "name" to name), c.src)) {
            is Answer.Ok -> done.add("Renamed to $name.")
            is Answer.No -> fail = r.message
        }
        if (fail == null && purpose != null) when (val r = AirwallexCards.act("purpose", mapOf("card" to c.id, "purpose" to purpose), c.src)) {
            is Answer.Ok -> {
                // A problem reported with the purpose change stops the save.
                val w = r.value.problem
                if (w != null) fail = w else done.add("Purpose set to ${CW.purpose(purpose) ?: purpose}.")
            }
            is Answer.No -> fail = r.message
        }
        if (fail == null && controls != null && controls.isNotEmpty()) when (val r = AirwallexCards.act(
            "controls", mapOf("card" to c.id), c.src, mapOf("controls" to controls))) {
            is Answer.Ok -> { done.add("Controls saved in ${AirwallexCards.nameOf(c.src)}."); warn = r.value.problem }
            is Answer.No -> fail = r.message
        }
        if (fail == null && cap != null) when (val r = AirwallexCards.act("limit", cap, c.src)) {
            is Answer.Ok -> { done.add("The cap is saved."); warn = warn ?: r.value.problem }
            is Answer.No -> fail = r.message
        }

        viewModel.busy = false
        if (fail != null) {
            // For example, a rename that lands followed by a failed purpose call gives "Renamed to
            // X. Then: " plus the failure message.
            viewModel.problem = if (done.isEmpty()) fail else done.joinToString(" ") + " Then: " + fail
        } else {
            viewModel.panel = null
            val t = done.joinToString(" ")
            // A warning replaces the saved text for the card, and no undo is stored on this path.
            if (warn != null) {
                viewModel.warning[c.id] = warn
                viewModel.said.remove(c.id)
                viewModel.flash(warn)
            } else {
                viewModel.warning.remove(c.id)
                viewModel.said[c.id] = t; viewModel.flash(t)
                // Keep how it was, so it can be put back.
                if (back.name != null || back.purpose != null || back.controls != null || back.cap != null) {
                    // Nothing is stored when every field of back is null.
                    viewModel.undo[c.id] = back
                }
            }
        }
        // Both run whether the save failed or not.
        viewModel.spend.clear(); viewModel.round++
    }
}
