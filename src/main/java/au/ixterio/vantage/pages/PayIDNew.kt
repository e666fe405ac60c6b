/*
 * Holds Compose-observed state for the PayID dialog, so assigning any field triggers recomposition
 * of whatever reads it.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.pages.MoneySend.Client
import au.ixterio.vantage.pages.MoneySend.readPayID

/** A dialog for creating (or editing existing) PayIDs. */
class PayIDNew {
	var on by mutableStateOf(false)
	var edited by mutableStateOf<String?>(null)
	/**
	 * Derived rather than stored: readPayID parses the current text again on every access, so the
	 * result always follows text.
	 */
	val read get() = readPayID(text)
	var text by mutableStateOf("")
	var fromClient by mutableStateOf<Client?>(null)
	var picking by mutableStateOf(false)
	var search by mutableStateOf("")
	var clients by mutableStateOf<List<Client>?>(null)
	var unread by mutableStateOf(false)
}
