/*
 * Pairs a list of occurrences with an alert count that may be null.
 */
package au.ixterio.vantage.data

data class PulseMoney(val occurrences: List<Occurrence>, val alerts: Int?)
