package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import au.ixterio.vantage.model.Business

// The walk-in screen for a table. Its UI state lives in remembered holders, which
// are handed to the page content shown inside the shared TPage layout.
@Composable
private fun WalkInPage(b: Business, table: String) {
    // These holders survive recomposition but reset once the page leaves composition.
    val partySize = remember { mutableStateOf(2) }
    val guestName = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf<String?>(null) }
    val seatTable = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Cancelled when this page leaves composition, so any work launched from it stops with the
    // page.
    val scope = rememberCoroutineScope()
    TPage(b, 20f) {
        walkInPageLambda15(table, seatTable, scope, partySize, guestName, saving, showError)
    }
}
