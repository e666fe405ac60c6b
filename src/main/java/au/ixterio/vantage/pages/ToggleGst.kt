/*
 * Forwards the entry's id to Books.toggleGst and returns its result.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.books.Books
import au.ixterio.vantage.books.Entry

suspend fun toggleGst(e: Entry) = Books.toggleGst(e.id)
