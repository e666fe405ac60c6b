package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import au.ixterio.vantage.pages.MoneySend.Acct
import au.ixterio.vantage.pages.MoneySend.Answer
import au.ixterio.vantage.pages.MoneySend.Attach
import au.ixterio.vantage.pages.MoneySend.Done
import au.ixterio.vantage.pages.MoneySend.Leftover
import au.ixterio.vantage.pages.MoneySend.PayID
import au.ixterio.vantage.pages.MoneySend.Payee
import au.ixterio.vantage.pages.MoneySend.Schedule
import au.ixterio.vantage.pages.MoneySend.To
import au.ixterio.vantage.pages.MoneySend.Way
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Saves a new or edited payee, reloads the address book afterwards and moves on
// to choosing the transfer.
private fun addPayee(
  airwallex: MoneyAccounts.Tool?, saveTool: MoneyAccounts.Tool, scope: CoroutineScope,
  busy: MutableState<Boolean>, noCheckOK: MutableState<Boolean>,
  said: MutableState<String?>, askingSave: MutableState<Boolean>,
  newName: MutableState<String>, editing: MutableState<Payee?>,
  newBusiness: MutableState<Boolean>, pid: PayIDNew, tools: List<MoneyAccounts.Tool>,
  got: MutableState<Map<String, MoneySend.Payees>>, book: MutableState<List<Payee>?>,
  leftovers: MutableState<List<Leftover>?>, newBsb: MutableState<String>,
  newAccount: MutableState<String>, checked: MutableState<Done?>, tJob: MutableState<Job?>,
  told: MutableState<String?>, removing: MutableState<Leftover?>,
  asking: MutableState<Boolean>, deleting: MutableState<Payee?>,
  adding: MutableState<String?>, addTo: MutableState<Boolean>, addAfterNo: MutableState<Boolean>,
  choosing: MutableState<Boolean>, cancelling: MutableState<Schedule?>,
  step: MutableState<String?>, checkId: MutableState<String?>,
  checkedPayee: MutableState<String?>, noCheckPayee: MutableState<String?>,
  to: MutableState<To?>, fromChosen: MutableState<Boolean>, later: MutableState<Boolean>,
  repeatOn: MutableState<Boolean>, number: Double?, from: MutableState<Acct?>,
  files: SnapshotStateList<Attach>, remitEmail: MutableState<String?>,
  remitOn: MutableState<Boolean>, remitMessage: MutableState<String?>,
  fileNote: MutableState<String?>, bsb: String, account: String, check: String?,
  noCheck: Boolean, payid: String?
) {
  // The busy flag blocks a second save while one is running, and saving without a check also needs
  // the user's confirmation.
  if (isBusy(busy) || (noCheck && !getNoCheckOk(noCheckOK))) return
  // A PayID payee can only be saved through airwallex; without that tool this returns before
  // anything is marked busy.
  val tool = if (payid != null) airwallex ?: return else saveTool
  val t = tool
  setBusy(busy, true); setSaid(said, null); setAskingSave(askingSave, false)
  val name = getNewName(newName).trim()
  val old = getEditing(editing)
  val body = if (payid != null) mutableMapOf("name" to name, "business" to
    if (getNewBusiness(newBusiness)) "true" else "false",
    "payid" to payid)
  else mutableMapOf("name" to name, "business" to
    if (getNewBusiness(newBusiness)) "true" else "false",
    "bsb" to bsb, "account" to account)
  // When noCheck is set, it is sent in place of the check; the check goes only when one is
  // present.
  if (noCheck) body["noCheck"] = "confirmed" else if (check != null) body["check"] = check
  scope.launch {
    //Finish saving even if this scope is cancelled meanwhile.
    when (val answer = withContext(NonCancellable) { saveAnswer(old, t, body) }) {
      is Answer.Ok -> {
        // The lookup of the saved payee below reads book.value, so the book is reloaded first.
        loadBook(tools, got, book, leftovers)
        // Busy stays on until the book has been reloaded.
        setBusy(busy, false)
        if (old != null) {
          /* An existing payee was edited: clear the form and go back to the "who" step. */
          setEditing(editing, null)
          setNewName(newName, ""); setNewBsb(newBsb, ""); setNewAccount(newAccount, "")
          setNewBusiness(newBusiness, false); setChecked(checked, null); pid.on = false
          pid.text = ""; pid.edited = null
          go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "who")
          // Returning here skips choosing a transfer after an edit.
          setTold(told, answer.value.note); return@launch
        }
        // For bank details the way is labelled from the form, e.g. bsb "062000" and account
        // "12345678" give "BSB 062-000, account ending 5678".
        val rp = payid?.let { MoneySend.readPayID(it) }
        //Build the way to pay from the details just saved.
        val way = if (payid != null) Way(answer.value.to ?: "", "AUD", "PayID " + (rp?.shown ?: payid), "AU",
          payidRegistered = "payid",
          payid = rp?.let { PayID(it.type, it.value) }, via = listOf("airwallex"))
        else Way(answer.value.to ?: "", "AUD", "BSB " + bsb.take(3) + "-" + bsb.takeLast(3) + ", account ending " + account.takeLast(4), "AU")
        //Prefer the address book's copy of the payee when it has a way to pay.
        val bookId = answer.value.book
        val bp = bookId?.let { b -> book.value?.firstOrNull { p -> p.id == b } }
        val bw = bp?.ways?.firstOrNull()
        // The book's copy is used only if it has at least one way; otherwise a payee is built from
        // the form, with an empty id when the answer has none.
        val p = if (bp != null && bw != null) bp else Payee(answer.value.id ?: "", name, newBusiness.value, listOf(way))
        val w = if (bp != null && bw != null) bw else way
        //Remember which check this payee passed, or that it was confirmed without one.
        setCheckId(checkId, if (noCheck) null else check)
        // noCheckPayee is cleared unless this payee was confirmed without a check.
        setCheckedPayee(checkedPayee, p.id); setNoCheckPayee(noCheckPayee, if (noCheck) p.id else null)
        pickTo(to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files, remitEmail, remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, cancelling, step, To.ToPayee(p, w), p)
      }
      is Answer.No -> { setBusy(busy, false); setSaid(said, answer.words) }
    }
  }
}
