/*
 * Loads client search records, keeping null so callers can detect failure.
 */
package au.ixterio.vantage.pages

suspend fun loadClients(): List<SRecord>? = SearchIndex.clientRecords()
