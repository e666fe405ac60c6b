package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.books.Books
import au.ixterio.vantage.books.Entry

import kotlinx.coroutines.CoroutineScope

// Adds the new category, then books the entry under it.
suspend fun addCategoryAndChoose(
    name: String,
    e: Entry,
    scope: CoroutineScope,
    said: MutableState<String>,
) {
    // Runs before choose so the category already exists when the entry is booked.
    Books.addCategory(name)
    choose(scope, said, e, name)
}
