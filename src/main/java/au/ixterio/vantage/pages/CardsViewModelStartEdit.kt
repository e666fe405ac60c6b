/*
 * Fetches the card's current controls and copies them into the editor's fields. The per-charge cap
 * is split from the other caps, the dates become local days, and the lists become sets. The
 * fetched result is kept in ctl and edLoaded.
 */
package au.ixterio.vantage.pages

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

// The editor opens with the card's controls as they stand. The answer is
// dropped if the editor for this card is no longer the one open.
internal suspend fun CS.startEdit(scope: CoroutineScope, c: AirwallexCards.Card) {
    val got = AirwallexCards.controls(c.id, c.src)
    if (!scope.isActive || panel != CPanel.Edit || screen != CScreen.Card(c.id)) return
    if (got == null) { edFailed = true; return }
    ctl[c.id] = got

    val caps = got.limits.orEmpty()
    edLimits.clear()
    // A cap with interval PER_TRANSACTION goes to edPer instead. For example, caps DAILY 50 and
    // PER_TRANSACTION 10 give one EditLim row plus edPer "10.00", if f2 formats to two places.
    edLimits.addAll(caps.filter { it.interval != "PER_TRANSACTION" }
        .map { EditLim(CW.f2(it.amount), it.interval) })
    edPer   = caps.firstOrNull { it.interval == "PER_TRANSACTION" }
        ?.let { CW.f2(it.amount) }.orEmpty()

    val from = CW.instant(got.from)?.withZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()
    val to   = CW.instant(got.to  )?.withZoneSameInstant(ZoneId.systemDefault())?.toLocalDate()
    // A missing date switches its toggle off, and the picker then starts at today or one month
    // from today.
    edFromOn = from != null; edFrom = from ?: LocalDate.now()
    edToOn   = to   != null; edTo   = to   ?: LocalDate.now().plusMonths(1)

    edMerchants = got.merchants.orEmpty()
    edCats      = got.categories.orEmpty().toSet()
    edTypes     = got.types ?: AirwallexCards.Types()
    edCur       = got.currency ?: c.currency ?: "AUD"

    edContacts = got.contacts.orEmpty().toSet()
    edLoaded   = got
}
