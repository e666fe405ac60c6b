package au.ixterio.vantage.pages

import au.ixterio.vantage.pages.AirwallexCards.Answer

/**
 * Runs one card action: call, clear busy, then flash the result or the problem.
 */
internal class RunCardActionJob(
    private val name: String,
    private val ask: Map<String, String>,
    private val src: String,
    private val viewModel: CS,
    private val card: String?,
    private val words: (AirwallexCards.Done) -> String,
    private val hadPanel: Boolean,
) {
    suspend fun run() {
        val r = AirwallexCards.act(name, ask, src)
        viewModel.busy = false
        // The panel closes only on success. A failure shows inside the panel if one was open,
        // otherwise it flashes.
        when (r) {
            is Answer.Ok -> {
                viewModel.panel = null
                // A problem reported with a successful action is kept as a warning on the card.
                val w = r.value.problem
                // A warning needs a card to attach to. Without one, the usual words are used.
                if (w != null && card != null) {
                    viewModel.warning[card] = w
                    // A card holds either a warning or said text, never both.
                    viewModel.said.remove(card)
                    viewModel.flash(w)
                } else {
                    val t = words(r.value)
                    if (card != null) viewModel.said[card] = t
                    viewModel.flash(t)
                }
            }
            is Answer.No -> if (hadPanel) viewModel.problem = r.message else viewModel.flash(r.message)
        }
        // Runs on success and failure alike.
        viewModel.spend.clear(); viewModel.round++
    }
}
