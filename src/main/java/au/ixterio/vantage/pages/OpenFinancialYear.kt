/*
 * Passes the given financial year to Books.open, returning its result.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.books.Books
import au.ixterio.vantage.books.FinancialYear

suspend fun openFinancialYear(year: FinancialYear) = Books.open(year)
