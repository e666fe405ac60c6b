package au.ixterio.vantage.pages

import au.ixterio.vantage.data.StateProject

// Most recent first; a project without msRecent counts as 0.
class WorkProjectComparator : Comparator<StateProject> {
    /**
     * Comparing b to a gives descending order, so 5.0 sorts before 2.0.
     */
    override fun compare(a: StateProject, b: StateProject): Int = compareValues(b.msRecent ?: 0.0, a.msRecent ?: 0.0)
}
