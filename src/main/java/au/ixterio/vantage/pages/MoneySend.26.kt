package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// editing anything after a check means the check has to run again
private fun edited(checked: MutableState<MoneySend.Done?>, busy: MutableState<Boolean>, askingSave: MutableState<Boolean>, noCheckOK: MutableState<Boolean>) {
  if (checked.value == null || busy.value) return
  checked.value = null
  askingSave.value = false
  noCheckOK.value = false
}

// a client row already has the name and maybe a pay id on it - the new payee
// is filled from it and has to be checked again
private fun fill(p: PayIDNew, newBusiness: MutableState<Boolean>, newName: MutableState<String>, checked: MutableState<MoneySend.Done?>, noCheckOK: MutableState<Boolean>, c: MoneySend.Client) {
  val person = c.name?.trim().orEmpty()
  val business = c.company?.trim().orEmpty()
  // The business flag is only ever turned on here, never off.
  if (person.isEmpty() && business.isNotEmpty()) newBusiness.value = true
  newName.value = if (newBusiness.value) business.ifEmpty { person } else person.ifEmpty { business }
  p.on = true
  p.text = c.first?.shown.orEmpty()
  p.fromClient = c
  p.picking = false
  p.search = ""
  checked.value = null
  noCheckOK.value = false
}

// looks the pay id up with the money tool; the answer only counts if the name,
// the pay id and the business flag are still what was sent
private fun checkPayID(air: MoneyAccounts.Tool?, p: PayIDNew, scope: CoroutineScope, busy: MutableState<Boolean>, said: MutableState<String?>, newName: MutableState<String>, newBusiness: MutableState<Boolean>, checked: MutableState<MoneySend.Done?>, noCheckOK: MutableState<Boolean>) {
  val a = air ?: return
  if (busy.value || p.read == null) return
  busy.value = true
  said.value = null
  // Snapshot of what is sent; the boolean is turned into text so the three values can be compared
  // as one list when the answer comes back.
  val sent = listOf(newName.value, p.text, newBusiness.value.toString())
  scope.launch {
    // The request runs to its end even if the scope is cancelled, so a check already sent is never
    // cut off halfway.
    val answer = withContext(NonCancellable) { checkPayIDRequest(a, p, newName.value, newBusiness.value) }
    // Cleared for both kinds of answer, before the sent values are compared.
    busy.value = false
    when (answer) {
      is MoneySend.Answer.Ok -> if (sent == listOf(newName.value, p.text, newBusiness.value.toString())) {
        checked.value = answer.value
        noCheckOK.value = false
      }
      is MoneySend.Answer.No -> said.value = answer.words
    }
  }
}

// opens a transfer and polls it every 3 seconds, up to 200 times, until it is final;
// opening another transfer or closing it cancels the polling
private fun openTransfer(scope: CoroutineScope, tJob: MutableState<Job?>, opened: MutableState<MoneySend.Transfer?>, openedFrom: MutableState<String>, openedLive: MutableState<Boolean>, said: MutableState<String?>, told: MutableState<String?>, step: MutableState<String>, transfers: MutableState<List<MoneySend.Transfer>?>, t: MoneySend.Transfer, back: String) {
  tJob.value?.cancel()
  opened.value = t
  openedFrom.value = back
  openedLive.value = false
  said.value = null
  told.value = null
  step.value = "transfer"
  // Without a kind there is nothing to poll, and the transfer stays as opened.
  val kind = t.kind ?: return
  tJob.value = scope.launch {
    repeat(200) {
      // The first poll runs at once; 200 polls 3 seconds apart give up after about 10 minutes.
      if (it > 0) delay(3000L)
      val now = MoneySend.transfer(kind, t.id)
      // only applied while the same transfer is still the one opened
      if (now != null && opened.value?.id == t.id) {
        opened.value = now
        openedLive.value = true
        // A null list stays null; only the row with the same id and kind is replaced.
        transfers.value = transfers.value?.map { if (it.id == t.id && it.kind == kind) now else it }
      }
      if (opened.value?.final == true) return@launch
    }
  }
}
