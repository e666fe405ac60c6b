package au.ixterio.vantage.pages

import au.ixterio.vantage.books.Books

import java.awt.Desktop

// Opens the receipt with the system's default app; failures are ignored.
suspend fun openReceiptFile(name: String) {
    // A null file ends the call without any message to the user.
    val f = Books.receiptFile(name) ?: return
    // runCatching discards any failure from the desktop or the opening app.
    runCatching { Desktop.getDesktop().open(f) }
}
