/*
 * Pairs recent entries with ProgProj rows; neither list may be null.
 */
package au.ixterio.vantage.data

data class PulseProgress(val recent: List<Recent>, val projects: List<ProgProj>)
