/*
 * One recent entry keyed by numeric id; every other field may be null.
 */
package au.ixterio.vantage.data

data class Recent(val id: Int, val ts: Double?, val title: String?, val projectName: String?)
