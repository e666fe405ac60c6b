/*
 * Pairs a list of CloudNumber values with an optional CloudNumberSearch, which may be null.
 */
package au.ixterio.vantage.net

class CloudNumbers(
    val numbers: List<CloudNumber>,
    val search: CloudNumberSearch?,
)
