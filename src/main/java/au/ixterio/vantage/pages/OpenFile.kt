/*
 * Stores the string that saveAndOpen returns for an attachment in problem.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

private suspend fun openFile(f: Att, problem: MutableState<String>) {
    val fileProblem = saveAndOpen(f)
    problem.value = fileProblem
}
