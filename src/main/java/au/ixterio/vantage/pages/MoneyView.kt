package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.net.Files

/// Which of the money view's sections is shown: "accounts", "coming" or "books", persisted across restarts.
///
/// Held in Compose state rather than read from the file each time, so the page recomposes when it changes.
object MoneyView {
    private const val FILE = "money-view"

    /// Older flag file; "1" in it means books. Read only as a fallback.
    private const val OLD = "money-shows-books"

    /**
     * Precedence: VANTAGE_MONEY_VIEW is taken as is, then VANTAGE_BOOKS, then the saved file, then
     * the older flag file, else "accounts".
     */
    private val viewState = mutableStateOf(
        System.getenv("VANTAGE_MONEY_VIEW") ?: when {
            // The older books flag still selects books.
            System.getenv("VANTAGE_BOOKS") == "1" -> "books"
            else -> {
                val file = Files.dir.resolve(FILE)
                // A missing file reads as blank, so it falls through to the older flag file.
                val saved = if (file.exists()) file.readText().trim() else ""

                when (saved) {
                    "accounts", "coming", "books" -> saved

                    // Nothing usable saved: fall back to the older flag file.
                    else -> if (Files.dir.resolve(OLD).let { it.exists() && it.readText().trim() == "1" }) "books" else "accounts"
                }
            }
        }
    )

    var view: String
        get() = viewState.value
        private set(value) {
            viewState.value = value
        }

    val books: Boolean get() = view == "books"

    fun show(v: String) {
        // Not checked against the three names.
        view = v

        // State first so the page moves at once; a failed write is ignored.
        runCatching { Files.writeKeepingOld(Files.dir.resolve(FILE), v) }
    }
}
