/*
 * Calls Books.set with the entry's id and null, returning its result.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.books.Books
import au.ixterio.vantage.books.Entry

suspend fun clearCategory(e: Entry) = Books.set(e.id, null)
