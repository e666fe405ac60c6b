/*
 * Holds click and edit handlers that each copy the current settings with one field changed and
 * pass the result on. Setup-page handlers write through setDraft along with membFlag, while the
 * feature and table handlers go through set, putFeatures or putTable. The remove handlers call
 * present only after set has received the new settings. The save handler reads the draft, checks
 * the can flag and marks saving before it launches setupSaveJob in the given scope.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click and edit handlers for the tables setup page, the feature editor and the table editor.
// Each one builds new settings and hands them to the setter.

/** Starts saving the current draft when saving is allowed. */
private fun setupSaveAction(
    can: Boolean, scope: CoroutineScope, draft: MutableState<Tables.Settings?>,
    saving: MutableState<Boolean>, problem: MutableState<String?>,
    s0: MutableState<Tables.Settings?>, saved: MutableState<Boolean>,
) {
    // With no draft the handler returns before checking can, so the saving flag is left untouched.
    val d = draftSettings(draft) ?: return
    if (!can) return
    // The flag is set before launch, so saving is already true when this function returns, before
    // the job starts.
    setSaving(saving, true)
    scope.launch {
        setupSaveJob(d, problem, saving, s0, saved)
    }
}

// --- Setup page: handlers + editors -------------------------------------------------------------

/** Setup-page click + edit-apply handlers (one small lambda each, kept out of the page). */
private fun setupToggleOn(d: Tables.Settings, draft: MutableState<Tables.Settings?>, membFlag: MutableState<Boolean>) {
    setDraft(draft, membFlag, d.copy(on = !d.on))
}

private fun setupWalkway(d: Tables.Settings, draft: MutableState<Tables.Settings?>, membFlag: MutableState<Boolean>) {
    setDraft(draft, membFlag, Tables.walkwayLayout(d))
}

private fun setupLengthChange(
    d: Tables.Settings, i: Int, draft: MutableState<Tables.Settings?>,
    membFlag: MutableState<Boolean>, m: Int,
) {
    // Only the entry at index i changes. With lengths [a, b, c], i = 1 and m = 5, the result is
    // [a, b.copy(value = 5), c]. An i outside the list leaves every entry as it was.
    val nl = d.lengths.mapIndexed { j, x -> if (j == i) x.copy(value = m) else x }
    setDraft(draft, membFlag, d.copy(lengths = nl))
}

private fun setupLengthValue(
    d: Tables.Settings, draft: MutableState<Tables.Settings?>, membFlag: MutableState<Boolean>, it: Int,
) {
    // Sets count, not an entry of lengths.
    setDraft(draft, membFlag, d.copy(count = it))
}

private fun setupDepositToggle(
    d: Tables.Settings, dep: Tables.Deposit, draft: MutableState<Tables.Settings?>, membFlag: MutableState<Boolean>,
) {
    // The new deposit is built from dep, not from d.deposit.
    setDraft(draft, membFlag, d.copy(deposit = dep.copy(on = !dep.on)))
}

private fun setupDepositAmount(
    d: Tables.Settings, dep: Tables.Deposit, draft: MutableState<Tables.Settings?>, membFlag: MutableState<Boolean>, it: Int,
) {
    // The input is multiplied by 100 before it is stored, so 25 becomes 2500.
    setDraft(draft, membFlag, d.copy(deposit = dep.copy(amount = it * 100)))
}

private fun setupDepositWeeks(
    d: Tables.Settings, dep: Tables.Deposit, draft: MutableState<Tables.Settings?>, membFlag: MutableState<Boolean>, it: Int,
) {
    setDraft(draft, membFlag, d.copy(deposit = dep.copy(weeks = it)))
}

private fun setupDepositMonths(
    d: Tables.Settings, dep: Tables.Deposit, draft: MutableState<Tables.Settings?>, membFlag: MutableState<Boolean>, it: Int,
) {
    setDraft(draft, membFlag, d.copy(deposit = dep.copy(months = it)))
}

/** Feature-card + table-card edit/action lambdas. */
private fun featureNameChange(
    f: Tables.Feature, set: (Tables.Settings) -> Unit, d: Tables.Settings,
    fl: List<Tables.Feature>, i: Int, it: String,
) { putFeatures(set, d, fl, i, f.copy(name = it.take(30))) }

/**
 * Removes index i from fl rather than from d.features, then calls present after set.
 */
private fun featureRemove(
    set: (Tables.Settings) -> Unit, d: Tables.Settings, fl: List<Tables.Feature>,
    present: () -> Unit, i: Int,
) { set(d.copy(features = fl.filterIndexed { j, _ -> j != i })); present() }

/**
 * Names are clipped with take(30), so a 40-character input keeps its first 30 characters.
 */
private fun tableNameChange(
    t: Tables.Table, set: (Tables.Settings) -> Unit, d: Tables.Settings, i: Int, it: String,
) { putTable(set, d, i, t.copy(name = it.take(30))) }

private fun tableCapacity(
    t: Tables.Table, set: (Tables.Settings) -> Unit, d: Tables.Settings, i: Int, it: Int,
) { putTable(set, d, i, t.copy(capacity = it)) }

/**
 * A new short name also clears x and y, so the table loses its position.
 */
private fun tableShortName(
    t: Tables.Table, sh: String, set: (Tables.Settings) -> Unit, d: Tables.Settings, i: Int,
) { putTable(set, d, i, t.copy(shortName = sh, x = null, y = null)) }

private fun tableNoRotation(t: Tables.Table, set: (Tables.Settings) -> Unit, d: Tables.Settings, i: Int) {
    putTable(set, d, i, t.copy(rotation = null))
}
/**
 * Rotation is always set to 90 here, while tableNoRotation sets it to null.
 */
private fun tableRotate(t: Tables.Table, set: (Tables.Settings) -> Unit, d: Tables.Settings, i: Int) {
    putTable(set, d, i, t.copy(rotation = 90))
}
private fun tableClearPosition(t: Tables.Table, set: (Tables.Settings) -> Unit, d: Tables.Settings, i: Int) {
    putTable(set, d, i, t.copy(x = null, y = null))
}

/** Removes table [i] and drops every join that pointed at it. */
private fun tableRemove(
    set: (Tables.Settings) -> Unit, d: Tables.Settings, present: () -> Unit, i: Int, t: Tables.Table,
) {
    // The table is chosen by index i, but joins are matched by t.id. With tables [A, B, C], i = 1
    // and t = B, the result is [A, C], and B's id is gone from both joins lists.
    val dropped = d.tables.filterIndexed { j, _ -> j != i }
        .map { u -> u.copy(joins = u.joins.filter { it != t.id }) }
    set(d.copy(tables = dropped)); present()
}
