package au.ixterio.vantage.pages

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import au.ixterio.vantage.model.Business
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The Payments page's state and the actions the page calls on it.

internal class PS(val b: Business, val scope: CoroutineScope) {
  var tab by mutableStateOf("payments"); var screen by mutableStateOf<Screen?>(null)
  /**
   * Leaving for the list or a detail screen closes any open panel; other screens keep it. Every
   * move clears the last problem.
   */
  fun go(to: Screen?) { problem = null; if (to == null || to is Screen.Detail) panel = null; screen = to }
  /**
   * A receipt goes back to the detail of its own payment; every other screen goes back to the
   * list.
   */
  fun back() { val sc = screen; if (sc is Screen.Receipt) go(Screen.Detail(sc.id)) else go(null) }
  var q by mutableStateOf(""); var filter by mutableStateOf("all")
  var panel by mutableStateOf<Panel?>(null); var toast by mutableStateOf<String?>(null)
  var busy by mutableStateOf(false); var problem by mutableStateOf<String?>(null)
  val parts = mutableStateMapOf<String, StripePage.Part>()
  var round by mutableStateOf(0) // bumped after each action that goes through
  var currency = "aud"
  val said = mutableStateMapOf<String, String>() // what just happened, per id
  var amountText by mutableStateOf(""); var reason by mutableStateOf("Asked for it")
  var custom by mutableStateOf(""); var draft by mutableStateOf("")
  var what by mutableStateOf(""); var until by mutableStateOf(0)
  val files = mutableStateListOf<EvidenceFile>()
  var invQuote by mutableStateOf<String?>(null); var invClient by mutableStateOf<String?>(null)
  var invEmail by mutableStateOf(""); var invName by mutableStateOf("")
  val invLines = mutableStateListOf(InvDraftLine())
  var invGst by mutableStateOf(true); var invDue by mutableStateOf("14")

  val clientWord get() = if (b.quotes) "Client" else "Customer"

  fun open(p: Panel, x: StripePage.Pay?) {
    problem = null
    when (p) {
      is Panel.Refund -> {
        val d = x?.amount ?: 0.0; val r = x?.refunded ?: 0.0
        // The refund defaults to what is not yet refunded, amount minus refunded. With no payment
        // both are 0.
        amountText = PW.f2(d - r)
        reason = "Asked for it"; custom = ""
      }
      is Panel.Fix -> {
        val s = PW.first(x?.who)
        // Falls back to the payment's description, then to the generic words.
        val ref = x?.ref ?: x?.what ?: "your order"
        val s1 = PW.money(x?.amount ?: 0.0)
        val s2 = x?.what?.let { ", " + it.lowercase() } ?: ""
        draft = "Hi $s, the card payment for $ref ($s1$s2) didn't go through. Here's a new link you can pay with any card or Apple Pay. Thanks, ${b.name}."
      }
      is Panel.Evidence -> {
        val s = x?.ref?.let { "Order $it" } ?: "This order"
        val what = x?.what ?: "payment"
        draft = "$s ($what, ${PW.money(x?.amount ?: 0.0)}) was paid on ${PW.day(x?.at)}. "
        files.clear()
      }
      is Panel.Pause -> until = 1
      else -> {}
    }
    // The panel is set last so it opens on the values filled in above.
    panel = p
  }

  fun run(name: String, ask: Map<String, Any>, stay: Boolean = true, said: (StripePage.Done) -> String) {
    busy = true; problem = null
    // An action goes to the source that owns what it acts on; a new link
    // made inside the link form goes where the form is pointed.
    val id = (ask["charge"] ?: ask["link"]) as? String
    val src = when {
      name == "paylink" -> linkSrc
      // An id not found in the loaded page, or a page not yet loaded, sends the action to Stripe.
      id != null -> all?.payments?.firstOrNull { it.id == id }?.src
        ?: all?.links?.firstOrNull { it.id == id }?.src ?: "stripe"
      else -> "stripe"
    }
    scope.launch {
      val (d, e) = StripePage.act(name, ask, src)
      busy = false
      if (d != null) {
        // The message is built from the result before the panel closes and the screen may change.
        val w = said(d); panel = null; if (!stay) go(null); flash(w); round++
      } else {
        // A failure is shown in the panel when it stays open, and as a toast otherwise.
        problem = e
        // A failure with no message shows no toast.
        if ((!stay || panel == null) && e != null) flash(e)
      }
    }
  }

  fun filterTo(k: String?) {
    if (only == k) return
    only = k
    // Filtering to a source other than Stripe keeps only the payments or links tab, and otherwise
    // switches to payments.
    if (k != null && k != "stripe" && tab !in listOf("payments", "links")) tab = "payments"
  }

