package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

import au.ixterio.vantage.books.Books
import au.ixterio.vantage.books.Entry

import java.io.File

// Files the receipt against the entry and reports the name it was filed as.
suspend fun fileReceipt(
    f: File,
    e: Entry,
    said: MutableState<String>,
) {
    // A null name means nothing was filed, so said keeps its earlier message.
    val s = Books.fileReceipt(f, e.id) ?: return
    said.value = "Filed as $s."
}
