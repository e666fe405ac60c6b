/*
 * A client record in which every field except the integer id may be null.
 */
package au.ixterio.vantage.data

data class PulseClient(val id: Int, val name: String?, val company: String?, val status: String?, val business: String?)
