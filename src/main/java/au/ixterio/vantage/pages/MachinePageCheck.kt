package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

// Ask for the machines again, bypassing the once-a-minute limit, then clear
// the checking flag.
suspend fun reloadMachines(checking: MutableState<Boolean>) {
    // Returns at once, without asking, if a load is already running.
    Machines.load(force = true)
    checking.value = false
}
