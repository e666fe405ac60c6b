/*
 * A project's id and name, with ms and outcomes both nullable.
 */
package au.ixterio.vantage.data

data class ProgProj(val id: Int, val name: String, val ms: Double?, val outcomes: Int?)
