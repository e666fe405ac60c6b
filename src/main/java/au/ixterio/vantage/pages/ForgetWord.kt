/*
 * Hands the word to Books.forget and returns whatever it returns.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.books.Books

suspend fun forgetWord(word: String) = Books.forget(word)