  var only by mutableStateOf<String?>(null) // null = every source
  var all by mutableStateOf<StripePage.Page?>(null) // the page with every source
  val many get() = (all?.sources?.count { it.ok } ?: 0) > 1
  // Whether a source can do an action; without word from the sources, only Stripe can.
  fun can(src: String, act: String): Boolean {
    val s = all?.sources?.firstOrNull { it.kind == src }
    // A source that is listed but has no list of actions is treated like an unknown one.
    return s?.can?.contains(act) ?: (src == "stripe")
  }
  // Whether Stripe is among the sources shown under the current filter.
  val hasStripe get() =
    (only == null || only == "stripe") &&
    ((all?.sources?.takeIf { it.isNotEmpty() } ?: listOf(StripePage.Src("stripe", "Stripe", true)))
      .any { it.kind == "stripe" })
  /**
   * Unlike can(), a source with no list of actions makes no links here, and sources not ok are
   * skipped.
   */
  val linkMakers get() = all?.sources?.filter { it.ok && (it.can ?: emptyList()).contains("paylink") }?.map { it.kind } ?: emptyList()
  var linkSrc by mutableStateOf("stripe")

  // Make the link, then mail it; if the mail fails, the link is copied instead.
  fun makeAndSend(amount: Double, what: String, who: String, to: String, name: String?,
                  subject: String, body: String, remind: Boolean, codes: Boolean,
                  leave: Boolean = false, done: () -> String) {
    busy = true; problem = null
    scope.launch {
      try {
        val (d, e1) = StripePage.act("paylink",
          mapOf("amount" to amount, "what" to what, "who" to who, "currency" to currency, "discounts" to codes))
        // Returning here still runs the finally block, so busy is always cleared.
        if (d == null) { problem = e1; return@launch }
        val link = d.url; val lid = d.id
        // Both are needed because the mail carries the link's id and its address.
        if (link == null || lid == null) { problem = "Stripe made the link but didn't say its address."; return@launch }
        val (m, me) = StripePage.mail(mapOf(
          "link" to lid, "url" to link, "to" to to, "name" to (name ?: ""),
          "subject" to subject, "body" to body, "remind" to remind,
          "amount" to amount, "what" to what))
        if (m != null) {
          flash(done())
          // done() is called again here, so it must give the same text both times.
          if (leave) { tab = "links"; go(null) } else { panel = null; currentId?.let { said[it] = done() } }
        } else {
          copy(link); problem = "$me The link is made and copied, ready to paste."
        }
        // Bumped whenever the link was made, even if the mail failed.
        round++
      } finally {
        busy = false
      }
    }
  }

  // The id of the open detail screen, if any.
  val currentId: String? get() = (screen as? Screen.Detail)?.id

  // Fix a card that didn't take: ask Stripe for its card page and email it to
  // the customer; if the mail fails, the link is copied instead.
  fun sendFixCard(x: StripePage.Sub) {
    busy = true; problem = null
    scope.launch {
      try {
        val (d, e1) = StripePage.act("fixcard", mapOf("subscription" to x.id))
        if (d == null) { problem = e1; if (e1 != null) flash(e1); return@launch }
        val url = d.url
        if (url != null) {
          // With no address from either side the mail goes to an empty address, and that failure
          // leaves the link copied.
          val email = d.email ?: x.email ?: ""
          val s = PW.first(d.name ?: x.who)
          val body = "Hi $s,\n\nThe card payment for your ${x.plan ?: "subscription"} (${PW.money(x.amount)}) " +
            "didn't go through. You can put in a new card on Stripe's secure page here:\n\n$url\n\n" +
            "Thanks,\n${b.name}"
          val (m, me) = StripePage.mail(mapOf(
            "to" to email, "name" to (d.name ?: x.who ?: ""),
            "subject" to "Your card for ${x.plan ?: "your subscription"}", "body" to body))
          if (m != null) {
            said[x.id] = "Fix-your-card link emailed to $email just now. It shows here when the new card is charged."
            flash("Fix-your-card link sent to ${PW.first(d.name ?: x.who)}.")
          } else {
            copy(url); said[x.id] = "$me The link is copied, ready to paste: $url"
          }
          round++
        } else flash("Stripe had no page for it.")
      } finally {
        busy = false
      }
    }
  }

  fun flash(t: String) {
    // The toast clears after 4.5 s only if it still shows this text, so a newer toast is not cut
    // short.
    toast = t; scope.launch { delay(4500); if (toast == t) toast = null }
  }

