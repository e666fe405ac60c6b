package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection

@Composable
fun BoxCustomersPage(b: Business) = StoreLoader(
    b, "Customers", listOf("Customers", "New", "Came back"),
    "Newest first" to PanelSection.Customers.railIcon,
    { BoxStore.customers() },
) {
}

// Up to two initials from the name's words, otherwise the first letter of the e-mail ("?" if none).
private fun initials(p: BoxStore.Customer): String {
    // An empty name counts as missing, so the e-mail letter is used instead.
    val name = p.name?.takeIf { it.isNotEmpty() }
    // Empty pieces from doubled spaces are dropped, so "ann  lee" gives "AL".
    return name?.split(" ")?.filter { it.isNotEmpty() }
        ?.take(2)?.joinToString("") { it.first().toString() }?.uppercase()
        ?: (p.email ?: "?").take(1).uppercase()
}
