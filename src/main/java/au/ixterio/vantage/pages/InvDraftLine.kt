package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

/** One editable draft line with a description and an amount. */
internal class InvDraftLine(what: String = "", amount: String = "") {
    /**
     * Random, fixed at creation, so lines with identical text still have distinct ids.
     */
    val id: String = UUID.randomUUID().toString()
    /**
     * Constructor arguments only seed the state; later edits go through these properties.
     */
    var what: String by mutableStateOf(what)
    var amount: String by mutableStateOf(amount)
}
