/*
 * Loads chat search records, turning a null result into an empty list.
 */
package au.ixterio.vantage.pages

suspend fun loadChats(): List<SRecord> = SearchIndex.chatRecords().orEmpty()
