package au.ixterio.vantage.pages

import au.ixterio.vantage.pages.AirwallexCards.Answer

/**
 * Freeze every card at once. It does not stop at the first failure: it tries every card in the
 * list and reports how many actually froze.
 */
internal class FreezeAllCardsJob(
    private val list: List<AirwallexCards.Card>,
    private val viewModel: CS,
) {
    suspend fun run() {
        var done = 0
        // Only the last failure message is kept. Earlier ones are overwritten.
        var last: String? = null
        for (c in list) {
            when (val r = AirwallexCards.act("freeze", mapOf("card" to c.id), c.src)) {
                is Answer.Ok -> done++
                is Answer.No -> last = r.message
            }
        }
        // Busy clears only after every card has been tried.
        viewModel.busy = false
        viewModel.panel = null
        // An empty list counts as all done and reads "Froze all 0 cards".
        val s = if (done == list.size)
            "Froze all $done card${if (done == 1) "" else "s"}. Every charge on them is declined."
        else
            "Froze $done of ${list.size} cards. ${last ?: "Try the rest again."}"
        viewModel.flash(s)
        viewModel.round++
    }
}
