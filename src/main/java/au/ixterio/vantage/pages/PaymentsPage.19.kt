package au.ixterio.vantage.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Payments. Every payment the firm has sent someone to be paid, and its real
 * state. Nothing is listed as paid because a link was made: a link that has not
 * been paid is owed, however many times it was sent. Anything that has failed
 * is on top and is never treated as done while it sits there.
 */
@Composable
internal fun PaymentsPage(k: Core) {
  val st = state(k) { PS() }
  Guard(k, st) { payGate(k) }
  Shell(k, "Payments") {
    when {
      // While loading, syncing picks which wait message shows.
      st.loading -> MLoading(if (st.syncing) "Checking Stripe\u2026" else "Loading\u2026")
      st.failed -> MError(st.problem ?: "Couldn't load payments.", "Try again") { st.load(k) }
      else -> Payments(k, st)
    }
  }
}

/** The firm has not been granted payments by its manager, so there is no path in. */
@Composable
private fun payGate(k: Core) {
  Shell(k, "Payments") {
    MPageHead("Payments")
    MDenied("Ask your manager",
      "Payments isn't switched on for your firm. Ask a manager to turn it on in Admin. When it is, Vantage can link this page to Stripe and start taking payments.",
      k)
  }
}

/** The shape the payment arrives in, labelled upright, so it reads as a button. */
@Composable
private fun HostedChoice(st: PS, value: String, label: String) {
  // Only the choice matching st.hosted is drawn semibold, accented and underlined.
  val underline = st.hosted == value
  // Keyed on st and value so each choice keeps one click handler across recompositions. The
  // trailing Unit makes the lambda fit onClick.
  val pick = remember(st, value) { { st.hosted = value; Unit } }
  // Clipping comes before clickable so the press ripple keeps the rounded corners. The 44dp
  // minimum height keeps a short label easy to tap.
  Box(Modifier.defaultMinSize(minHeight = 44.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = pick).padding(horizontal = 4.dp)) {
    Text(label, fontSize = 13.sp, fontWeight = if (underline) FontWeight.SemiBold else FontWeight.Normal,
      color = if (underline) MPalette.accent else MPalette.ink, textDecoration = if (underline) TextDecoration.Underline else TextDecoration.None, maxLines = 1)
  }
}

/**
 * Payment failed. Shows why, said plainly, with the one action that gets it
 * done: a new pay link for the customer.
 */
@Composable
private fun Failed(st: PS, x: StripePage.Pay) {
  MNeed("creditcard", "Payment failed",
    x.failure ?: "The card was declined",
    "Stripe doesn't try a pay link again by itself. A new link lets ${PW.first(x.who)} pay with another card.") {
    // The button hides while this payment's fix panel is open, so the panel cannot be opened
    // twice.
    if (st.panel != Panel.Fix(x.id)) {
      MButtons {
        MBtn("Send a new pay link", "link", true, onClick = { st.open(Panel.Fix(x.id), x) })
      }
    }
  }
  // st.panel holds one panel, so at most one failed payment shows its fix panel at a time.
  if (st.panel == Panel.Fix(x.id)) FixPanel(st, x)
}

/**
 * The new pay link for a failed payment, drafted plainly. Nothing is made until
 * the button is pressed: with an email the link is mailed to the customer,
 * without one it is made and copied.
 */
@Composable
private fun FixPanel(st: PS, x: StripePage.Pay) {
  MPanel(problem = st.problem) {
    MLab((x.email?.let { "Email to $it" } ?: "A new pay link") + " · drafted for you, nothing is sent until you press Send", true)
    MEditor(st.draft, { st.draft = it })
    MHint("The link is a new Stripe pay link for ${PW.money(x.amount)}, made when you press Send.")
    MButtons {
      // With an email the draft is mailed through makeAndSend. Without one the link is only made
      // and its url copied.
      x.email?.let { to ->
        MBtn(if (st.busy) "Sending…" else "Send", "paperplane", true, busy = st.busy, onClick = {
          st.makeAndSend(x.amount, x.what ?: x.ref ?: "Payment", x.who ?: "Customer", to,
            x.who, "A new link for your payment", st.draft, false, false,
            okText = { "New pay link emailed to $to." })
        })
      } ?: MBtn(if (st.busy) "Making…" else "Make the link", "link", true, busy = st.busy,
        onClick = { st.run("paylink", mapOf("amount" to x.amount, "what" to (x.what ?: x.ref ?: "Payment"), "who" to (x.who ?: "Customer"))) { d ->
        d.url?.let { u -> st.copy(u) }
        "Pay link made and copied, ready to paste."
      } })
      // Clearing problem as well stops this draft's error from showing on the next panel opened.
      MBtn("Cancel", plain = true, onClick = { st.panel = null; st.problem = null })
    }
  }
}
