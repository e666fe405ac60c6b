package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.Cloud
import au.ixterio.vantage.net.CloudNumber
import au.ixterio.vantage.net.CloudPhone

// Registers the chosen number. `register()` can throw a `Cloud.Failure`
// carrying a `code`:
//  - `price_changed` clears the agreement, refetches the list and, if the
//    number is still offered, re-selects it and states the new monthly price;
//  - `taken` and `has_number` mark the number as dead (`taken` also drops it
//    from the list);
//  - any other code shows the failure's message.
// Any other exception shows a connection problem.
//
// `registering` goes true before the call and false in a `finally`.
suspend fun registerCloudNumber(
    business: Business,
    number: CloudNumber,
    registered: () -> Unit,
    registering: MutableState<Boolean>,
    sheetProblem: MutableState<String?>,
    chosen: MutableState<CloudNumber?>,
    agreed: MutableState<Boolean>,
    type: MutableState<String>,
    state: MutableState<String>,
    how: MutableState<String>,
    shownFor: MutableState<String>,
    numbers: MutableState<List<CloudNumber>>,
    dead: MutableState<Boolean>,
) {
    registering.value = true
    // Cleared first so a message from an earlier attempt doesn't stay on the sheet during this
    // one.
    sheetProblem.value = null
    try {
        CloudPhone.register(business, number)
        // Registered: close the sheet and let the caller react.
        chosen.value = null
        registered()
    } catch (f: Cloud.Failure) {
        when (f.code) {
            "price_changed" -> {
                // The agreement was for the old price, so it has to be given again.
                agreed.value = false
                // Refetch with the same query the page shows; a failed refetch
                // leaves the list as it is.
                val shown = shownFor.value
                val fresh = runCatching {
                    CloudPhone.find(
                        business,
                        type.value,
                        state.value,
                        how.value.takeIf { shown.isNotEmpty() },
                        shown,
                    ).numbers
                }.getOrNull()
                // Matched by `number` because the refetched entry carries the new price. It stays
                // null when the refetch failed, which falls back to the bare message.
                val again = fresh?.firstOrNull { it.number == number.number }
                if (fresh != null) numbers.value = fresh
                if (again != null) {
                    // Selecting the refetched entry, not `number`, makes the card show the new
                    // price.
                    chosen.value = again
                    // Tell the user the new price, not only show it on the card.
                    sheetProblem.value =
                        "${f.message} It's now ${CloudPhone.aud(again.monthly)} a month."
                } else {
                    sheetProblem.value = f.message
                }
            }
            // The number can't be had: stop offering it, and say so.
            "taken", "has_number" -> {
                dead.value = true
                sheetProblem.value = f.message
                if (f.code == "taken") {
                    // Compared by `number` rather than by object, so any entry with the same
                    // number is dropped.
                    numbers.value = numbers.value.filter { it.number != number.number }
                }
            }
            else -> sheetProblem.value = f.message
        }
    } catch (e: Exception) {
        sheetProblem.value = "Can't reach Vellumtide just now. Check the internet, then try again."
    } finally {
        registering.value = false
    }
}
