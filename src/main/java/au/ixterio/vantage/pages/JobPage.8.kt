package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.PageStack

// Value of the first fact with the given label, or null if there is none.
private fun sentenceFact(facts: List<BoxJobs.Fact>, label: String) =
    facts.firstOrNull { it.label == label }?.value

// Runs the one-click flow for the given kind; when the flow asks for it, the in-app
// ConnectPage is pushed. Either way the round is bumped once the flow finishes.
private fun connect(business: Business, round: MutableState<Int>, kind: String) {
    // The target is set before OneClickFlow.connect starts, so it is already in place when either
    // callback runs.
    BoxConnectors.setTarget(business)
    OneClickFlow.connect(
        kind = kind,
        onConnect = {
            PageStack.push("Back") {
                // remember keeps one onDone lambda across recompositions, so ConnectPage does not
                // get a new callback each time.
                ConnectPage(kind, onDone = remember {
                    {
                        PageStack.back()
                        round.value = round.value + 1
                    }
                })
            }
        },
        onDone = { round.value = round.value + 1 },
    )
}
