package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Addresses
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.getObj
import au.ixterio.vantage.net.list
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

fun scopeReload(select: String? = null) {
  kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
    // A failed fetch is swallowed and the previous client list is kept.
    runCatching {
      val o = Http.json("GET", Http.join(Addresses.evaluator, "api/clients"),
        mapOf("X-Pulse-Actor" to "Avery (Vantage)"))
      QuoteStore.clients = getObj(o).list("clients")
    }
    val id = select ?: QuoteStore.client?.str("id")
    // If the id is not in the list, the current client object is kept.
    QuoteStore.client = QuoteStore.clients.firstOrNull { it.str("id") == id } ?: QuoteStore.client
  }
}

private fun hasGroup(services: List<JsonObject>, id: String): Boolean =
  services.any { it.str("group") == id }

private fun toggleService(st: QuoteStore, scope: CoroutineScope, sid: String) {
  if (st.picked.contains(sid)) st.picked.remove(sid) else st.picked.add(sid)
  st.reprice(scope)
}

// Staff count is kept between 1 and 50; the service is picked as soon as it is adjusted.
private fun setStaff(st: QuoteStore, sid: String, scope: CoroutineScope, n: Int) {
  val next = n.coerceIn(1, 50)
  if (!st.picked.contains(sid)) st.picked.add(sid)
  if (next == st.staffCount && st.picked.contains(sid)) return
  st.staffCount = next
  // Drops the stored price for this service before repricing with the new count.
  st.prices.remove(sid)
  st.reprice(scope)
}

// The typed price includes 10% tax; the ex-tax amount is handed on.
private fun usePrice(typed: MutableState<String>, set: (Double) -> Unit, open: MutableState<Boolean>) {
  // Example: "$1,100" parses to 1100, which is handed on as 1000. Text that does not parse leaves
  // the dialog open.
  typed.value.replace("$", "").replace(",", "").toDoubleOrNull()?.let {
    set(it / 1.1)
    open.value = false
  }
}
