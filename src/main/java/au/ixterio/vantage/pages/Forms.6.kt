/*
 * A Compose form collects a project name, brief and client for business b, then submits them
 * through Pulse.createProject. On success it calls done; on failure it shows the error in the
 * form. Local remembered state holds the fields, a problem message and a busy flag, and save reads
 * these before building the request map. The client chips list only clients that belong to b. Two
 * private helpers re-case all-caps names and group an 11-digit number into spaced blocks.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import kotlinx.coroutines.launch

@Composable
fun ProjectForm(b: Business, done: () -> Unit) {
  var name by remember { mutableStateOf("") }
  var about by remember { mutableStateOf("") }
  // Holds the chosen client's id, not its name, because Chips maps names to ids; it stays null
  // until a chip is picked.
  var client by remember { mutableStateOf<String?>(null) }
  var problem by remember { mutableStateOf<String?>(null) }
  var busy by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  // The ixterio business also owns clients that have no business set.
  val clients = (Pulse.clients.orEmpty()).filter { c ->
    if (b.id == "ixterio") (c.business ?: "ixterio") == "ixterio" else c.business == b.id
  }
  // The busy check skips a second submit while a request is running, and each attempt clears any
  // earlier problem first.
  fun save() { scope.launch { if (busy) return@launch; problem = ""
    if (name.trim().isEmpty()) { problem = "Name the project."; return@launch }
    if (client == null) { problem = "Choose a client for the project."; return@launch }
      // A blank brief is sent as null, the start and target dates are always null, the status is
      // fixed to active, and coords are copied from the business.
      val act = mapOf("name" to name.trim(), "about" to about.trim().ifBlank { null }, "clientId" to client, "startDate" to null, "targetDate" to null, "status" to "active", "coords" to b.coords)
      // busy is set only around the suspending create call; if the result has no error text, a
      // generic message is shown.
      busy = true; val r = Pulse.createProject(b.id, act); busy = false; if (r.success) done() else problem = r.error ?: "Couldn't create the project." } }
  FormPage("A new project", "", "Create it", problem, busy, ::save, done) {
    Box(Modifier.fillMaxWidth().border(1.dp, Brand.Line, RoundedCornerShape(8.dp)).background(Color(0xFFF7FBFA)).padding(12.dp)) {
      Txt("Projects are the managed-engagement spaces: a party of specific people, a shared board, a weekly update, checkpoints, risks. This one sits under a client's umbrella.", 11.sp, Brand.Muted)
    }
    Fld("Project name *", name, { name = it }, "e.g. Warehouse refit – phase 2")
    // assignment
    Txt("Works for *", 11.sp, Brand.Ink, FontWeight.Medium)
    // With no matching clients, client can never be set, so save always stops at the client check.
    if (clients.isNotEmpty()) {
      Txt("Client umbrella *", 11.sp, Brand.Ink, FontWeight.Medium)
      // associate keeps the last id for a repeated name, so two clients with the same name share
      // one chip.
      Chips(clients.map { it.name }, client, clients.associate { it.name to it.id }) { client = it }
      if (client == null) {
        Box(Modifier.fillMaxWidth().border(1.dp, Brand.Line, RoundedCornerShape(8.dp)).padding(12.dp)) {
          Txt("No client yet", 12.sp, Brand.Ink, FontWeight.SemiBold)
          Txt("Choose one above — a project must be assigned to a client.", 11.sp, Brand.Muted)
        }
      }
    } else {
      Box(Modifier.fillMaxWidth().border(1.dp, Brand.Line, RoundedCornerShape(8.dp)).padding(12.dp)) {
        Txt("No client yet", 12.sp, Brand.Ink, FontWeight.SemiBold)
        Txt("Add a client from Team — a project must be assigned to one.", 11.sp, Brand.Muted)
      }
    }
    Fld("About / brief", about, { about = it }, "Brief, scope or context")
  }
}

// Only all-caps names are re-cased; anything else is kept as typed.
private fun tidyName(s: String): String { if (s != s.uppercase()) return s
  val lc = s.lowercase()
  // For example, "ACME PTY LTD" becomes "acme pty ltd" and then "Acme Pty Ltd"; a double space
  // yields an empty word, which is kept.
  return lc.split(" ").joinToString(" ") { w -> when (w) { "pty" -> "Pty"; "ltd" -> "Ltd"; else -> w.replaceFirstChar { it.uppercase() } } } }

/**
 * "12345678901" becomes "12 345 678 901"; any other digit count returns the raw input unchanged,
 * separators included.
 */
private fun fmtAbn(raw: String): String = raw.filter { it.isDigit() }.let { if (it.length == 11) "${it.substring(0,2)} ${it.substring(2,5)} ${it.substring(5,8)} ${it.substring(8,11)}" else raw }
