package au.ixterio.vantage.pages

import au.ixterio.vantage.books.Entry

/** Actions that can be taken on a book entry. */
internal class BookActions(
    val choose: (Entry, String?) -> Unit,
    val clear: (Entry) -> Unit,
    val newCategory: (Entry) -> Unit,
    val toggleGst: (Entry) -> Unit,
    val receipt: (Entry) -> Unit,
)
