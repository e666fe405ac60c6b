/*
 * Holds search panel state as Compose state; the panel starts open when VANTAGE_SEARCH is set.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business

object SearchPanel {
    val testQuery: String? = System.getenv("VANTAGE_SEARCH")
    var open by mutableStateOf(testQuery != null)
    var openClient by mutableStateOf<Int?>(null)

    /**
     * A null business gives false.
     */
    fun on(b: Business?) = b?.id == "ixterio"

}
