package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.pages.MoneySend.Bank
import au.ixterio.vantage.pages.MoneySend.Done
import au.ixterio.vantage.pages.MoneySend.Payee
import au.ixterio.vantage.pages.MoneySend.Schedule
import java.time.LocalDate

// Small helpers that read and write the remembered state values of the money send page.

private fun getLaterDay(laterDay: MutableState<LocalDate>): LocalDate = laterDay.value

/**
 * Assigning to value tells Compose that every composable that read this state must redraw. Each
 * setter below works the same way.
 */
private fun setLaterDay(laterDay: MutableState<LocalDate>, value: LocalDate) {
    laterDay.value = value
}

fun getRepeatOn(repeatOn: MutableState<Boolean>): Boolean = repeatOn.value

private fun setRepeatOn(repeatOn: MutableState<Boolean>, value: Boolean) {
    repeatOn.value = value
}

fun getEvery(every: MutableState<String>): String = every.value

private fun setEvery(every: MutableState<String>, value: String) {
    every.value = value
}

fun getUntil(until: MutableState<String>): String = until.value

private fun setUntil(until: MutableState<String>, value: String) {
    until.value = value
}

fun getUntilDay(untilDay: MutableState<LocalDate>): LocalDate = untilDay.value

private fun setUntilDay(untilDay: MutableState<LocalDate>, value: LocalDate) {
    untilDay.value = value
}

fun getCount(count: MutableState<String>): String = count.value

private fun setCount(count: MutableState<String>, value: String) {
    count.value = value
}

private fun getSentWhen(sentWhen: MutableState<String>): String = sentWhen.value

fun setSentWhen(sentWhen: MutableState<String>, value: String) {
    sentWhen.value = value
}

private fun getSchedules(schedules: MutableState<List<Schedule>>): List<Schedule> = schedules.value

/**
 * The list is read-only, so a change only reaches readers when a whole new list is assigned here.
 */
fun setSchedules(schedules: MutableState<List<Schedule>>, value: List<Schedule>) {
    schedules.value = value
}

private fun getCancelling(cancelling: MutableState<Schedule?>): Schedule? = cancelling.value

/**
 * Passing null clears the schedule held for cancelling.
 */
private fun setCancelling(cancelling: MutableState<Schedule?>, value: Schedule?) {
    cancelling.value = value
}

fun getNewName(newName: MutableState<String>): String = newName.value

private fun setNewName(newName: MutableState<String>, value: String) {
    newName.value = value
}

fun getNewBusiness(newBusiness: MutableState<Boolean>): Boolean = newBusiness.value

private fun setNewBusiness(newBusiness: MutableState<Boolean>, value: Boolean) {
    newBusiness.value = value
}

private fun getNewBsb(newBsb: MutableState<String>): String = newBsb.value

private fun setNewBsb(newBsb: MutableState<String>, value: String) {
    newBsb.value = value
}

private fun getNewAccount(newAccount: MutableState<String>): String = newAccount.value

private fun setNewAccount(newAccount: MutableState<String>, value: String) {
    newAccount.value = value
}

private fun getBankFor(bankFor: MutableState<Pair<String, Bank?>>): Pair<String, Bank?> = bankFor.value

/**
 * The text and the Bank travel as one Pair, so any reader sees both halves from the same write.
 * The Bank may be null while the text is set.
 */
private fun setBankFor(bankFor: MutableState<Pair<String, Bank?>>, value: Pair<String, Bank?>) {
    bankFor.value = value
}

private fun getChecked(checked: MutableState<Done?>): Done? = checked.value

/**
 * Passing null clears the held Done result.
 */
private fun setChecked(checked: MutableState<Done?>, value: Done?) {
    checked.value = value
}

fun getCheckId(checkId: MutableState<String>): String = checkId.value

private fun setCheckId(checkId: MutableState<String>, value: String) {
    checkId.value = value
}

fun getCheckedPayee(checkedPayee: MutableState<String>): String = checkedPayee.value

private fun setCheckedPayee(checkedPayee: MutableState<String>, value: String) {
    checkedPayee.value = value
}

private fun getAskingSave(askingSave: MutableState<Boolean>): Boolean = askingSave.value

private fun setAskingSave(askingSave: MutableState<Boolean>, value: Boolean) {
    askingSave.value = value
}

private fun getSeeded(seeded: MutableState<Boolean>): Boolean = seeded.value

private fun setSeeded(seeded: MutableState<Boolean>, value: Boolean) {
    seeded.value = value
}

fun getRemitOn(remitOn: MutableState<Boolean>): Boolean = remitOn.value

private fun setRemitOn(remitOn: MutableState<Boolean>, value: Boolean) {
    remitOn.value = value
}

fun getRemitEmail(remitEmail: MutableState<String>): String = remitEmail.value

private fun setRemitEmail(remitEmail: MutableState<String>, value: String) {
    remitEmail.value = value
}

fun getRemitMessage(remitMessage: MutableState<String>): String = remitMessage.value

private fun setRemitMessage(remitMessage: MutableState<String>, value: String) {
    remitMessage.value = value
}

private fun getFileNote(fileNote: MutableState<String>): String = fileNote.value

private fun setFileNote(fileNote: MutableState<String>, value: String) {
    fileNote.value = value
}

private fun getEditing(editing: MutableState<Payee?>): Payee? = editing.value

/**
 * Passing null clears the payee held for editing.
 */
private fun setEditing(editing: MutableState<Payee?>, value: Payee?) {
    editing.value = value
}

private fun getDeleting(deleting: MutableState<Payee?>): Payee? = deleting.value

/**
 * Passing null clears the payee held for deleting.
 */
private fun setDeleting(deleting: MutableState<Payee?>, value: Payee?) {
    deleting.value = value
}

private fun getBook(book: MutableState<List<Payee>>): List<Payee> = book.value

/**
 * As with schedules, the payee book changes only by assigning a new list.
 */
private fun setBook(book: MutableState<List<Payee>>, value: List<Payee>) {
    book.value = value
}

private fun getTold(told: MutableState<String>): String = told.value

private fun setTold(told: MutableState<String>, value: String) {
    told.value = value
}

private fun getAdding(adding: MutableState<String>): String = adding.value

fun setAdding(adding: MutableState<String>, value: String) {
    adding.value = value
}

fun getAddTo(addTo: MutableState<Boolean>): Boolean = addTo.value

private fun setAddTo(addTo: MutableState<Boolean>, value: Boolean) {
    addTo.value = value
}

private fun getAddAfterNo(addAfterNo: MutableState<Boolean>): Boolean = addAfterNo.value

fun setAddAfterNo(addAfterNo: MutableState<Boolean>, value: Boolean) {
    addAfterNo.value = value
}

private fun getPanel(panel: MutableState<String>): String = panel.value

private fun setPanel(panel: MutableState<String>, value: String) {
    panel.value = value
}

private fun getTab(tab: MutableState<String>): String = tab.value

private fun setTab(tab: MutableState<String>, value: String) {
    tab.value = value
}

private fun getClock(clock: MutableState<RingClock?>): RingClock? = clock.value

/**
 * The clock may be set to null, so readers must handle there being no RingClock.
 */
fun setClock(clock: MutableState<RingClock?>, value: RingClock?) {
    clock.value = value
}

/**
 * This only reads the Double. No setter for tick is declared in this file.
 */
private fun getTick(tick: MutableState<Double>): Double = tick.value
