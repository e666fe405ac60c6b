/*
 * A series of StatDay entries plus nullable weekThisMs and weekThisDone values.
 */
package au.ixterio.vantage.data

data class PulseStats(val series: List<StatDay>, val weekThisMs: Double?, val weekThisDone: Int?)