  /**
   * Clipboard and browser failures are swallowed; the caller gets no sign either way.
   */
  fun copy(t: String) { runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(t), null) } }
  fun browse(url: String) { runCatching { Desktop.getDesktop().browse(URI(url)) } }

  // Starts the new-invoice form blank, with one empty line.
  fun startInvoice() {
    invQuote = null; invClient = null; invEmail = ""; invName = ""
    // The form always opens with one line, never zero.
    invLines.clear(); invLines.add(InvDraftLine()); invGst = true; invDue = "14"
    go(Screen.NewInvoice)
  }

  // The new discount code form: its kind, value, text, when it ends and
  // whether it is for new customers only.
  var codeValue by mutableStateOf(""); var codeKind by mutableStateOf("pct")
  var codeText by mutableStateOf(""); var codeEnds by mutableStateOf("month")
  var codeNewOnly by mutableStateOf(true)

  fun startCode() { codeKind = "pct"; codeValue = ""; codeText = ""; codeEnds = "month"; codeNewOnly = true; go(Screen.NewCode) }

  // The new payment link form.
  var linkOne by mutableStateOf(true); var linkClient by mutableStateOf<String?>(null)
  var linkName by mutableStateOf(""); var linkEmail by mutableStateOf("")
  var linkGst by mutableStateOf(false); var linkCodes by mutableStateOf(false)
  var linkHow by mutableStateOf("email") // how the link goes out, e.g. "email" or "copy"
  var linkMsg by mutableStateOf(""); var linkMsgEdited by mutableStateOf(false)
  var linkRemind by mutableStateOf(true)

  // The link's source: the filtered source, else the default, else Stripe,
  // whichever can make links first; failing those, the first that can.
  fun startLink() {
    val m = linkMakers
    // For example, with no filter and a default that cannot make links, Stripe is chosen if it
    // can. If nothing can, it is still "stripe".
    linkSrc = listOfNotNull(only, all?.default, "stripe").firstOrNull { it in m } ?: m.firstOrNull() ?: "stripe"
    linkOne = true; linkClient = null; linkName = ""; linkEmail = ""; linkGst = false
    linkCodes = false; linkHow = "email"; linkMsg = ""; linkMsgEdited = false; linkRemind = true
    amountText = ""; what = ""
    go(Screen.NewLink)
  }

  // Switch the link's source; a link not made through Stripe is a one-off,
  // copied, without codes.
  fun takeWith(k: String) {
    linkSrc = k
    // Switching back to Stripe does not restore the earlier choices.
    if (k != "stripe") { linkHow = "copy"; linkOne = true; linkCodes = false }
  }

  // In sample mode, opens the page where the environment says.
  fun take(p: StripePage.Page) {
    if (!StripePage.sample) return
    // The filter applies even when no screen is asked for.
    System.getenv("VANTAGE_PAYMENTS_ONLY")?.let { filterTo(it) }
    val t = System.getenv("VANTAGE_PAYMENTS_TAKE") ?: return
    val pay = { id: String -> p.payments.firstOrNull { it.id == id } }
    fun showLink() {
      startLink(); linkClient = "cus_hdsample"; linkName = "Harbour Dental"; linkEmail = "accounts@harbourdental.example"
      amountText = "500"; what = "Setup, first half"
      System.getenv("VANTAGE_PAYMENTS_LINKWITH")?.let { takeWith(it) }
      // Only the GST variant turns on GST and codes.
      if (t == "newlinkgst") { linkGst = true; linkCodes = true }
      screen = Screen.NewLink
    }
    when (t) {
      "pay" -> { screen = Screen.Detail("ch_d2sample") }
      "failed" -> { screen = Screen.Detail("ch_d3sample"); open(Panel.Fix("ch_d3sample"), pay("ch_d3sample")) }
      "refund" -> { screen = Screen.Detail("ch_d5sample"); open(Panel.Refund("ch_d5sample"), pay("ch_d5sample")); amountText = "250" }
      "receipt" -> { screen = Screen.Receipt("ch_d2sample") }
      "links" -> tab = "links"
      "link" -> { tab = "links"; screen = Screen.Detail("plink_dk1sample") }
      "newlink" -> showLink()
      "newlinkgst" -> showLink()
      "invoices" -> tab = "invoices"
      "invoice" -> { tab = "invoices"; screen = Screen.Detail("in_v1sample") }
      "newinvoice" -> { startInvoice(); invQuote = "Q-033"; screen = Screen.NewInvoice }
      "discounts" -> tab = "discounts"
      "newcode", "newdiscount" -> { startCode(); codeValue = "15"; codeText = "SPRING15"; screen = Screen.NewCode }
      "subs" -> tab = "subs"
      "sub", "fixcard" -> { tab = "subs"; screen = Screen.Detail("sub_s5sample") }
      "payout" -> { tab = "payouts"; screen = Screen.Detail("po_d3sample") }
      "payouts" -> tab = "payouts"
      "paynow" -> { tab = "payouts"; screen = Screen.PayNow }
      else -> {}
    }
  }
}
