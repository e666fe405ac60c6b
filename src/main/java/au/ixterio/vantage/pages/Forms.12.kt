/*
 * Runs one client email send from shared Compose state: busy and problem are set synchronously,
 * then a coroutine renders, sends and logs in that order, with any caught exception ending the
 * chain early and every path clearing busy.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.net.AgentsApi
import au.ixterio.vantage.net.Http
import au.ixterio.vantage.net.int_
import au.ixterio.vantage.net.obj
import au.ixterio.vantage.net.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Renders the email through the preview endpoint, sends what it returns, then records a note on
// the client. Recording the note is best effort: its failure does not count as a send failure.
private fun writeToClientFire(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  problem: MutableState<String?>,
  ev: String,
  address: String,
  first: String,
  paragraphs: List<String>,
  sender: MutableState<String>,
  subject: MutableState<String>,
  headline: MutableState<String>,
  blurb: MutableState<String>,
  sent: MutableState<String>,
  c: JsonObject,
) {
  // Set before launching so the UI reflects the busy state right away, and any earlier error is
  // cleared for this attempt.
  busy.value = true
  problem.value = null
  scope.launch {
    try {
      val drawn = Http.json(
        "POST", Http.join(ev, "api/email/preview"),
        body = writeToClientFields(address, first, paragraphs, sender, subject, headline, blurb),
        timeout = 25L,
      ).obj
      AgentsApi.request("POST", "mail/send?business=acmeco", buildJsonObject {
        put("from", sender.value)
        // Falls back to the typed address and subject when the preview omits them, while body and
        // html fall back to empty strings.
        put("to", drawn.str("to") ?: address)
        put("subject", drawn.str("subject") ?: subject.value)
        put("body", drawn.str("text") ?: "")
        put("html", drawn.str("html") ?: "")
      }, 90L)
      // Reached only when the send request returns without throwing.
      sent.value = "Sent to $address"
      // runCatching keeps a note failure out of the catch below, so the success message stays.
      runCatching {
        Pulse.post("api/clients/${c.int_("id")}/facts", buildJsonObject {
          put("kind", "note")
          put("text", "Emailed: ${subject.value}")
          put("source", "vantage")
        })
      }
    } catch (e: Exception) {
      // A null message leaves problem null, so such failures show no text.
      problem.value = e.message
    }
    busy.value = false
  }
}
