package au.ixterio.vantage.pages

import au.ixterio.vantage.books.Books

import java.awt.Desktop

// Opens the receipt with the system's default app; failures are ignored.
suspend fun openReceipt(r: String) {
    // No file from Books means nothing to open, so it returns quietly.
    val f = Books.receiptFile(r) ?: return
    // Swallows errors such as no desktop support or no default app.
    runCatching { Desktop.getDesktop().open(f) }
}
