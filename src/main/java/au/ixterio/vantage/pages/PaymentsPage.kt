/*
 * Shows one business's money screen in Compose. It loads a StripePage.Page, then draws a tabbed
 * list (payments, invoices, pay links, subscriptions, payouts, discounts, disputes), detail and
 * receipt screens, and forms for a new invoice, pay link or discount code. PaymentsPage runs the
 * load in an effect keyed on the business id and st.round, and PaymentsSheet turns the result into
 * a spinner, an error with Try again, or Stage, which hands ListPage and PageFor to MStage. All
 * these composables share one PS object, st, made once per business: they read and write its tab,
 * q, filter, panel, screen, busy, said, drafts and form fields, and user actions go out through
 * st.run, st.makeAndSend, st.go, st.open and st.back. A Detail screen carries only an id, which
 * PageFor looks up in the list of the current st.tab, so st.tab must name the right list when a
 * detail is opened.
 */
package au.ixterio.vantage.pages

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.model.Business
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import java.util.Locale
import kotlin.math.roundToInt
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.ui.HoverName
import au.ixterio.vantage.pages.StripePage.Page
import au.ixterio.vantage.pages.StripePage.Pay
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.IntOffset
import au.ixterio.vantage.ui.rememberHover
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import kotlin.Pair
import java.time.ZonedDateTime
import au.ixterio.vantage.pages.PW.day
import au.ixterio.vantage.pages.PW.disputeWhy
import au.ixterio.vantage.pages.PW.first
import au.ixterio.vantage.pages.PW.money
import java.util.Base64
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import au.ixterio.vantage.net.Files
import java.awt.FileDialog
import java.awt.Frame
import java.io.FilenameFilter
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import au.ixterio.vantage.ui.softShadow
import kotlin.text.takeLast
import java.time.ZoneId
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.math.round
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.ui.draw.clip

/**
 * Builds the state for one business, runs the load, and then either hands over to JobPage or shows
 * the sheet. The PS object, the load result and the fallback flag are all remembered with b.id as
 * key, so moving to another business drops all three and starts again from a null result, which
 * shows the loading spinner.
 */
@Composable
fun PaymentsPage(b: Business) {
    // The scope goes into PS, and coroutines launched in it are cancelled when PaymentsPage leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val st = remember(b.id) { PS(b, scope) }
    // The MutableState object itself is kept, not only the delegated value, because PaymentsSheet
    // is given the state and reads got.value. A null value means the load has not finished yet.
    val gotState = remember(b.id) { mutableStateOf<StripePage.Got?>(null) }
    var got by gotState
    var fallback by remember(b.id) { mutableStateOf(false) }
    // Runs again whenever the business id or st.round changes. The Try again button in
    // PaymentsSheet increments st.round, so this is also the retry path, and st.round > 0 tells
    // StripePage.load that this is not the first attempt.
    LaunchedEffect(b.id, st.round) {
        // Called with the business on every run of the effect, before the load starts.
        BoxConnectors.setTarget(b)
        val r = StripePage.load(st.round > 0)
        // A null result means the Stripe read is not available; a later non-null result clears the
        // fallback flag again.
        if (r != null) {
            got = r
            fallback = false
            // Only an Ok result carries a page. A Failed result is still stored in got so that
            // PaymentsSheet can show its message.
            if (r is StripePage.Got.Ok) {
                st.all = r.page
                st.currency = r.page.currency.lowercase()
                // The currency is lowercased once here, and NewInvoice and NewCode lowercase it
                // again when they build requests. st.take runs only on round zero, so a retry
                // refreshes st.all but does not call take a second time.
                if (st.round == 0) st.take(r.page)
            }
        } else {
            // With no result at all, the screen falls back to the generic job page for "payments".
            fallback = true
        }
    }
    // Returns early so that MSheet is never composed while the fallback is showing.
    if (fallback) { JobPage(b, "payments"); return }
    MSheet {
        PaymentsSheet(st, gotState)
    }
}

// Header of the waiting state: the "Money" / "Payments" titles followed by the given content.
@Composable
private fun WaitingTop(content: @Composable ColumnScope.() -> Unit) {
    // Uses the same start, top and end padding values as ListPage's outer column, so the titles
    // sit in the same place before and after the page loads.
    Column(
        Modifier.fillMaxSize().padding(start = sdp(30f), top = sdp(26f), end = sdp(30f)),
        verticalArrangement = Arrangement.spacedBy(sdp(14f)),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
            T("Money", Look.inter(12.5f, W.Medium), Look.ink3)
            T("Payments", Look.inter(30f, W.Black, tracking = -0.9f), Look.ink)
        }
        content()
    }
}

// ── Stage container ─────────────────────────────────────────────────────
// Hosts the list page as the base stage and the page for the current screen.
@Composable
private fun Stage(st: PS, p: StripePage.Page) {
    // The back lambda is remembered per st, so MStage receives the same function object on every
    // recomposition rather than a new one.
    MStage(
        screen = st.screen,
        back = remember(st) { { st.back() } },
        toast = st.toast,
        list = { ListPage(st, p) },
        page = { sc -> PageFor(st, p, sc) },
    )
}

// Dispatcher: picks the page for the current screen; a drill screen looks its row up by id.
@Composable
private fun PageFor(st: PS, p: StripePage.Page, sc: Screen) {
  // If the id carried by a Receipt or Detail screen is no longer in the page, for example after a
  // reload, firstOrNull returns null, the let is skipped and the page area stays empty.
  when (sc) {
    Screen.NewInvoice -> NewInvoice(st, p)
    Screen.NewCode    -> NewCode(st, p)
    Screen.NewLink    -> NewLink(st, p)
    Screen.PayNow     -> PayNow(st, p)
    is Screen.Receipt -> p.payments.firstOrNull { it.id == sc.id }?.let { ReceiptPage(st, it, p) }
    is Screen.Detail -> when (st.tab) {
      "invoices" -> p.invoices.firstOrNull { it.id == sc.id }?.let { InvoiceDetail(st, it, p) }
      "links"    -> p.links.firstOrNull { it.id == sc.id }?.let { LinkDetail(st, it) }
      "payouts"  -> p.payouts.firstOrNull { it.id == sc.id }?.let { PayoutDetail(st, it, p) }
      "subs"     -> p.subscriptions.firstOrNull { it.id == sc.id }?.let { SubDetail(st, it) }
      else       -> p.payments.firstOrNull { it.id == sc.id }?.let { PayDetail(st, it, p) }
    }
  }
}

/** The screen footer word: a drill screen names where it returns to. */
private fun backWord(st: PS, p: StripePage.Page): String {
  // A Receipt screen names the payment it came from, built from the amount and the first name of
  // the payer, falling back to the email. If the payment is missing, the amount falls back to 0.0
  // and PW.first receives null.
  val sc = st.screen
  if (sc is Screen.Receipt) {
    val x = p.payments.firstOrNull { it.id == sc.id }
    val s = "${PW.money(x?.amount ?: 0.0)} from ${PW.first(x?.who ?: x?.email)}"
    return s
  }
  // New-form screens name the list they came from. Detail screens fall to the else branch, which
  // maps st.tab to a label; a tab not in the map, "payments" included, gives "Payments".
  return when (sc) {
    Screen.NewInvoice, Screen.NewLink -> "Payments"
    Screen.PayNow     -> "Payouts"
    Screen.NewCode    -> "Discounts"
    else -> mapOf("invoices" to "Invoices", "links" to "Pay links", "subs" to "Subscriptions",
        "payouts" to "Payouts", "discounts" to "Discounts", "disputes" to "Disputes")[st.tab] ?: "Payments"
  }
}

// Payments list: header with actions, source line, pending notice, tabs, figures and the list body.
@Composable
private fun ListPage(st: PS, p: StripePage.Page) {
    // Lays out the list stage top to bottom: header, source line, permission notice, tabs,
    // figures, then a body that takes the rest of the height.
    Column(
        Modifier
            .fillMaxSize()
            .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f)),
    ) {
        // New invoice shows only with Stripe present and the invoices permission granted; New pay
        // link shows in every case.
        MTop(
            eyebrow = "Money",
            title = "Payments",
            line = { Sentence(p) },
            actions = {
                if (st.hasStripe && !p.waiting.contains("invoices")) {
                    MBtn("New invoice", icon = "doc.text") { st.startInvoice() }
                }
                MBtn("New pay link", icon = "link") { st.startLink() }
            },
        )

        // Draws nothing until st.all holds a page, which the load effect sets on an Ok result.
        SrcLine(st, Modifier.padding(top = sdp(10f)))

        // The notice needs both conditions: something is waiting for permission, and Stripe is a
        // source at all.
        if (p.waiting.isNotEmpty() && st.hasStripe) {
            Waiting(st, p, modifier = Modifier.padding(top = sdp(10f)))
        }

        // Switching tabs resets the search, the filter and any open panel.
        MTabs(tabs(st, p), st.tab, modifier = Modifier.padding(top = sdp(22f))) {
            // The reset runs on every tab press, including a press on the tab that is already
            // open.
            st.tab = it
            st.q = ""
            st.filter = "all"
            st.panel = null
        }

        // Takes its own copy of the page figures; the search and the filter do not change them.
        Figures(st, p, modifier = Modifier.padding(top = sdp(22f)))

        // weight(1f) gives the body whatever height is left under the figures, so the Scrolling
        // column inside it has a bounded height to fill and scroll.
        Column(Modifier.fillMaxWidth().weight(1f)) {
            ListBody(st, p)
        }
    }
}

@Composable
private fun SrcLine(st: PS, modifier: Modifier) {
    // Works from st.all, the unfiltered page set by the load, not from the page passed to Stage.
    val all = st.all ?: return
    // number shown on a source chip; a null kind counts every source
    fun count(k: String?): Int = all.sources.count { k == null || it.kind == k }
    // Only readable sources get chips. With two or more readable sources the chip row shows, with
    // All first; with one or none, a single logo and name show, falling back to "stripe" and
    // "Stripe" when no source is readable.
    val ok = all.sources.filter { it.ok }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        // multiple payment systems → system filter chips; one system → just its logo + name
        if (ok.size > 1) {
            Row(
                Modifier.background(MS.field, CircleShape).padding(sdp(3f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(4f)), verticalAlignment = Alignment.Top,
            ) {
                // The All chip passes a null kind, and count(null) counts every source, readable
                // or not.
                SrcChip(st, null, "All", count(null))
                ok.forEach { s -> SrcChip(st, s.kind, s.name, count(s.kind)) }
            }
        } else {
            ServiceLogo(ok.firstOrNull()?.kind ?: "stripe", 18f)
            T(ok.firstOrNull()?.name ?: "Stripe", Look.inter(12.5f, W.Semibold), color = Look.ink2, maxLines = 1)
        }
        // The dot and the "connected" line are drawn whatever state the sources are in.
        Box(Modifier.size(sdp(6f)).background(Look.good, CircleShape))
        T("connected · read when you open this page", Look.inter(12.5f), color = Look.ink3, maxLines = 1)
        // Each source whose ok flag is false adds its own warning sentence after the connected
        // line.
        all.sources.filter { !it.ok }.forEach { s ->
            T("${s.name} couldn't be read just now", Look.inter(12.5f, W.Medium), color = Look.warn, maxLines = 1)
        }
    }
}

@Composable
private fun Sentence(p: StripePage.Page) {
    // Builds one summary sentence from the page. For example, with nothing in today, 420 over the
    // week, no payout coming, a balance present, one failed payment and no dispute, it reads:
    // Nothing has come in yet today, and (420) over the last 7 days. Nothing is ready to pay out
    // yet. 1 payment failed.
    val today = p.paidOn(0).netIn()
    val week = p.paidWithin(7).netIn()
    // Only needs entries whose status is "failed" are counted; other kinds of need are left out of
    // the sentence.
    val failed = p.needs().count { it.status == "failed" }
    // The first dispute with answer set to true supplies the due date; any others are not
    // mentioned.
    val dispute = p.disputes.firstOrNull { it.answer == true }
    val text = buildAnnotatedString {
        // The today amount is bold only when positive; zero or less gives the plain "Nothing has
        // come in yet today" wording.
        if (today > 0) {
            withStyle(strong(Look.ink)) { append(PW.money(today)) }
            append(" has come in today")
        } else append("Nothing has come in yet today")
        append(", and ")
        withStyle(strong(Look.ink)) { append(PW.money(week)) }
        append(" over the last 7 days.")
        // Takes the first payout with status "coming" in list order. With none coming, the
        // "nothing is ready" line appears only when a balance was read, so a missing balance
        // permission adds no payout sentence.
        val next = p.payouts.firstOrNull { it.status == "coming" }
        if (next != null)
            append(" The next ${PW.money(next.amount)} lands in your bank ${PW.dayIn(next.at)}.")
        else if (p.balance != null) append(" Nothing is ready to pay out yet.")
        // Pluralises with a bare s: 1 gives "payment", 2 gives "payments".
        if (failed > 0) withStyle(strong(Look.warn)) {
            append(" $failed payment${if (failed == 1) "" else "s"} failed.")
        }
        if (dispute != null) withStyle(strong(Look.warn)) {
            append(" A dispute needs an answer by ${PW.day(dispute.due)}.")
        }
    }
    // The line height is multiplied by s as a plain number and then turned into sp.
    AT(
        text, Look.inter(14f).copy(lineHeight = (19.94f * s).sp), Look.ink3,
        Modifier.widthIn(max = sdp(820f))
    )
}

/** What Stripe's key does not allow this page to read, in plain words, with the way to allow it. */
@Composable
private fun Waiting(st: PS, p: StripePage.Page, modifier: Modifier) {
    // Maps permission keys in p.waiting to plain words. mapNotNull drops any key that has no entry
    // here, so an unknown key never shows up in the sentence.
    val words = mapOf(
        "balance" to "what's in Stripe", "payouts" to "payouts",
        "disputes" to "disputes", "subscriptions" to "subscriptions",
        "account" to "the business name", "fees" to "Stripe's fees",
        "links" to "pay links", "invoices" to "invoices",
        "discounts" to "discount codes", "clients" to "your clients"
    )
    // The words keep the order of p.waiting and are joined by PW.list.
    val names = p.waiting.mapNotNull { words[it] }
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
        SF("info.circle", 11f * s, Look.warn)
        // signedIn equal to false gives the reconnect wording. True or null gives the
        // approve-permissions wording, together with the Open Stripe link.
        T(
            if (p.signedIn == false)
                "To show ${PW.list(names)}, connect Stripe again with one click in Connected tools. " +
                    "The key it uses now doesn't allow them."
            else
                "To show ${PW.list(names)}, approve the app's new permissions in Stripe, under Installed apps.",
            Look.inter(12.5f, W.Medium), Look.warn
        )
        // The link appears only when signedIn is not false, which matches the wording above.
        if (p.signedIn != false)
            T("Open Stripe",
                Look.inter(12.5f, W.Semibold).copy(textDecoration = TextDecoration.Underline),
                Look.ink2,
                Modifier.press(onTap = remember(st) { { st.browse("https://dashboard.stripe.com/settings/apps") } }))
    }
}

// Builds the list of tabs shown for a page, with a count and a flag for each tab.
private fun tabs(st: PS, p: StripePage.Page): List<MTab> {
    // The Payments tab shows the needs count and a flag when anything needs attention, otherwise
    // the total. For example, 3 needs among 40 payments gives 3 with the flag; no needs gives 40
    // without it.
    val n = p.needs()
    val t = mutableListOf(
        MTab("payments", "Payments", if (n.isEmpty()) p.payments.size else n.size, n.isNotEmpty())
    )
    // Invoices appear only with Stripe present and invoices readable. The count is the number of
    // late invoices if there are any, otherwise the total, and the flag is set only when something
    // is late.
    if (st.hasStripe && "invoices" !in p.waiting) {
        val late = p.invoices.count { it.status == "late" }
        t += MTab("invoices", "Invoices", late.takeIf { it > 0 } ?: p.invoices.size, late > 0)
    }
    // Pay links also stay visible while they are the selected tab, so a tab chosen with an empty
    // list does not vanish from under the user.
    if (p.links.isNotEmpty() || st.tab == "links") t += MTab("links", "Pay links", p.links.size)
    if (p.subscriptions.isNotEmpty()) {
        val late = p.subscriptions.count { it.status == "late" }
        // With late subscriptions the tab counts them and is flagged; otherwise it counts every
        // subscription whose status is not "ended".
        t += MTab("subs", "Subscriptions", late.takeIf { it > 0 } ?: p.subscriptions.count { it.status != "ended" }, late > 0)
    }
    // Payouts need both the permission and either some payouts or the tab being selected.
    if ("payouts" !in p.waiting && (p.payouts.isNotEmpty() || st.tab == "payouts"))
        t += MTab("payouts", "Payouts", p.payouts.size)
    // Discounts show even when there are none, so the empty state and its New discount code button
    // can be reached.
    if (st.hasStripe && "discounts" !in p.waiting) t += MTab("discounts", "Discounts", p.discounts.size)
    // disputes
    if (p.disputes.isNotEmpty()) {
        // Disputes show only when there are some. They count those with answer true, or all of
        // them when none has answer true.
        val open = p.disputes.count { it.answer == true }
        t += MTab("disputes", "Disputes", open.takeIf { it > 0 } ?: p.disputes.size, open > 0)
    }
    return t
}

@Composable
private fun Figures(st: PS, p: StripePage.Page, modifier: Modifier) {
    // today and week are lists of payments, which feed both the net sums and the payment counts
    // shown under them.
    val today = p.paidOn(0)
    val week  = p.paidWithin(7)

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.Top,
    ) {
        // The cells keep their natural width: spaced apart inside a box that clips any
        // overflow, so the last one can never be shoved outside the card.
        Row(
            modifier = Modifier.weight(1f).clipToBounds(),
            horizontalArrangement = Arrangement.spacedBy(sdp(46f)),
            verticalAlignment = Alignment.Top,
        ) {
            // An empty list gives "nothing yet today". Otherwise it gives the count, pluralised
            // with a bare s.
            MFig(
                "In today",
                PW.money(today.netIn(), false),
                if (today.isEmpty()) "nothing yet today" else "${today.size} payment${if (today.size == 1) "" else "s"}",
            )
            // The caption says "after refunds" because the figure is week.netIn(); the count is of
            // entries in the list.
            MFig(
                "Last 7 days",
                PW.money(week.netIn(), false),
                "${week.size} payment${if (week.size == 1) "" else "s"}, after refunds",
            )
            // What the Stripe account holds: ready plus still clearing.
            val b = p.balance
            // Without Stripe the cell is left out. With a balance it shows ready plus clearing,
            // for example 120 ready and 30 clearing gives 150 with both parts underneath. With no
            // balance it shows a dash and the waiting line.
            when {
                !st.hasStripe -> {}
                b != null -> {
                    MFig("In Stripe",
                        PW.money(b.ready + b.clearing), "${PW.money(b.ready)} ready · ${PW.money(b.clearing)} clearing")
                }
                else -> MFig("In Stripe", "–", "waiting for Stripe's approval")
            }
            // Fees only show once something was taken this month; otherwise a plain zero.
            val f = p.fees
            // The percentage is fees over the amount taken: a month fee of 4.20 on 240 taken gives
            // 1.75, shown as 1.8% through %.1f. Locale.ROOT keeps a dot as the decimal mark.
            // Checking that taken is above zero also keeps the division from using zero.
            when {
                !st.hasStripe -> {}
                f != null && f.taken > 0.0 -> {
                    val pct = f.month / f.taken * 100
                    MFig("Stripe's fees this month", PW.money(f.month),
                        "%.1f%% of %s taken".format(Locale.ROOT, pct, PW.money(f.taken, false)))
                }
                else -> MFig("Stripe's fees this month",
                    "$0.00", "nothing taken yet this month")
            }
        }
        // Opens the payout screen; disabled while nothing is ready to pay out.
        if (st.hasStripe) {
            // A missing balance counts as zero, so the button is disabled until a positive ready
            // amount has been read.
            val nothingReady = (p.balance?.ready ?: 0.0) <= 0.0
            MBtn("Pay out now", icon = "building.columns",
                disabled = nothingReady,
                modifier = Modifier.padding(top = sdp(14f))) {
                // The tab is set before navigating, so when the payout screen is left, the list
                // behind it is the payouts tab.
                st.tab = "payouts"; st.go(Screen.PayNow)
            }
        }
    }
}

/** Widens the content by [by] scaled dp on each side, so it spills past the parent's
 *  bounds while the parent still sees its original width. */
private fun Modifier.bleed(by: Float): Modifier = this.layout { measurable, constraints ->
    val bleedPx = (by * s * density).roundToInt()
    // With a bounded width the child is measured at exactly the parent width plus both bleeds, so
    // an 800 px parent gives an 848 px child. With an unbounded width the constraints are passed
    // on unchanged.
    val looser = if (constraints.hasBoundedWidth) {
        constraints.copy(
            minWidth = constraints.maxWidth + 2 * bleedPx,
            maxWidth = constraints.maxWidth + 2 * bleedPx,
        )
    } else {
        constraints
    }
    val placeable = measurable.measure(looser)
    // Report the unwidened width and shift the child left by the bleed, so it overhangs
    // by `bleedPx` on each side.
    val clippedTo = if (constraints.hasBoundedWidth) constraints.maxWidth else placeable.width - 2 * bleedPx
    layout(width = clippedTo, height = placeable.height) {
        // Placing at minus the bleed centres the wider child over the reported box: an 848 px
        // child in 800 px spans from -24 to 824.
        placeable.place(-bleedPx, 0)
    }
}

@Composable
private fun Note(bold: String, rest: String, modifier: Modifier = Modifier) {
    // The bold part is drawn in ink2 at weight 600, then a space and the rest in the base ink3
    // colour.
    AT(
        text = buildAnnotatedString {
            withStyle(SpanStyle(color = Look.ink2, fontWeight = FontWeight.W600)) { append(bold) }
            append(" $rest")
        },
        style = Look.inter(12.5f), color = Look.ink3, modifier = modifier
    )
}

@Composable
private fun Head(cols: List<Triple<String, Float?, Boolean>>) {
    // Uses the same bleed of 12 as Scrolling, so the header columns and the row columns start at
    // the same x position.
    Box(Modifier.fillMaxWidth().bleed(12f), contentAlignment = Alignment.TopStart) {
        MHead(cols)
    }
}

@Composable
private fun Scrolling(content: @Composable ColumnScope.() -> Unit) {
    // Full-size column widened by the bleed, scrolling vertically, with room left at the bottom.
    Column(
        modifier = Modifier.fillMaxSize().bleed(12f).verticalScroll(rememberScrollState()).padding(bottom = sdp(30f)),
        content = content
    )
}

@Composable
private fun Src(text: String, style: TextStyle = Look.inter(13.5f), color: Color = Look.ink3, kind: String = "stripe") {
    // The logo carries a hover name from StripePage.nameOf(kind). The kind defaults to "stripe"
    // when the caller gives none.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(7f))) {
        HoverName(StripePage.nameOf(kind)) { ServiceLogo(kind, 16f, brandName = StripePage.nameOf(kind)) }
        T(text, style = style, color, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun Who(name: String?, icon: String? = null, bold: Boolean = false) {
    // MAv receives the name as given, which may be null, while the text falls back to "A
    // customer".
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(12f))) {
        MAv(name, icon = icon)
        T(name ?: "A customer",
            style = Look.inter(13.5f, if (bold) W.Semibold else W.Regular), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Builds the list body for the tab that is open and draws its rows.
@Composable
private fun ListBody(st: PS, p: StripePage.Page) {
    // Each tab branch draws a Note, a Head, and Scrolling rows. A cols list must give the same
    // widths, in the same order, as the Head triples beside it; a null width marks the one
    // flexible column.
    val cw = st.clientWord
    when (st.tab) {
        "payouts" -> {
            // The bank named in the note comes from the first payout only.
            val bank = p.payouts.firstOrNull()?.bank ?: "your bank"
            Note(
                "Stripe pays out by itself every business day,",
                "a few days after each payment, to $bank.",
                Modifier.padding(top = sdp(14f)),
            )
            // Four columns, matching When (flexible), To 260, Amount 130 and Status 140 in the
            // Head below.
            val cols = listOf(null, 260f, 130f, 140f)
            Head(
                listOf(
                    Triple("When", null, false), Triple("To", 260f, false),
                    Triple("Amount", 130f, true), Triple("Status", 140f, false),
                ),
            )
            Scrolling {
                p.payouts.forEach { o ->
                    MRow(cols, onClick = { st.go(Screen.Detail(o.id)) }) {
                        MCol {
                            Src(
                                when {
                                    // Landed payouts show their date. A payout with automatic set
                                    // to false reads "Paid out now". Any other case, including a
                                    // null automatic, shows when it lands.
                                    o.status == "landed" -> "Landed ${PW.day(o.at)}"
                                    o.automatic == false -> "Paid out now"
                                    else -> "Lands ${PW.dayIn(o.at)}"
                                },
                                Look.inter(13.5f, W.Semibold),
                                Look.ink,
                            )
                        }
                        MCol { MDim(o.bank ?: "Your bank") }
                        MCol(true) { MAmt(PW.money(o.amount)) }
                        MCol {
                            // Any status other than "landed" or "failed" reads "On its way" with
                            // the Warn kind; the same mapping is used on PayoutDetail's pill.
                            MSt(
                                when (o.status) {
                                    "landed" -> "In your bank"; "failed" -> "Didn't go through"
                                    else -> "On its way"
                                },
                                when (o.status) {
                                    "landed" -> MKind.Good; "failed" -> MKind.Bad
                                    else -> MKind.Warn
                                },
                            )
                        }
                    }
                }
            }
        }

        "discounts" -> {
            // Counts only codes with status "on". The note then pluralises: 1 gives "1 code in
            // use.", 0 gives "0 codes in use.".
            val on = p.discounts.count { it.status == "on" }
            Row(
                Modifier.padding(top = sdp(14f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Note(
                    "$on code${if (on == 1) "" else "s"} in use.",
                    "Customers type a code on a pay link or at checkout, and Stripe takes it off.",
                )
                MBtn("New discount code", "tag") { st.startCode() }
            }
            // Seven columns: Code 152, What it gives 132, For (flexible), Used 101, Runs 191,
            // Status 85, and a 70 wide action column.
            val cols = listOf(152f, 132f, null, 101f, 191f, 85f, 70f)
            Head(
                listOf(
                    Triple("Code", 152f, false), Triple("What it gives", 132f, false), Triple("For", null, false),
                    Triple("Used", 101f, false), Triple("Runs", 191f, false), Triple("Status", 85f, false),
                    Triple("", 70f, true),
                ),
            )
            Scrolling {
                p.discounts.forEach { c ->
                    MRow(cols) {
                        MCol {
                            T(
                                c.code, Look.inter(12.5f, W.Bold, 0.75f), Look.ink,
                                maxLines = 1,
                            )
                        }
                        MCol { MBold(codeOff(c)) }
                        MCol {
                            // When the code has no what text, it says whether it is limited to new
                            // customers.
                            MDim(c.what ?: if (c.newCustomersOnly) "New customers" else "Anything")
                        }
                        // The use count is pluralised with a bare s, so 1 gives "1 time".
                        MCol { MDim("${c.used} time${if (c.used == 1) "" else "s"}") }
                        MCol { MDim(codeRuns(c)) }
                        MCol {
                            // Only "on" and "ended" have their own words; any other status reads
                            // "Turned off" with the Mute kind.
                            MSt(
                                when (c.status) {
                                    "on" -> "In use"; "ended" -> "Ended"
                                    else -> "Turned off"
                                },
                                if (c.status == "on") MKind.Good else MKind.Mute,
                            )
                        }
                        // The turn-off button appears only on codes that are on. It sends the
                        // "discountoff" action with the code's id, and its lambda returns the
                        // message that names the code.
                        MCol(true) {
                            if (c.status == "on") {
                                MBtn("Turn off", danger = true) {
                                    st.run("discountoff", mapOf("code" to c.id)) { "${c.code} is turned off. It's kept here." }
                                }
                            }
                        }
                    }
                }
                // The empty state sits inside the scrolling column, under a header that has no
                // rows.
                if (p.discounts.isEmpty()) {
                    MEmpty(
                        "No discount codes yet",
                        "A code customers type when they pay, like WELCOME10. " +
                                "Stripe takes the discount off for you.",
                    )
                }
            }
        }

        "subs" -> {
            // Ranks statuses for sorting; a status missing from the map gets 5 and sorts after all
            // of them. sortedBy is stable, so rows with the same rank keep the page's order.
            val order = mapOf("late" to 0, "active" to 1, "ending" to 2, "paused" to 3, "ended" to 4)
            val rows = p.subscriptions.sortedBy { order[it.status] ?: 5 }
            // The note counts only "active" rows and adds up their monthlyOf values, so paused,
            // ending or late subscriptions do not count towards the monthly figure.
            val active = rows.filter { it.status == "active" }
            Note(
                "${active.size} active, about ${PW.money(active.sumOf { it.monthlyOf() }, false)} a month.",
                "Stripe charges each one by itself.",
                Modifier.padding(top = sdp(14f)),
            )
            val cols = listOf(null, 210f, 104f, 130f, 150f, 130f)
            Head(
                listOf(
                    Triple("Customer", null, false), Triple("Plan", 210f, false), Triple("Amount", 104f, true),
                    Triple("How often", 130f, false), Triple("Next", 150f, false), Triple("Status", 130f, false),
                ),
            )
            Scrolling {
                rows.forEach { x ->
                    val (word, kind) = subWord(x)
                    MRow(cols, onClick = { st.go(Screen.Detail(x.id)) }) {
                        MCol { Who(x.who ?: x.email, bold = true) }
                        MCol {
                            T(x.plan ?: "Subscription", Look.inter(13.5f), Look.ink, maxLines = 1)
                        }
                        MCol(true) { MAmt(PW.money(x.amount)) }
                        MCol { MDim(PW.every(x.every)) }
                        MCol {
                            // The Next column depends on status: the next date when active, the
                            // resume date when paused (or just "Paused"), "Card failed" when late,
                            // and a dash otherwise.
                            MDim(
                                when (x.status) {
                                    "active" -> PW.day(x.next)
                                    "paused" -> x.resumes?.let { "Paused until ${PW.day(it)}" } ?: "Paused"
                                    "late" -> "Card failed"
                                    else -> "–"
                                },
                            )
                        }
                        MCol { MSt(word, kind) }
                    }
                }
            }
        }

        "links" -> {
            // One-off links still open sort first. A null active counts as open and a null
            // reusable counts as reusable, so only reusable set to false puts a link in the first
            // group.
            val rows = p.links.sortedBy { if (it.active != false && it.reusable == false) 0 else 1 }
            // Uses the same test as the sort, so the note's count equals the size of the first
            // group.
            val open = rows.count { it.active != false && it.reusable == false }
            Note("$open not paid yet.", "A link for anyone can be paid as often as people like.",
                Modifier.padding(top = sdp(14f)))
            val cols = listOf(null, 260f, 110f, 120f, 220f)
            Head(
                listOf(
                    Triple("For", null, false), Triple("Who", 260f, false), Triple("Amount", 110f, true),
                    Triple("Status", 120f, false), Triple("Link", 220f, false),
                ),
            )
            Scrolling {
                rows.forEach { k ->
                    val (word, kind) = linkWord(k)
                    MRow(cols, onClick = { st.go(Screen.Detail(k.id)) }) {
                        // Passes the link's own source as the kind, so the row shows that
                        // service's logo.
                        MCol { Src(k.what ?: "Pay link", Look.inter(13.5f, W.Semibold), Look.ink, k.src) }
                        MCol {
                            // A link with nobody named reads "Anyone" with the link icon in place
                            // of an initial.
                            Who(k.who ?: "Anyone", if (k.who == null) "link" else null)
                        }
                        MCol(true) {
                            // A link with no fixed amount shows a dash.
                            MAmt(k.amount?.let { PW.money(it) } ?: "–")
                        }
                        MCol { MSt(word, kind) }
                        // Shows only the host part of the link; a null result leaves the cell
                        // empty.
                        MCol { MDim(PW.host(k.url) ?: "") }
                    }
                }
                if (rows.isEmpty()) {
                    MEmpty("No pay links yet", "Press New pay link. It shows here until it's paid.")
                }
            }
        }

        "disputes" -> {
            // Rows are payments that carry a dispute id, while the count comes from p.disputes
            // with answer true, so the two numbers can differ.
            val rows = p.payments.filter { it.dispute != null }
            val open = p.disputes.count { it.answer == true }
            // "need" takes an s only for exactly one: 1 gives "1 needs an answer.", 0 or 2 gives
            // "need".
            Note(
                "$open need${if (open == 1) "s" else ""} an answer.",
                "When a customer's bank questions a payment, it shows here.",
                Modifier.padding(top = sdp(14f)),
            )
            // Uses the payments column layout and PayRow, so disputed payments look the same as in
            // the Payments tab, without the search box or the filter chips.
            PayHead(st)
            Scrolling {
                rows.forEach { pay -> PayRow(st, pay, p) }
            }
        }

        "invoices" -> {
            // Invoices are shown in page order, not sorted.
            val rows = p.invoices
            val late = rows.count { it.status == "late" }
            val due = rows.count { it.status == "due" }
            Note(
                "$late late, $due due.",
                "Stripe emails each invoice with a Pay button and sends the reminders. " +
                        "Where each one is up to shows here.",
                Modifier.padding(top = sdp(14f)),
            )
            // Seven columns, with the client word from st.clientWord as the heading of the 220
            // wide column.
            val cols = listOf(150f, 110f, null, 220f, 110f, 104f, 96f)
            Head(
                listOf(
                    Triple("Sent", 150f, false), Triple("Number", 110f, false), Triple("For", null, false),
                    Triple(cw, 220f, false), Triple("Due", 110f, false), Triple("Amount", 104f, true),
                    Triple("Status", 96f, false),
                ),
            )
            Scrolling {
                rows.forEach { v ->
                    val (word, kind) = invWord(v)
                    MRow(cols, onClick = { st.go(Screen.Detail(v.id)) }) {
                        // An invoice with no sent date gets an empty day string, which reads as
                        // "Not sent".
                        MCol { Src(PW.day(v.sentAt).ifEmpty { "Not sent" }) }
                        MCol { MBold(v.number ?: "Draft") }
                        // Falls back to the first line's text, then to an empty cell.
                        MCol { MDim(v.what ?: v.lines.firstOrNull()?.what ?: "") }
                        MCol { Who(v.who ?: v.email) }
                        MCol { MDim(PW.day(v.dueAt)) }
                        MCol(true) {
                            // Totals are kept in cents and formatted with the invoice's own
                            // currency. A void invoice passes true as MAmt's second argument, as
                            // PayRow does for failed or refunded payments.
                            MAmt(PW.cents(v.totalCents, v.currency), v.status == "void")
                        }
                        MCol { MSt(word, kind) }
                    }
                }
                if (rows.isEmpty()) {
                    MEmpty(
                        "No invoices yet",
                        "Press New invoice. Stripe emails it with a Pay button and sends the reminders.",
                    )
                }
            }
        }

        else -> {
            // Search field and filter chips sit in one row; the search takes the remaining width.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = sdp(14f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MSearch(
                    "Search by ${cw.lowercase()}, reference or amount", st.q, { st.q = it },
                    Modifier.weight(1f),
                )
                // Each chip shows its label and count, and is selected when st.filter equals its
                // key.
                filters(p).forEach { (f, label, n) ->
                    MChip("$label $n", st.filter == f) { st.filter = f }
                }
            }
            // The rows are worked out again on each composition from st.q, st.filter and the page.
            val rows = shown(st, p)
            // The header is padded on its own here because, unlike the other tabs, no Note above
            // it adds the gap.
            Box(Modifier.padding(top = sdp(14f))) { PayHead(st) }
            Scrolling {
                rows.forEach { pay ->
                    pay as StripePage.Pay
                    PayRow(st, pay, p)
                }
            }
        }
    }
}

/**
 * Each constant carries the label text passed in its constructor.
 */
private enum class PayGroup(val label: String) {
    AUTHORISED("Authorised"), PENDING("Pending"), DUE("Due"), SETTLED("Settled"), DECLINED("Declined")
}

/**
 * Each constant carries its unit word.
 */
private enum class Grain(val unit: String) { DAY("day"), WEEK("week"), MONTH("month") }

/**
 * Gives each payment status a rank from 0 to 6, with "paid" first and "failed" last.
 */
private val PAY_ORDER = mapOf(
    "paid" to 0, "part" to 1, "opening" to 2, "refunded" to 3, "due" to 4, "expired" to 5, "failed" to 6,
)


/**
 * Eight columns. The last one, 22 wide with an empty title, is where PayRow puts the row menu
 * button.
 */
@Composable
private fun PayHead(st: PS) = Head(
    listOf(
        Triple("Date", 152f, false), Triple("Reference", 116f, false), Triple("For", null, false),
        Triple(st.clientWord, 211f, false), Triple("Source", 165f, false), Triple("Amount", 112f, true),
        Triple("Status", 130f, false), Triple("", 22f, false),
    ),
)

private fun payMenu(st: PS, x: Pay): MutableList<MItem> {
    // Open is always the first item; the others are added in a fixed order depending on the
    // payment.
    val m = mutableListOf<MItem>(
        MItem("Open", onRun = { st.go(Screen.Detail(x.id)) }),
    )
    // Only payments whose source is "stripe" get the receipt items and the Stripe link; others get
    // the outside-source link.
    val inDs = x.src == "stripe"
    // Refund shows for paid or part-refunded payments when st.can allows refunds for that source.
    // It goes to the detail screen before opening the panel, because PayDetail is where
    // RefundPanel is drawn when st.panel is that refund.
    if ((x.status == "paid" || x.status == "part") && st.can(x.src, "refund")) m.add(
        MItem(
            "Refund", "arrow.uturn.backward", onRun = {
                st.go(Screen.Detail(x.id)); st.open(Panel.Refund(x.id), x)
            },
        ),
    )
    // Failed payments have no receipt to view.
    if (x.status != "failed" && inDs) m.add(
        MItem(
            "View receipt", "doc.plaintext",
            onRun = { st.go(Screen.Receipt(x.id)) },
        ),
    )
    // Send receipt also needs an email on the payment. The email goes in the request and in the
    // returned message.
    x.email.let { e ->
        if (x.status != "failed" && inDs && e != null) m.add(
            MItem(
                "Send receipt", "paperplane", onRun = {
                    st.run(
                        "receipt", mapOf(
                            "charge" to x.id, "email" to e,
                        ),
                    ) { "Receipt sent again to $e." }
                },
            ),
        )
    }
    // The Stripe link prefers the payment intent id and falls back to the charge id, as
    // PayDetail's button does.
    if (inDs) m.add(
        MItem(
            "Open in Stripe", "arrow.up.right.square",
            onRun = { st.browse("https://dashboard.stripe.com/payments/" + (x.intent ?: x.id)) },
        ),
    ) else m.add(
        MItem(
            "Open in " + outsideName(x.src), "arrow.up.right.square",
            onRun = { st.browse(outsideUrl(x.src)) },
        ),
    )
    return m
}

@Composable
private fun PayRow(st: PS, x: Pay, p: Page) {
    // payWord gives the status label and kind for the status column.
    val (label, kind) = payWord(x, p)
    // Failed and fully refunded amounts are passed as off to MAmt; a part refund is not.
    val off = x.status == "failed" || x.status == "refunded"
    // The menu list is built once per composition and given both to MRow and to the RowMenu in the
    // last column.
    val menu = payMenu(st, x)
    MRow(
        PAY_COLS, open = remember(st, x) { { st.go(Screen.Detail(x.id)) } }, menu = menu,
    ) {
        MCol(false) {
            // A payment from today shows "Today" and its time; older ones show their day.
            val tod = daysAgo(x.at) == 0
            MDim(if (tod) "Today " + PW.time(x.at) else PW.day(x.at))
        }
        MCol(false) { MBold(x.ref ?: "–") }
        MCol(false) { MDim(x.what ?: "") }
        MCol(false) { Who(x.who ?: x.email) }
        MCol(false) { Src(x.via(), kind = x.src) }
        MCol(true) { MAmt(PW.money(x.amount), off) }
        MCol(false) { MSt(label, kind) }
        MCol(false) { RowMenu(menu) }
    }
}

@Composable
private fun RowMenu(items: List<MItem>) {
    // Each row's menu keeps its own open flag, local to this composable.
    var open by remember { mutableStateOf(false) }
    // The hover state comes from the same interaction source that the press modifier uses.
    val (src, hover) = rememberHover()
    Box {
        Box(
            Modifier
                .requiredSize(sdp(30f))
                .background(if (hover) MS.plate else Color.Transparent, RoundedCornerShape(sdp(8f)))
                .press(source = src) { open = true },
            contentAlignment = Alignment.Center,
        ) {
            SF("ellipsis", 12f * s, Look.ink3)
        }
        if (open) {
            // Menu drops below the button, two button heights down.
            MMenu(items, IntOffset(0, (30f * s * 2).roundToInt())) {
                // MMenu's dismiss callback closes the menu.
                open = false
            }
        }
    }
}

/**
 * Returns (key, label, count) for each chip. Counts are over all payments, ignoring the search
 * text. "all" is kept even at zero, while any other filter with no matches is dropped, so with no
 * failed payments there is no Failed chip.
 */
private fun filters(p: StripePage.Page): List<Triple<String, String, Int>> {
    val n = p.needs().map { x -> x.id }.toSet()
    // These predicates are written again in shown(); a filter key must test the same thing in
    // both, or the chip counts will not match the rows shown.
    val all = listOf(
        Triple("all", "All") { _: StripePage.Pay -> true },
        Triple("needs", "Needs you") { x: StripePage.Pay -> x.id in n },
        Triple("paid", "Paid") { x: StripePage.Pay -> x.status == "paid" },
        Triple("failed", "Failed") { x: StripePage.Pay -> x.status == "failed" },
        Triple("refunded", "Refunded") { x: StripePage.Pay -> x.status == "refunded" || x.status == "part" },
        Triple("disputed", "Disputed") { x: StripePage.Pay -> x.status == "disputed" },
    )
    return all.mapNotNull { (k, l, f) ->
        val c = p.payments.count(f)
        if (k != "all" && c <= 0) null else Triple(k, l, c)
    }
}

/**
 * Filters by st.filter, then by the search text, then sorts. "all" and any key not listed let
 * every payment through.
 */
private fun shown(state: PS, page: StripePage.Page): List<StripePage.Pay> {
    val needIds = page.needs().map { it.id }.toSet()
    // The query is trimmed and lowercased with Locale.ROOT, so an all-space query counts as empty.
    val t = state.q.trim().lowercase(Locale.ROOT)
    val f = { x: StripePage.Pay ->
        when (state.filter) {
            "needs" -> x.id in needIds
            "paid" -> x.status == "paid"
            "failed" -> x.status == "failed"
            "disputed" -> x.status == "disputed"
            "refunded" -> x.status == "refunded" || x.status == "part"
            else -> true
        }
    }
    // The searched text joins who, email, ref, what, via and the amount text with spaces, after
    // dropping nulls, and looks for a substring. "smi" finds a payer named Jo Smith, and because
    // of the joins a query can run across two fields.
    return page.payments.asSequence().filter(f).filter { x ->
        t.isEmpty() || listOfNotNull(x.who, x.email, x.ref, x.what, x.via(), PW.money(x.amount))
            .joinToString(" ").lowercase(Locale.ROOT).contains(t)
    }.sortedWith(
        // Payments that need attention float to the top, then newest first.
        compareBy<StripePage.Pay> { if (it.id in needIds) 0 else 1 }
            .thenByDescending { PW.date(it.at)?.toInstant() }
    ).toList()
}

/**
 * A null name reads "A customer". The line under it is given by the caller.
 */
@Composable
internal fun CustCard(name: String?, line: String, icon: String? = null) {
    Row(
        Modifier.fillMaxWidth().background(MS.field, RoundedCornerShape(sdp(14f)))
            .padding(horizontal = sdp(18f), vertical = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MAv(name, 38f, true, icon)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
            T(name ?: "A customer",
                Look.inter(14f, W.Bold), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            T(line,
                Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

// One row per entry: a bold label, the detail text and the time it happened.
@Composable
private fun History(lines: List<Triple<String, String, String>>) {
    // Rows are drawn in the order given, so the "newest first" caption relies on the caller's list
    // being sorted that way.
    MSection("History", "newest first") {
        lines.forEach { (k, t, at) ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = sdp(9f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
                verticalAlignment = Alignment.Top
            ) {
                // Each label gets a fixed 92 width so the detail texts line up; the time sits at
                // the right edge.
                T(
                    k,
                    style = Look.inter(11f, W.Bold, 0.45f),
                    color = Look.ink3,
                    modifier = Modifier.width(sdp(92f)).padding(top = sdp(2f)),
                    maxLines = 1
                )
                T(t, style = Look.inter(13.5f), color = Look.ink, modifier = Modifier.weight(1f))
                T(at, style = Look.inter(12.5f), color = Look.ink3, maxLines = 1)
            }
        }
    }
}

// Draws the list of payment lines, each with a label and an amount,
// followed by an optional highlighted total row.
@Composable internal fun Lines(ls: List<Pair<String, Double>>, total: Pair<String, Double>?) {
    // Each pair becomes a row with the label on the left and the amount on the right, using
    // tabular figures.
    Column(Modifier.fillMaxWidth()) {
        ls.forEach { (k, v) ->
            Row(Modifier.fillMaxWidth().padding(vertical = sdp(9f)), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                T(k, Look.inter(13.5f), Look.ink2, Modifier.weight(1f))
                T(PW.money(v), Look.inter(13.5f, W.Semibold, tabular = true), Look.ink, maxLines = 1)
            }
        }
        // The total row is drawn only when a pair is given, on a shaded rounded field set 6 below
        // the last line.
        total?.let { (k, v) ->
            Row(Modifier.fillMaxWidth().padding(top = sdp(6f)).background(MS.field, RoundedCornerShape(sdp(10f))).padding(horizontal = sdp(14f), vertical = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.Top) {
                T(k, Look.inter(13.5f, W.Bold), Look.ink, Modifier.weight(1f))
                T(PW.money(v), Look.inter(13.5f, W.Black, tabular = true), Look.ink, maxLines = 1)
            }
        }
    }
}

// Detail view layout: header with back action, hero amount, bar title and the page's columns.
@Composable
internal fun Detail(
    st: PS,
    p: StripePage.Page, eyebrow: String = "", big: String = "", pill: Pair<String, MKind>? = null,
    small: String = "", off: Boolean = false, per: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    main: @Composable ColumnScope.() -> Unit = {},
    side: @Composable ColumnScope.() -> Unit = {},
    // The screens give the same parts other names: the buttons, the body, content or header for
    // the main column; name for the eyebrow; hero or title for the big figure; status for its
    // pill; sub for the line under it; every for the period; a trailing block for the side.
    buttons: (@Composable RowScope.() -> Unit)? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    name: String? = null, hero: String? = null, title: String? = null,
    status: Pair<String, MKind>? = null, sub: String? = null, every: String? = null,
    trailing: (@Composable ColumnScope.() -> Unit)? = null,
) = MPage(
    backWord(st, p), remember(st) { { st.back() } }, name ?: eyebrow,
    title = { MBig(text = hero ?: title ?: big, off = off, per = every ?: per, pill = status ?: pill) },
    barTitle = { MBarName(text = hero ?: title ?: big, pill = status ?: pill) },
    small = sub ?: small,
    actions = buttons ?: actions,
    main = body ?: content ?: header ?: main, side = trailing ?: side,
)

/**
 * Builds a payment's detail screen: eyebrow, amount, pill and subline at the top, actions, a body
 * with notices, panels, payment info and history, and side cards with what is kept and when it
 * lands.
 */
@Composable
private fun PayDetail(st: PS, x: StripePage.Pay, p: StripePage.Page) {
    // A (label, kind) pair, passed to Detail as the pill.
    val w = payWord(x, p)
    val off = x.status == "failed" || x.status == "refunded"
    // The payment's dispute, found by the id stored on the payment; null when there is none.
    val d = p.disputes.firstOrNull { it.id == x.dispute }
    // The Refund button is hidden while this payment's refund panel is already open.
    val canRefund = (x.status == "paid" || x.status == "part") &&
        st.panel != Panel.Refund(x.id) && st.can(x.src, "refund")
    val stripe = x.src == "stripe"
    val srcName = StripePage.nameOf(x.src)
    // An answered dispute keeps the money held until the bank decides.
    val held = x.status == "disputed" && d?.answer == true
    val fee = x.fee ?: MS.fee(x.amount)   // the reported fee, else the estimate
    // Checks run in order: failed gives 0.00; held gives "Held"; another source with no net amount
    // gives amount less refunds with no fee taken off; otherwise net, or amount less fee, less
    // refunds. For example, 100 with a 2.05 fee, no net and 20 refunded gives 77.95.
    val keep = when {
        x.status == "failed" -> "$0.00"
        held -> "Held"
        !stripe && x.net == null -> PW.money(x.amount - (x.refunded ?: 0.0))
        else -> PW.money((x.net ?: (x.amount - fee)) - (x.refunded ?: 0.0))
    }
    // Follows the same order as keep, so the line under the figure always explains the figure
    // shown.
    val keepLine = when {
        x.status == "failed" -> "not paid"
        held -> "until the bank decides"
        !stripe -> if (x.fee == null) "before $srcName's fee" else "after $srcName's ${PW.money(fee)} fee"
        (x.refunded ?: 0.0) > 0.0 -> "after ${PW.money(x.refunded ?: 0.0)} back and Stripe's ${PW.money(fee)} fee"
        else -> "after Stripe's ${PW.money(fee)} fee"
    }
    // Null when the payment has no available date or it cannot be parsed.
    val free = PW.date(x.available)
    // Off payments show "No", held ones "Held", a missing date "Pending", and otherwise the day
    // the money is available.
    val lands = if (off) "No" else if (held) "Held" else if (free == null) "Pending" else PW.day(x.available)
    // Checks run in order. For Stripe, a date that is not later than now reads "goes with the next
    // payout", and a future or missing date reads "still clearing".
    val landsLine = when {
        x.status == "failed" -> "nothing was taken"
        x.status == "refunded" -> "all refunded"
        held -> "$srcName holds it"
        !stripe && x.status == "pending" -> "still going through"
        !stripe -> "in your $srcName Business account"
        free != null && !free.isAfter(ZonedDateTime.now()) -> "goes with the next payout"
        else -> "still clearing"
    }
    // Positional arguments: the eyebrow joins ref, via and time; then the amount, the pill, the
    // subline of payer and what, and the off flag.
    Detail(st, p,
        listOfNotNull(x.ref, x.via(),
            if (daysAgo(x.at) == 0) "Today ${PW.time(x.at)}" else PW.full(x.at)).joinToString(" · "),
        PW.money(x.amount), w,
        listOfNotNull(x.who ?: x.email, x.what).joinToString(" · "), off,
        actions = {
            if (canRefund) MBtn("Refund", "arrow.uturn.backward") { st.open(Panel.Refund(x.id), x) }
            if (x.status != "failed" && stripe) MBtn("Receipt", "doc.plaintext") { st.go(Screen.Receipt(x.id)) }
            if (stripe) MBtn("Open in Stripe", "arrow.up.right.square") {
                // The intent id is preferred over the charge id in the link.
                st.browse("https://dashboard.stripe.com/payments/${x.intent ?: x.id}")
            } else MBtn("Open in ${outsideName(x.src)}", "arrow.up.right.square") { st.browse(outsideUrl(x.src)) }
        },
        body = {
            if (x.status == "failed" && daysAgo(x.at) <= 7) Failed(st, x)
            if (d != null) DisputeBox(st, x, d)
            if (st.panel == Panel.Refund(x.id)) RefundPanel(st, x)
            st.said[x.id]?.let { MState(it) }
            MSection("Payment info", top = if (x.status != "failed" && d == null
                && st.panel == null && st.said[x.id] == null) 6f else 36f) {
                // The gap above the section is 6 only when nothing is drawn above it (no failed
                // status, dispute, open panel or note); otherwise it is 36. The failed test uses
                // status alone, not the seven-day window.
                MKvs(listOf(
                    MKv(st.clientWord, x.who ?: "Not named", x.email),
                    MKv("For", x.what ?: "A payment", x.ref),
                    MKv("Source", x.via(), "through $srcName"),
                    MKv(if (x.status == "failed") "Tried" else "Paid with",
                        x.wallet?.let { "$it (${x.card ?: "card"})" } ?: x.card ?: "A card"),
                    MKv("$srcName's fee",
                        if (x.status == "failed") "$0.00" else x.fee?.let { PW.money(it) } ?: "–",
                        when {
                            // A failed payment shows 0.00 as the fee. A missing fee on Stripe says
                            // approval is still being waited for; on other sources it says the
                            // source does not report it here.
                            x.status == "failed" -> "Nothing is taken for a failed payment"
                            x.fee == null -> if (stripe) "Waiting for Stripe's approval" else "$srcName doesn't say it here"
                            else -> "As $srcName reported it"
                        })
                ))
            }
            History(x.payHistory(d))
        },
        side = {
            CustCard(x.who ?: x.email, x.email ?: "No email on this payment")
            MSideCard("You keep", keep, keepLine)
            MSideCard("Lands in your bank", lands, landsLine)
        })
}

/**
 * Under 1,000,000 bytes the size rounds up to whole thousands: 1 gives 1 KB, 1500 gives 2 KB, 0
 * gives 0 KB. From 1,000,000 it shows megabytes with one decimal, so 2,345,678 gives 2.3 MB. Both
 * use 1000, matching the 4,500,000 limit in EvidenceFiles.
 */
private fun sizeWords(n: Int): String = if (n < 1_000_000) "${(n + 999) / 1000} KB"
    else String.format(Locale.ROOT, "%.1f MB", n / 1e6)

// ── One dispute's card ─────────────────────────────────────────────────

// While an answer is still wanted the card asks for it and can open the
// evidence panel; otherwise it shows where the dispute stands.
@Composable
private fun DisputeBox(st: PS, x: StripePage.Pay, d: StripePage.Dispute) {
    // An answer that is false or null gives the status card; only answer equal to true asks for
    // evidence.
    if (d.answer != true)
        Row(Modifier.fillMaxWidth().padding(top = 6f.sdp()).background(MS.field, RoundedCornerShape(14f.sdp()))
            .padding(horizontal = 18f.sdp(), vertical = 16f.sdp()),
            horizontalArrangement = Arrangement.spacedBy(14f.sdp()), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(32f.sdp()).background(Look.sheet, RoundedCornerShape(9f.sdp())), contentAlignment = Alignment.Center) {
                SF("checkmark", 11f * s, Look.good)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2f.sdp())) {
                // The heading depends only on submitted being true; the status line under it says
                // won, lost, or still with the bank.
                T(if (d.submitted == true) "Evidence sent to Stripe" else "Dispute closed",
                    Look.inter(12f, W.Bold), Look.ink3)
                T(when (d.status) {
                    "won" -> "Won: the money stays with you"
                    "lost" -> "Lost: ${first(x.who)} kept the money"
                    else -> "${first(x.who)}'s bank decides, usually within 60 to 75 days"
                }, Look.inter(15f, W.Bold), Look.ink)
                T("The result shows here.", Look.inter(12.5f), Look.ink3)
            }
        }
    else {
        // The heading and the warning both use the dispute's due day, and the warning names the
        // payer's first name.
        MNeed("exclamationmark.shield", "Dispute · answer by ${day(d.due)}",
            "${first(x.who)}'s bank ${disputeWhy(d.reason)}",
            "Stripe took the ${money(d.amount)} back while the bank decides. If you don't answer by ${day(d.due)}, ${first(x.who)} keeps it.") {
            // The two buttons are hidden while the evidence panel for this dispute is open.
            if (st.panel != Panel.Evidence(d.id)) MButtons {
                MBtn("Write and send the evidence", "paperplane", primary = true) { st.open(Panel.Evidence(d.id), x) }
                MBtn("Accept, let ${first(x.who)} keep it", plain = true) {
                    // Accepting sends the dispute id only, and the returned message repeats the
                    // amount given up.
                    st.run("accept", mapOf("dispute" to d.id)) { "Accepted. ${first(x.who)} keeps the ${money(d.amount)}." }
                }
            }
        }
        // The panel shows st.problem and lets the user type the text and attach files.
        if (st.panel == Panel.Evidence(d.id)) MPanel(problem = st.problem) {
            MLab("What Stripe passes to ${first(x.who)}'s bank · write what happened, with order numbers, tracking and dates")
            // st.draft is the same text that FixPanel edits.
            MEditor(st.draft, { st.draft = it })
            EvidenceFiles(st)
            MHint("Stripe accepts one answer per dispute. Once it's sent it can't be changed.")
            MButtons {
                // Sending is disabled while busy or while the text is blank; files are not
                // required.
                MBtn(if (st.busy) "Sending…" else "Send to Stripe", "paperplane", primary = true,
                    disabled = st.busy || st.draft.isBlank()) {
                    // Each file becomes a map with its name, MIME type, chosen kind and bytes
                    // encoded as standard Base64.
                    val sent = st.files.map { mapOf("name" to it.name, "type" to it.type, "kind" to it.kind,
                        "base64" to Base64.getEncoder().encodeToString(it.bytes)) }
                    // The confirmation counts the files: none adds nothing, 1 adds "with 1 file",
                    // more adds "files".
                    st.run("evidence", mapOf("dispute" to d.id, "text" to st.draft, "files" to sent),
                        said = { "Evidence sent to Stripe${if (sent.isEmpty()) "" else " with ${sent.size} file${if (sent.size == 1) "" else "s"}"}. The result shows here." })
                }
                // Cancel closes the panel and clears the problem; the draft and the files stay in
                // st.
                MBtn("Cancel", plain = true) { st.panel = null; st.problem = null }
            }
        }
    }
}


// Each file gets a kind, chosen from the chips under it.
@Composable
private fun EvidenceFiles(st: PS) {
    // The total is in bytes and drives both the size line and its warning colour.
    val total = st.files.sumOf { it.bytes.size }
    /* Two files of one kind: Stripe takes only one file of each kind. */
    val dup = st.files.map { it.kind }.toSet().size != st.files.size
    Column {
        MLab("Files · a receipt, proof of delivery, or messages with the customer")
        st.files.forEach { f ->
            Column(
                Modifier.fillMaxWidth().padding(bottom = sdp(8f)).background(Look.sheet, RoundedCornerShape(sdp(10f)))
                    .padding(horizontal = sdp(14f), vertical = sdp(12f)),
                verticalArrangement = Arrangement.spacedBy(sdp(8f)),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
                    // PDF files get a document icon; PNG and JPEG files get a photo icon.
                    SF(if (f.type == "application/pdf") "doc.richtext" else "photo", 11f * s, Look.ink2)
                    T(
                        f.name, Look.inter(13f, W.Semibold), Look.ink,
                        Modifier.weight(1f, false), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    T(sizeWords(f.bytes.size), Look.inter(12f), Look.ink3)
                    Spacer(Modifier.weight(1f))
                    // Removes by file id, so two files with the same name are told apart.
                    T("Remove", Look.inter(12.5f, W.Semibold), Look.ink3,
                        Modifier.press { st.files.removeAll { it.id == f.id } })
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
                    // One chip per evidence kind. Pressing a chip writes that kind onto this file,
                    // and the chip's lambda is remembered per file and kind.
                    EVIDENCE_KINDS.forEach { (k, l) ->
                        val selected = f.kind == k
                        val choose = remember(f, k) { { f.kind = k } }
                        MChip(l, selected, true, choose)
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            MBtn("Add a file", "paperclip", quiet = true) { pickEvidence(st) }
            // Shows the allowed types until a file is added, then the running total. Over
            // 4,500,000 bytes the line is drawn in Look.bad.
            T(
                if (st.files.isEmpty()) "PDF, PNG or JPEG, up to 4.5 MB together"
                else "${sizeWords(total)} of 4.5 MB",
                Look.inter(12.5f), if (total > 4_500_000) Look.bad else Look.ink3,
            )
        }
        // Shown whenever two files share a kind.
        if (dup) MHint("Stripe takes one file of each kind. Pick a different kind for one of them.", true)
    }
}


private fun pickEvidence(st: PS) {
    // A native AWT load dialog with no parent frame.
    val d = FileDialog(null as Frame?, "Pick a receipt, proof of delivery or messages with the customer (PDF, PNG or JPEG)", FileDialog.LOAD)
    val exts = listOf("pdf", "png", "jpg", "jpeg")
    // Matches extensions case-insensitively, so "SCAN.PDF" passes.
    d.filenameFilter = FilenameFilter { _, n -> exts.any { n.lowercase().endsWith(".$it") } }
    // The AWT dialog on Windows does not apply a FilenameFilter, so a wildcard pattern is set as
    // the file name there.
    if (Files.isWindows()) d.file = exts.joinToString(";") { "*.$it" }
    // Multiple mode lets several files be picked in one go.
    d.isMultipleMode = true
    // Blocks until the dialog closes; a cancelled dialog leaves files empty and the loop does
    // nothing.
    d.isVisible = true
    for (f in d.files) {
        val ext = f.extension.lowercase()
        // Checks the extension again, since a name typed into the dialog can get past the filter.
        if (ext !in exts) continue
        // A file that cannot be read is skipped without a message.
        val bytes = runCatching { f.readBytes() }.getOrNull() ?: continue
        // Anything that is not pdf or png here is jpg or jpeg.
        val type = when (ext) { "pdf" -> "application/pdf"; "png" -> "image/png"; else -> "image/jpeg" }
        // Give each new file the first evidence kind not yet used by another file.
        val used = st.files.map { it.kind }.toSet()
        // Takes the first kind in EVIDENCE_KINDS that no file uses yet, falling back to
        // "uncategorized_file" once all are used. Each file is added before the next one is
        // handled, so two files picked together get different kinds.
        val kind = EVIDENCE_KINDS.map { it.first }.firstOrNull { it !in used } ?: "uncategorized_file"
        st.files.add(EvidenceFile(f.name, type, bytes, kind))
    }
}

@Composable
private fun RefundPanel(st: PS, x: StripePage.Pay) {
    // What can still be refunded: 100 paid with 30 already refunded leaves 70.
    val left = x.amount - (x.refunded ?: 0.0)
    // The typed amount is clamped between zero and what is left: with 70 left, typing 90 gives 70
    // and typing -5 gives 0.
    val amount = min(max(PW.typed(st.amountText), 0.0), left)
    // The reason chips. "Something else" is the one that opens the free-text field.
    val whys = listOf("Arrived damaged", "Asked for it", "Paid twice", "Didn't arrive", "Something else")
    val other = st.reason == "Something else"
    val why = if (other) st.custom.trim() else st.reason
    val all = abs(amount - left) < 0.005
    // Calls the internal overload, which takes the payment first and also receives the list of
    // reasons and the clamped amount.
    RefundPanel(x, st, left, whys, amount)
}

@Composable
private fun ReceiptPage(st: PS, x: StripePage.Pay, p: StripePage.Page) {
    // The account name from Stripe wins over the business's own name.
    val biz = p.account?.name ?: st.b.name
    // Falls back from the receipt number to the reference, then to the last eight characters of
    // the id in upper case: an id ending in "abcd1234" gives "ABCD1234".
    val number = x.receiptNumber ?: x.ref ?: x.id.takeLast(8).uppercase()

    Detail(
        st, p,
        eyebrow = "${x.who ?: x.email ?: "A customer"} · ${if (daysAgo(x.at) == 0) "Today ${PW.time(x.at)}" else PW.full(x.at)}",
        title = "Receipt $number",
        status = null,
        sub = x.who ?: "",
        actions = {
            MBtn("Download PDF", "arrow.down.to.line") {
                // A flash appears only when savePdf returns a value.
                Receipts.savePdf(x, biz, "Receipt $number.pdf")?.let { st.flash("Saved $it.") }
            }
            MBtn("Print", "printer") { Receipts.print(x, biz) }
            x.email?.let { to ->
                MBtn(if (st.busy) "Sending…" else "Send again", "paperplane", primary = true, busy = st.busy) {
                    st.run("receipt", mapOf("charge" to x.id, "email" to to)) {
                        "Receipt sent again to $to."
                    }
                }
            }
        },
        header = {
            // The receipt sits centred on a rounded field, with a soft shadow under it.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(MS.field, RoundedCornerShape(sdp(14f)))
                    .padding(vertical = sdp(28f)),
                contentAlignment = Alignment.Center
            ) {
                // The receipt is fixed at 460 wide, whatever the width of the page.
                Box(
                    Modifier
                        .width(sdp(460f))
                        .softShadow(0.12f, 18f, 8f, sdp(6f))
                ) { ReceiptCard(x, biz) }
            }
        },
        side = {
            CustCard(
                x.who ?: x.email,
                x.email ?: "No email on this payment"
            )
            x.email?.let { to ->
                MSideCard(
                    "Sent to ${PW.first(x.who ?: to)}",
                    "When ${PW.first(x.who ?: to)} paid",
                    "to $to",
                    false
                )
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MS.field, RoundedCornerShape(sdp(14f)))
                    .padding(horizontal = sdp(18f), vertical = sdp(14f)),
                verticalArrangement = Arrangement.spacedBy(sdp(4f))
            ) {
                // A small explanatory card, always the last in the side column.
                T("This is their copy", Look.inter(12f), Look.ink3)
                T(
                    "The same receipt ${PW.first(x.who ?: x.email)} got, kept here with the payment. No need to open Stripe.",
                    Look.inter(12.5f),
                    Look.ink3
                )
            }
        }
    )
}

@Composable internal fun ReceiptCard(x: StripePage.Pay, biz: String) {
    // The paid time is moved into the system time zone, formatted, and has AM and PM lowercased. A
    // date that cannot be parsed gives an empty string, leaving just "Paid".
    val paid = PW.date(x.at)?.withZoneSameInstant(ZoneId.systemDefault())
        ?.let { PW.fmt(it, "EEE d MMM yyyy, h:mm a") }
        ?.replace("AM", "am")?.replace("PM", "pm").orEmpty()
    // The card uses fixed white and black colours rather than Look colours, so it looks the same
    // in any theme.
    Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(sdp(6f))).padding(sdp(32f))) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(sdp(30f)).background(Color.Black, RoundedCornerShape(sdp(7f))), contentAlignment = Alignment.Center) {
                // Shows the first character of the business name in upper case; an empty name
                // leaves the tile blank.
                T(biz.take(1).uppercase(), Look.inter(11f, W.Bold), Color.White)
            }
            T(biz, Look.inter(14f, W.Semibold), Color.Black)
        }
        T("Receipt from $biz", Look.inter(12.5f), R_GREY, modifier = Modifier.padding(top = sdp(26f)))
        T(PW.money(x.amount), Look.inter(30f, W.Black, -0.8f), Color.Black,
            modifier = Modifier.padding(top = sdp(2f)))
        T("Paid $paid", Look.inter(12.5f), R_GREY, modifier = Modifier.padding(top = sdp(2f)))
        Column(Modifier.padding(top = sdp(22f)), verticalArrangement = Arrangement.spacedBy(sdp(9f))) {
            RLine("Receipt number", x.receiptNumber ?: x.ref ?: "–")
            // Joins card and wallet with a dot; when both are null the value is empty.
            RLine("Paid with", listOfNotNull(x.card, x.wallet).joinToString(" · "))
            RLine("Paid by", x.who ?: x.email ?: "–")
        }
        Row(Modifier.fillMaxWidth().padding(top = sdp(26f))) {
            T(listOfNotNull(x.ref, x.what).joinToString(" · "), Look.inter(13f), Color.Black, modifier = Modifier.weight(1f))
            T(PW.money(x.amount), Look.inter(13f, tabular = true), Color.Black)
        }
        Row(Modifier.fillMaxWidth().padding(top = sdp(12f)).background(Color(0xFFF3F2EE), RoundedCornerShape(sdp(9f)))
            .padding(horizontal = sdp(14f), vertical = sdp(11f))) {
            T("Amount paid", Look.inter(13f, W.Black), Color.Black, modifier = Modifier.weight(1f))
            // The amount paid is net of refunds, and the refund line under it appears only when
            // something was refunded.
            T(PW.money(x.amount - (x.refunded ?: 0.0)), Look.inter(13f, W.Black, tabular = true), Color.Black)
        }
        if ((x.refunded ?: 0.0) > 0) T("${PW.money(x.refunded ?: 0.0)} was refunded.", Look.inter(12f), R_GREY, modifier = Modifier.padding(top = sdp(8f)))
        T("Questions about this payment? Contact $biz.", Look.inter(12f), R_GREY, modifier = Modifier.padding(top = sdp(26f)))
    }
}

/**
 * A fixed grey used for the receipt card's secondary text.
 */
private val R_GREY = Color(0xFF3A3A3A)

// A row that shows a grey label beside a semibold value.
@Composable
private fun RLine(k: String, v: String) {
    // The label column is a fixed 119 wide, so the values line up.
    Row {
        T(k, Look.inter(13f), R_GREY, Modifier.width(sdp(119f)))
        T(v, Look.inter(13f, W.Semibold), Color.Black)
    }
}

@Composable
private fun PayoutDetail(st: PS, o: StripePage.Payout, p: StripePage.Page) {
    // The breakdown is cached in st.parts by payout id; until it arrives, no payments match and
    // inIt is empty.
    val part = st.parts[o.id]
    // A payment counts when its id is among the breakdown's charges; a null part matches nothing.
    val inIt = p.payments.filter { part?.charges?.contains(it.id) == true }
    // Load the payout's breakdown once if it isn't cached yet
    LaunchedEffect(o.id) {
        // Checked again inside the effect. A null result is not stored, so the next time the
        // payout is opened it is fetched again.
        if (st.parts[o.id] == null) {
            StripePage.payout(o.id)?.let { st.parts[o.id] = it }
        }
    }
    // Uses the same status mapping as the payouts list.
    val pill = when (o.status) {
        "landed" -> "In your bank" to MKind.Good
        "failed" -> "Didn't go through" to MKind.Bad
        else -> "On its way" to MKind.Warn
    }
    val bank = o.bank ?: "your bank"
    // Named arguments map to Detail's other names for its parts: name is the eyebrow, hero the big
    // figure, sub the line under it, body the main column.
    Detail(st, p,
        name = "Payout to $bank",
        hero = PW.money(o.amount),
        pill = pill,
        sub = if (o.status == "landed") "Landed ${PW.day(o.at)}"
              else "Lands ${PW.dayIn(o.at)}",
        actions = { MBtn("Open in Stripe", "arrow.up.right.square",
            onClick = { st.browse("https://dashboard.stripe.com/payouts/${o.id}") }) },
        body = { PayoutDetailContent(o, inIt, part) },
        side = {
            MSideCard(if (o.status == "landed") "Landed" else "Lands",
                PW.day(o.at).ifEmpty { "–" }, "to ${o.bank ?: "your bank"}")
        })
}

/**
 * Builds a subscription's detail screen with pause, cancel and restart actions, a card-failed
 * notice, and the pause and cancel panels.
 */
@Composable
private fun SubDetail(st: PS, x: StripePage.Sub) {
    val w = subWord(x)
    // Formats the start date as month and year, for example "Mar 2024"; a missing or unreadable
    // date gives an empty string and no "since" part.
    val since = x.since?.let { PW.date(it) }?.let { PW.fmt(it, "MMM yyyy") } ?: ""

    // The first of each of the next three months, offered as pause-until dates.
    val firsts = (1..3).map { LocalDate.now().withDayOfMonth(1).plusMonths(it.toLong()) }
    // Adds a fourth choice at index 3. st.until is an index into this list, and any index of 3 or
    // more means no end date.
    val untilWords = firsts.map { PW.fmt(it, "EEE d MMM") } + "Until I start it again"

    // No page is passed in, so an empty StripePage.Page() is given; backWord for a Detail screen
    // reads only st.tab.
    Detail(
        st,
        StripePage.Page(),
        listOfNotNull(x.plan, if (since.isEmpty()) null else "since $since").joinToString(" \u00b7 "),
        PW.money(x.amount),
        w,
        listOfNotNull(x.who, x.plan).joinToString(" \u00b7 "),
        every = PW.every(x.every),
        actions = {
            if (x.status == "active" && st.panel == null) {
                // Pause and Cancel show only for an active subscription while no panel is open.
                MBtn("Pause", "pause") { st.open(Panel.Pause(x.id), null) }
                MBtn("Cancel", danger = true) { st.open(Panel.Cancel(x.id), null) }
            }
            if (x.status == "paused") {
                MBtn("Start again", "repeat") {
                    // Restarts a paused subscription. The lambda stores a longer note in st.said
                    // under the subscription id and returns the short message.
                    st.run("resume", mapOf("subscription" to x.id)) {
                        st.said[x.id] = "Started again. " + PW.first(x.who) + " is charged on the next date."
                        PW.first(x.who) + "'s " + (x.plan ?: "subscription") + " starts again."
                    }
                }
            }
            MBtn("Open in Stripe", "arrow.up.right.square") {
                st.browse("https://dashboard.stripe.com/subscriptions/" + x.id)
            }
        },
        content = {
            if (x.status == "late" && st.said[x.id] == null) {
                // The card-failed notice shows while late and disappears once a note has been
                // stored for this subscription.
                MNeed(
                    "creditcard",
                    "Card failed",
                    PW.first(x.who) + "'s card was declined for the " + (x.plan ?: "subscription"),
                    "Stripe tries the card again by itself, then stops the subscription if it keeps failing. A fix-your-card link opens Stripe's own page, where they put in a new card.",
                ) {
                    MButtons {
                        MBtn(
                            if (st.busy) "Sending\u2026" else "Send a fix-your-card link",
                            "envelope",
                            true,
                            busy = st.busy,
                        ) { st.sendFixCard(x) }
                    }
                    // Any problem from the last action is shown under the button.
                    st.problem?.let {
                        T(
                            it,
                            Look.inter(12.5f, W.Semibold),
                            Look.bad,
                            Modifier.padding(top = sdp(10f)),
                        )
                    }
                }
            }
            st.said[x.id]?.let { MState(it) }
            if (st.panel == Panel.Pause(x.id)) {
                // A pause panel with one chip per choice in untilWords.
                MPanel(problem = st.problem) {
                    MLab(
                        "Pause " + PW.first(x.who) + "'s " + (x.plan ?: "subscription") +
                            ". Nothing is charged while it's paused.",
                        true,
                    )
                    MLab("Until")
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
                        verticalArrangement = Arrangement.spacedBy(sdp(6f)),
                    ) {
                        // Chips are chosen by index, which is stored in st.until.
                        untilWords.forEachIndexed { i, u ->
                            MChip(u, st.until == i, true) { st.until = i }
                        }
                    }
                    MButtons {
                        MBtn(if (st.busy) "Pausing\u2026" else "Pause it", "pause", true, busy = st.busy) {
                            // The request always names the subscription and adds "until" only for
                            // one of the three dates, as the start of that day in the system zone
                            // turned into an instant string.
                            val ask = mutableMapOf("subscription" to x.id)
                            if (st.until < firsts.size) {
                                ask["until"] = firsts[st.until]
                                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
                            }
                            // The same choice gives the words used in both the stored note and the
                            // message.
                            val words = if (st.until < firsts.size) {
                                "until " + untilWords[st.until]
                            } else {
                                "until you start it again"
                            }
                            st.run("pause", ask) {
                                st.said[x.id] = "Paused. " + PW.first(x.who) + " isn't charged " + words + "."
                                "Paused $words."
                            }
                        }
                        // Back closes the panel and clears the problem without sending anything.
                        MBtn("Back", quiet = true) {
                            st.panel = null
                            st.problem = null
                        }
                    }
                }
            }
            if (st.panel == Panel.Cancel(x.id)) {
                // The first argument to MPanel is true here and not in the pause panel.
                MPanel(true, st.problem) {
                    MLab("Cancel " + PW.first(x.who) + "'s " + (x.plan ?: "subscription"), true)
                    // The end date quoted is the next charge date.
                    MHint(
                        "It ends after what " + PW.first(x.who) + " has already paid for (" +
                            PW.day(x.next) + "). Nothing is refunded, and the history is kept.",
                    )
                    MButtons {
                        MBtn(
                            if (st.busy) "Cancelling\u2026" else "Cancel at the end of this period",
                            primary = true,
                            busy = st.busy,
                        ) {
                            // Sends only the subscription id. The stored note repeats when it
                            // ends.
                            st.run("cancel", mapOf("subscription" to x.id)) {
                                st.said[x.id] = "Cancelled. It ends " + PW.dayIn(x.next) + "."
                                "Cancelled."
                            }
                        }
                        MBtn("Back", quiet = true) {
                            st.panel = null
                            st.problem = null
                        }
                    }
                }
            }
            // Sits lower when a notice or panel is shown above it.
            MSection(
                "Subscription info",
                top = if (x.status != "late" && st.said[x.id] == null && st.panel == null) 6f else 36f,
            ) {
                // The Customer row adds where receipts go only when there is an email.
                MKvs(
                    listOf(
                        MKv("Customer", x.who ?: "Not named", x.email?.let { "Receipts go to $it" }),
                        MKv(
                            "Plan",
                            x.plan ?: "Subscription",
                            PW.money(x.amount) + " " + PW.every(x.every),
                        ),
                        MKv("Since", since.ifEmpty { "\u2013" }),
                    ),
                )
            }
            History(x.subHistory())
        },
    ) {
        // The trailing block fills Detail's last parameter, trailing, which takes the place of
        // side.
        CustCard(x.who ?: x.email, x.email ?: "No email on this subscription")
        // The Next card depends on status: the date and amount when active, the resume date when
        // paused, "Retrying" when late, and "None" with the ending words otherwise.
        MSideCard(
            "Next",
            when (x.status) {
                "active" -> PW.day(x.next)
                "paused" -> x.resumes?.let { PW.day(it) } ?: "None"
                "late" -> "Retrying"
                else -> "None"
            },
            when (x.status) {
                "active" -> PW.money(x.amount) + " is charged"
                "ending" -> "it ends " + PW.dayIn(x.next)
                "paused" -> "starts again"
                "late" -> "Stripe tries the card again"
                else -> "it has ended"
            },
        )
    }
}

// The invoice detail screen: the invoice header, its reminder and copy-link buttons,
// the key-value section, its history and the side cards.
@Composable
private fun InvoiceDetail(st: PS, v: StripePage.Invoice, p: StripePage.Page) {
    // Builds an invoice's detail screen with reminder and copy-link buttons, the late notice, the
    // amounts and the side cards.
    val w = invWord(v)
    // Only due or late invoices can be reminded.
    val open = v.status == "due" || v.status == "late"
    // Cents are turned into dollars for the fee estimate: 12,345 cents gives 123.45.
    val total = v.totalCents / 100.0
    val fee = MS.fee(total)

    // Emails a reminder, then notes it here until the invoice is paid.
    val remind: () -> Unit = {
        st.run("remind", mapOf("invoice" to v.id)) {
            // The stored note replaces the late notice until the screen goes away.
            st.said[v.id] = "Reminder emailed just now. It's ticked off here when ${PW.first(v.who ?: v.email)} pays."
            "Reminder emailed to ${PW.first(v.who ?: v.email)}."
        }
    }
    // Positional arguments: the eyebrow joins number, quote and sent day; then the total in the
    // invoice currency, the pill, the subline, and off for a void invoice.
    Detail(
        st, p,
        listOfNotNull(v.number, v.quote?.let { "from quote $it" }, v.sentAt?.let { "sent ${PW.day(it)}" }).joinToString(" · "),
        PW.cents(v.totalCents, v.currency), w,
        listOfNotNull(v.who ?: v.email, v.what).joinToString(" · "),
        v.status == "void",
        buttons = {
            if (open) MBtn("Send a reminder", "paperplane", onTapped = { remind() })
            v.url?.let {
                // Copies the hosted pay URL, then shows a flash.
                MBtn("Copy pay link", "doc.on.doc", onTapped = { st.copy(it); st.flash("Pay link copied.") })
            }
            MBtn("Open in Stripe", "arrow.up.right.square", onTapped = { st.browse("https://dashboard.stripe.com/invoices/${v.id}") })
        },
        body = {
            if (v.status == "late" && st.said[v.id] == null) {
                // The late notice hides once a reminder note is stored.
                MNeed("doc.text", "Late since ${PW.day(v.dueAt)}",
                    "${PW.first(v.who ?: v.email)} hasn't paid ${v.number ?: "this invoice"}",
                    "Stripe emails the reminders by itself. You can send one more now, in your own name.") {
                    MButtons {
                        MBtn(if (st.busy) "Sending…" else "Send a reminder", "paperplane", true,
                            state = st.busy, onTapped = { remind() })
                    }
                }
            }
            val ack = st.said[v.id]
            if (ack != null) MState(ack)
            MSection("Invoice", top = if (v.status == "late" || st.said[v.id] != null) 36f else 6f) {
                // The amount before GST is total minus GST in cents. The Total row adds an owing
                // note only when the amount owing is above zero and below the total, for example
                // 50,000 of 110,000 cents.
                MKvs(listOf(
                    MKv(
                        "For", v.what ?: v.lines.firstOrNull()?.what ?: "An invoice",
                        v.quote?.let { "from quote $it" } ?: if (v.lines.size > 1) "${v.lines.size} lines" else null,
                    ),
                    MKv("Before GST", PW.cents(v.totalCents - v.gstCents, v.currency)),
                    MKv(
                        "GST",
                        if (v.gstCents > 0) PW.cents(v.gstCents, v.currency) else "None",
                        if (v.gstCents > 0) "10%, shown as its own line on the invoice" else "The GST switch was off",
                    ),
                    MKv(
                        "Total",
                        PW.cents(v.totalCents, v.currency),
                        if (v.owingCents > 0 && v.owingCents < v.totalCents) "${PW.cents(v.owingCents, v.currency)} still owing" else null,
                    ),
                ))
            }
            History(v.invHistory())
        },
        side = {
            CustCard(v.who ?: v.email, v.email ?: "")
            MSideCard(if (v.status == "paid") "Paid" else "Due",
                if (v.status == "paid") PW.day(v.paidAt) else PW.day(v.dueAt).ifEmpty { "\u2013" },
                if (v.status == "late") "Stripe keeps reminding them"
                else if (v.status == "paid") "from the invoice's Pay button"
                else "Stripe sends the reminders")
            MSideCard(
                "You keep", PW.money(total - fee),
                "after Stripe's ${PW.money(fee)} fee, when it's paid"
            )
        },
    )
}

/**
 * A create page's look — the template shared by every "new" form. The header is the eyebrow,
 * the title and a line under it; the body holds the form (capped in width) and a side panel;
 * the foot shows the summary and any problem beside Cancel and the actions.
 */
@Composable
internal fun CreatePage(
    st: PS,
    p: StripePage.Page,
    eyebrow: String,
    title: String,
    line: String,
    summary: String,
    missing: Boolean,
    actions: @Composable RowScope.() -> Unit,
    form: @Composable ColumnScope.() -> Unit,
    side: @Composable ColumnScope.() -> Unit,
) = MPage(
    backWord = backWord(st, p), onBack = remember(st) { { st.back() } },
    eyebrow = eyebrow,
    title = {
        Column {
            // The title is held to one line, and the line under it wraps.
            T(title, Look.inter(30f, W.Black, -0.9f), Look.ink, maxLines = 1)
            T(
                line, Look.inter(14f), Look.ink3,
                modifier = Modifier.padding(top = sdp(6f)),
            )
        }
    },
    barTitle = { MBarName(title) },
    foot = { CreatePageContent(st, actions, summary, missing) },
    main = {
        Column(Modifier.widthIn(max = sdp(640f)).fillMaxWidth()) {
            // The form is capped at 640 wide while the side panel gets the rest.
            form()
        }
    },
    side = {
        Spacer(Modifier.height(sdp(16f)))
        side()
    },
)

// Section headings; the first heading on a page gets no top gap.
@Composable
internal fun H3(t: String, first: Boolean = false) =
    T(t, Look.inter(16f, W.Bold), Look.ink,
        Modifier.padding(top = if (first) 0.dp else sdp(26f), bottom = sdp(4f)))

@Composable
private fun Pvl(t: String, icon: String? = null, first: Boolean = false) {
    // The first label has no top gap.
    Row(Modifier.padding(top = if (first) 0.dp else sdp(22f), bottom = sdp(8f)),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(7f))) {
        icon?.let { SF(it, 10f * s, Look.ink3) }
        T(t, Look.inter(12f, W.Bold), Look.ink3)
    }
}

@Composable
private fun Steps(items: List<String>) = Column {
    // Splitting on "*" puts the starred text at odd indexes: "Wait in *Invoices* as Due" gives
    // "Wait in ", "Invoices" and " as Due", and only "Invoices" is emphasised.
    items.forEachIndexed { i, t ->
        Row(Modifier.padding(vertical = sdp(5f)), horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(sdp(20f)).background(MS.field, CircleShape), contentAlignment = Alignment.Center) {
                T("${i + 1}", Look.inter(11f, W.Bold), Look.ink2)
            }
            // Parts between '*' markers are emphasized.
            AT(buildAnnotatedString { t.split("*").forEachIndexed { j, part -> if (j % 2 == 1) withStyle(SpanStyle(color = Look.ink, fontWeight = FontWeight.W600)) { append(part) } else append(part) } }, style = Look.inter(13f).copy(lineHeight = (18.2f * s).sp), color = Look.ink2, modifier = Modifier.weight(1f).padding(top = sdp(1f)))
        }
    }
}

// Card showing an email header: subject, sender avatar, sender name, preview line, followed by custom content.
@Composable private fun EmailCard(
    subject: String, from: String, line: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // An outer rounded field frames a white inner card drawn with the fixed email colours E_INK
    // and E_GREY.
    Box(
        Modifier.fillMaxWidth().background(MS.field, RoundedCornerShape(sdp(22f)))
            .padding(sdp(6f)),
    ) {
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(sdp(16f)))
                .padding(start = sdp(16f), top = sdp(14f), end = sdp(16f), bottom = sdp(16f)),
        ) {
            T(subject, Look.inter(15f, W.Semibold), E_INK)
            Row(Modifier.padding(top = sdp(10f)), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(sdp(9f))) {
                // The avatar shows the first character of the sender, in upper case.
                Box(
                    Modifier.size(sdp(28f)).background(Color(0xFF171717), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { T(from.take(1).uppercase(), Look.inter(10f, W.Bold), Color.White) }
                Column(Modifier.weight(1f)) {
                    T(from, Look.inter(12.5f, W.Semibold), E_INK, maxLines = 1)
                    T(line, Look.inter(11f), E_GREY, maxLines = 1, truncate = TextOverflow.Ellipsis)
                }
                // The time is the fixed word "now".
                T("now", Look.inter(11f), E_GREY)
            }
            content()
        }
    }
}

@Composable private fun InvLineRow(k: String, v: String, total: Boolean = false, dark: Boolean = true) {
    // dark picks the fixed email ink; otherwise the theme ink is used.
    val inkC = if (dark) E_INK else Look.ink
    // A total row gets a faint shaded background, side padding and heavier text; ordinary rows are
    // transparent with 5 vertical padding.
    Row(
        Modifier.fillMaxWidth().padding(top = if (total) sdp(4f) else 0.dp)
            .background(if (total) (if (dark) Color.Black.copy(alpha = 0.055f) else Look.ink.copy(alpha = 0.055f)) else Color.Transparent, RoundedCornerShape(sdp(9f)))
            .padding(horizontal = if (total) sdp(12f) else 0.dp, vertical = if (total) sdp(9f) else sdp(5f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)), verticalAlignment = Alignment.Top,
    ) {
        T(k, Look.inter(13f, if (total) W.Black else W.Regular),
            inkC, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Amount column uses tabular figures so values line up.
        T(v, Look.inter(13f, if (total) W.Black else W.Regular, tabular = true),
            inkC, maxLines = 1)
    }
}

/**
 * No click handler is attached: the button is only for show. dark picks the email-card sizes and
 * colours.
 */
@Composable private fun PayButton(t: String, dark: Boolean = true) {
    Box(
        Modifier.fillMaxWidth().padding(top = sdp(if (dark) 12f else 14f))
            .height(sdp(if (dark) 36f else 38f))
            .background(if (dark) E_INK else Look.ink, RoundedCornerShape(sdp(if (dark) 9f else 10f))),
        contentAlignment = Alignment.Center,
    ) { T(t, Look.inter(if (dark) 13f else 13.5f, W.Bold), if (dark) Color.White else Look.sheet, maxLines = 1) }
}

/** One way to pay: an optional icon, a title and a line, with a check mark when on. */
@Composable
private fun Way(
    title: String,
    line: String,
    icon: String?,
    on: Boolean,
    modifier: Modifier = Modifier,
    tall: Boolean = false,
    onClick: () -> Unit
) {
    // The hover state comes from the same interaction source that the press modifier uses.
    val (h, hovered) = rememberHover()
    // The background is the field colour only when not selected and not hovered. The short variant
    // is fixed at 48 high; the tall one grows and aligns to the top.
    Row(
        modifier
            .then(if (tall) Modifier else Modifier.height(sdp(48f)))
            .background(
                if (!on && !hovered) MS.field else MS.plate,
                RoundedCornerShape(sdp(12f))
            )
            .press(h, onClick)
            .padding(horizontal = sdp(if (tall) 16f else 12f), vertical = if (tall) sdp(14f) else 0.dp),
        verticalAlignment = if (tall) Alignment.Top else Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(10f))
    ) {
        if (icon != null) SF(icon, 12f * s, Look.ink)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(if (tall) sdp(6f) else 0.dp)
        ) {
            T(
                title, Look.inter(if (tall) 14f else 13f, W.Bold),
                Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            T(
                line, Look.inter(if (tall) 12.5f else 11.5f),
                Look.ink3,
                maxLines = if (tall) 2 else 1, overflow = TextOverflow.Ellipsis
            )
        }
        // The check mark appears only when selected.
        if (on) Box(
            Modifier.size(sdp(if (tall) 20f else 18f)).background(Look.ink, CircleShape),
            Alignment.Center
        ) { SF("checkmark", 8f * s, Look.sheet) }
    }
}

@Composable
private fun ClientBox(
    st: PS, p: StripePage.Page,
    picked: String?, name: String, email: String,
    set: (String, String, String) -> Unit,
) {
    // A picked id that matches no client, "new" included, leaves c null.
    val c = p.clients.firstOrNull { it.id == picked }
    // Each box keeps its own open flag for the dropdown.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
        Box {
            Row(
                Modifier.fillMaxWidth().height(sdp(40f))
                    .background(MS.field, RoundedCornerShape(sdp(10f)))
                    .press { open = true }
                    .padding(horizontal = sdp(13f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (c != null) {
                    Box(Modifier.size(sdp(26f)).background(MS.plate, RoundedCornerShape(sdp(8f))), contentAlignment = Alignment.Center) {
                        T(mInitials(c.name ?: c.email), Look.inter(10.5f, W.Bold), Look.ink2)
                    }
                    T(c.name ?: c.email ?: "", Look.inter(13.5f, W.Semibold), Look.ink, maxLines = 1)
                    T(listOfNotNull(c.phone, c.email).joinToString(" · "), Look.inter(13.5f), Look.ink3, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else {
                    // The placeholder reads "Someone new" when "new" is picked or there are no
                    // clients; otherwise it asks the user to pick one.
                    T(
                        if (picked == "new" || p.clients.isEmpty()) "Someone new" else "Pick a ${st.clientWord.lowercase()}",
                        Look.inter(13.5f), Look.ink3, Modifier.weight(1f),
                    )
                }
                SF("chevron.down", 9.5f * s, Look.ink3)
            }
            if (open) {
                MMenu(
                    buildList {
                        // Each item shows the name or email, followed by the email; distinct drops
                        // the repeat when there is no name. Choosing an item sets the id, name and
                        // email, with empty strings for missing values.
                        for (x in p.clients) add(MItem(listOfNotNull(x.name ?: x.email ?: "", x.email).distinct().joinToString(" · "), onTap = { set(x.id, x.name ?: "", x.email ?: "") }))
                // The separator item has no tap action and is added only when there are clients
                // above it.
                if (p.clients.isNotEmpty()) add(MItem("", onTap = null))
                // Someone new sets the id to "new" and clears the name and email.
                add(MItem("Someone new…", onTap = { set("new", "", "") }))
                    },
                    IntOffset(0, (44f * s * 2).roundToInt()),
                    { open = false },
                )
            }
        }
        // The name and email fields show only when no known client is selected.
        if (c == null && (picked == "new" || p.clients.isEmpty())) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                // Edits pass picked ?: "new", so typing with nothing picked also sets the id to
                // "new".
                MField("Name", name, { set(picked ?: "new", it, email) }, Modifier.width(sdp(220f)))
                MField("Email", email, { set(picked ?: "new", name, it) }, Modifier.weight(1f))
            }
        }
    }
}

// The New invoice screen: it works out the lines, totals, recipient and missing-field message,
// then lays out the page.
// Declared elsewhere in this file:
// private fun Pvl(t: String, icon: String? = …, first: Boolean = …)
// private fun Steps(items: List<String>)
// private fun EmailCard(subject: String, from: String, line: String, content: @Composable ColumnScope.() -> Unit)
// private fun CreatePage(st: PS, p: StripePage.Page, crumb: String, title: String, lead: String, note: String, blocked: Boolean,
//     actions: @Composable RowScope.() -> Unit, form: @Composable ColumnScope.() -> Unit, preview: @Composable ColumnScope.() -> Unit)
// private fun newInvoiceMainContent(p: StripePage.Page, typing: Boolean, quote: StripePage.QuoteRow?, before: Int, st: PS, due: String,
//     sums: List<Pair<String, Double>>, pays: String, total: Int, column: ColumnScope)
// private fun newInvoiceEmailContent(total: Int, due: String, p: StripePage.Page, lines: List<Pair<String, Int>>, st: PS, gst: Int,
//     column: ColumnScope)

@Composable
private fun NewInvoice(st: PS, p: StripePage.Page) {
    val cw = st.clientWord
    // A quote is picked by id. The value "typed" matches no quote and means the lines are typed
    // in.
    val quote = p.quotes.firstOrNull { it.id == st.invQuote }
    // Each typed line becomes trimmed text and an amount in cents.
    val typedLines = st.invLines.map { it.what.trim() to PW.typedCents(it.amount) }
    // A picked quote supplies its own lines; otherwise the typed lines are used.
    val lines = quote?.lines?.map { (it.what ?: "") to it.cents } ?: typedLines
    // The amount before GST, in cents.
    val before = lines.sumOf { it.second }
    // GST is 10% rounded to the nearest cent: 12,345 gives 1,234.5, which rounds to 1,235, for a
    // total of 13,580.
    val gst = if (st.invGst) Math.round(before * 0.1).toInt() else 0
    val total = before + gst
    // The quote's name and email win over the typed ones; the email is trimmed either way.
    val toName = quote?.who ?: st.invName.trim()
    val toEmail = (quote?.email ?: st.invEmail).trim()
    val emailOK = PW.emailRx.matches(toEmail)
    // Needs at least one line, and every line needs text and a positive amount.
    val linesOK = lines.isNotEmpty() && lines.all { it.first.isNotEmpty() && it.second > 0 }
    // A due value that is not a whole number falls back to 14 days.
    val days = st.invDue.toIntOrNull() ?: 14
    val due = PW.fmt(LocalDate.now().plusDays(days.toLong()), "EEE d MMM")
    val biz = p.account?.name ?: st.b.name
    // The first failing check wins: pick a quote when there are quotes and neither a quote nor
    // "typed" is chosen, then the email, then the lines.
    val missing = when {
        p.quotes.isNotEmpty() && quote == null && st.invQuote != "typed" -> "Pick the quote to carry on."
        !emailOK -> "Type the ${cw.lowercase()}'s email to carry on."
        else -> if (!linesOK) "Each line needs what it's for and an amount." else null
    }
    // The total row's label uses the name when there is one.
    val pays = if (toName.isEmpty()) "They pay" else "$toName pays"
    // Without a quote there is a single "Before GST" row; with a quote, each quote line is shown
    // in dollars.
    val quoted = if (quote == null) {
        listOf("Before GST" to before / 100.0)
    } else {
        lines.map { it.first to it.second.toDouble() / 100.0 }
    }
    // The GST row is added only when the tick is on.
    val sums = quoted + (if (st.invGst) listOf("GST, 10%" to gst / 100.0) else emptyList())
    // Typing mode covers both no quotes at all and the user choosing "typed".
    val typing = quote == null && (p.quotes.isEmpty() || st.invQuote == "typed")

    CreatePage(
        st,
        p,
        "Money · Payments · Invoices",
        "New invoice",
        if (p.quotes.isEmpty()) "Stripe emails it with a Pay button and sends the reminders."
        else "Turn a quote into an invoice. Stripe emails it with a Pay button and sends the reminders.",
        missing ?: ("Emails a " + PW.cents(total) + " " + (if (st.invGst) "tax invoice" else "invoice") +
            " to " + toEmail + ", due " + due + "."),
        missing != null,
        {
            // Disabled while busy or while something is missing.
            MBtn(
                if (st.busy) "Sending…" else "Send invoice",
                "paperplane",
                true,
                disabled = st.busy || missing != null,
                onClick = remember(toEmail, toName, lines, p, st, days, quote) {
                    {
                        // The request carries the customer, the lines in cents, the lowercased
                        // currency, the GST flag and the due days, and adds the quote id when one
                        // was picked.
                        val ask = mutableMapOf(
                            "customer" to mapOf("email" to toEmail, "name" to toName),
                            "lines" to lines.map { mapOf("what" to it.first, "cents" to it.second) },
                            "currency" to p.currency.lowercase(),
                            "gst" to st.invGst,
                            "dueDays" to days,
                        )
                        quote?.let { ask["quote"] = it.id }
                        // On success the invoices tab is opened and the message uses the returned
                        // invoice number when there is one.
                        st.run("invoice", ask, false) { d ->
                            st.tab = "invoices"
                            "Stripe emailed " + (d.invoice?.number ?: "the invoice") + " to " + toEmail + "."
                        }
                    }
                },
            )
        },
        { NewInvoiceContent(p, st, due, sums, pays, total, typing, quote, before) },
    ) {
        // Says "the" plus the client word when no name was given.
        val whom = if (toName.isEmpty()) "the " + cw.lowercase() else PW.first(toName)
        Pvl("What $whom gets from Stripe", "envelope", true)
        // The subject adds the total only when it is above zero.
        EmailCard(
            (if (st.invGst) "Tax invoice" else "Invoice") + " from " + biz +
                (if (total > 0) ": " + PW.cents(total) else ""),
            biz,
            "invoice sent by Stripe",
        ) { InvoiceContent(total, due, p, lines, st, gst) }
        Pvl("After that")
        Steps(
            listOf(
                "It waits in *Invoices* as Due, then Late if the date passes.",
                "Stripe sends the reminders. You can add one of your own.",
                "When it's paid it shows in *Payments* straight away.",
            ),
        )
    }
}

// Form for making a new discount code.
// The new pay link screen: who pays, how much and what for, and whether the link goes by email or
// is made and copied.
@Composable
private fun NewLink(st: PS, p: StripePage.Page) {
    // The sources this business can make links with; the choice only shows when there is more than
    // one.
    val makers = st.linkMakers
    // Only Stripe mails the link; the other sources make one to copy.
    val mailable = st.linkSrc == "stripe"
    val srcName = StripePage.nameOf(st.linkSrc)
    val cw = st.clientWord
    // The typed amount before GST.
    val n0 = PW.typed(st.amountText)
    // GST goes on top of the typed amount: 100.00 becomes 110.00.
    val n = if (st.linkGst) round(n0 * 110) / 100 else n0
    // The fee estimate is worked out on the amount including GST.
    val fee = MS.fee(n)
    // Email goes out only for a one-off link, from Stripe, with "email" chosen as the way to send.
    val byEmail = st.linkOne && mailable && st.linkHow == "email"
    val firstName = PW.first(st.linkName.ifBlank { null })
    val forWhat = st.what.trim().ifEmpty { "your payment" }
    val biz = p.account?.name ?: st.b.name
    // The default message is rebuilt each time from the name, amount, purpose and business until
    // the user edits it. Picking a client clears the edited flag, so the default comes back with
    // the new name.
    val message = if (st.linkMsgEdited) st.linkMsg
        else "Hi $firstName,\n\nHere's the link to pay ${PW.money(n)} for $forWhat.\n\nThanks,\n$biz"
    // The first failing check wins: amount, then purpose, then a valid email, which is checked
    // only when sending by email.
    val missing = when {
        n <= 0 -> "Say how much they pay"
        st.what.isBlank() -> "Say what it's for"
        byEmail && !PW.emailRx.matches(st.linkEmail.trim()) -> "Give their email"
        else -> null
    }
    CreatePage(
        st, p,
        "Money · Payments · Pay links",
        "New pay link",
        "A link ${if (st.linkOne) "for one ${cw.lowercase()}" else "anyone can pay"}. $srcName takes the card and the money lands with your payouts.",
        if (missing != null) "$missing to carry on."
        else "Makes a ${PW.money(n)} link for $forWhat" + if (byEmail) " and emails it to ${st.linkEmail.trim()}." else ", copied to paste.",
        missing != null,
        {
            MBtn(if (st.busy) "Making…" else if (byEmail) "Make and send" else "Make the link", "link", true,
                disabled = st.busy || missing != null) {
                // Email mode makes the link and sends it, with the reminder and discount-code
                // ticks, falling back to the client word when no name is given.
                if (byEmail) {
                    val to = st.linkEmail.trim()
                    st.makeAndSend(n, st.what.trim(), st.linkName.ifBlank { cw }, to, st.linkName.ifBlank { null },
                        "Your pay link from $biz", message, st.linkRemind, st.linkCodes, leave = true) { "Pay link sent to $to." }
                } else {
                    // Copy mode makes the link, opens the links tab, and copies the returned URL
                    // when there is one.
                    st.run("paylink", mapOf("amount" to n, "what" to st.what.trim(), "who" to st.linkName.ifBlank { cw }), false) { d ->
                        st.tab = "links"
                        d.url?.let { u -> st.copy(u) }
                        "Pay link made and copied, ready to paste."
                    }
                }
            }
        },
        { newLinkContent(makers, mailable, srcName, st, cw, p, byEmail, message, n, n0, fee, "", firstName) },
    ) {
        // Shows the email the payer receives, the page the link opens, and what happens after.
        NewLinkPreview(byEmail, st.linkName, biz, n, st, mailable, p, srcName, message, forWhat, n0)
    }
}

@Composable
private fun NewCode(st: PS, p: StripePage.Page) {
    // The typed number: a percentage or a dollar amount depending on codeKind.
    val n = PW.typed(st.codeValue)
    // Keeps only letters and digits, in upper case: "spring 10!" gives "SPRING10".
    val code = st.codeText.uppercase().filter { it.isLetterOrDigit() }
    // A dollar amount shows cents only when it is not whole, so 10 shows without cents and 12.5
    // with them.
    val off = if (st.codeKind == "pct") "${PW.num(n)}% off" else "${PW.money(n, n != round(n))} off"
    // "three" means three months from now; "never" means no end; anything else means one second
    // before the first of next month in the system zone, so in March that is 31 March at 23:59:59.
    val ends = when (st.codeEnds) {
        "three" -> ZonedDateTime.now().plusMonths(3)
        "never" -> null
        else -> LocalDate.now().withDayOfMonth(1).plusMonths(1)
            .atStartOfDay(ZoneId.systemDefault()).minusSeconds(1)
    }
    val endWords = if (ends != null) "Ends ${PW.fmt(ends, "EEE d MMM")}" else "No end date"
    // The first failing check wins: amount, then a percentage over 100, then a code shorter than
    // three characters.
    val missing = when {
        n <= 0 -> "Say how much comes off"
        st.codeKind == "pct" && n > 100 -> "A percentage can't be over 100"
        code.length < 3 -> "Give the code at least 3 letters"
        else -> null
    }
    // Example price used to show what the code takes off.
    val eg = 149.0
    // A percentage is rounded to cents: 15% of 149 gives 22.35. A dollar amount is capped at the
    // example price: 200 off gives 149.
    val cut = if (st.codeKind == "pct") round(eg * n) / 100 else minOf(n, eg)
    val biz = p.account?.name ?: st.b.name
    // The code line in the preview shows only once nothing is missing.
    val shows = missing == null
    CreatePage(
        st, p,
        "Money · Payments · Discounts",
        "New discount code",
        "A code customers type when they pay. Stripe takes the discount off for you.",
        if (missing != null)
            "$missing to carry on." else "Makes the code $code: $off. ${endWords}.",
        missing != null,
        {
            MBtn(
                if (st.busy) "Making…" else "Make the code", "tag", true,
                disabled = st.busy || missing != null
            ) {
                // The request always carries the kind, the code and the new-customers flag.
                val ask = mutableMapOf<String, Any>(
                    "kind" to if (st.codeKind == "pct") "percent" else "amount",
                    "code" to code,
                    "newCustomersOnly" to st.codeNewOnly
                )
                if (st.codeKind == "pct") ask["percent"] = n
                else {
                    // Dollars go as whole cents with the lowercased currency: 12.5 gives 1250.
                    ask["cents"] = Math.round(n * 100).toInt(); ask["currency"] = p.currency.lowercase()
                }
                // The end time is sent as an instant string; "never" sends no end.
                if (ends != null) ask["endsAt"] = ends.toInstant().toString()
                // On success the discounts tab is opened.
                st.run("discount", ask, false) {
                    st.tab = "discounts"
                    "$code is ready: $off."
                }
            }
        },
        {
            H3("What they get", true)
            Box(Modifier.padding(top = sdp(8f))) {
                MSeg(
                    listOf("pct" to "A percentage off", "amt" to "Dollars off"), st.codeKind,
                    { st.codeKind = it }
                )
            }
            Row(
                Modifier.padding(top = sdp(8f)), horizontalArrangement = Arrangement.spacedBy(sdp(18f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The field shows "%" or "$" beside it depending on the kind.
                MField(
                    "0", st.codeValue, { st.codeValue = it }, Modifier.width(sdp(170f)),
                    numeric = true,
                    sub = if (st.codeKind == "pct") "%" else "$",
                    mono = true
                )
                T(
                    if (n > 0) "$off, each time the code is used." else "Type the number.",
                    Look.inter(12.5f), Look.ink3
                )
            }
            H3("The code")
            MField(
                "For example: SPRING10", st.codeText, { st.codeText = it },
                Modifier.fillMaxWidth().padding(top = sdp(4f)),
                caps = true
            )
            MHint("Letters and numbers. This is what customers type.")
            H3("Limits")
            Box(Modifier.padding(top = sdp(8f))) {
                // Toggles the new-customers flag sent with the request.
                MTick("Only for customers who haven't paid before", st.codeNewOnly) {
                    st.codeNewOnly = !st.codeNewOnly
                }
            }
            MLab("Runs until")
            MSeg(
                listOf("month" to "End of this month", "three" to "In 3 months", "never" to "No end"),
                st.codeEnds, { st.codeEnds = it })
        }
    ) {
        // Shows the checkout preview and where the code works.
        NewCodeContent(biz, eg, shows, cut, code)
    }
}

@Composable
private fun BizMark(biz: String) {
    // A tile with the first character of the business name, next to the name.
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(9f)), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(sdp(24f)).background(Color.Black, RoundedCornerShape(sdp(7f))), contentAlignment = Alignment.Center) {
            T(biz.take(1).uppercase(), Look.inter(10f, W.Bold), Color.White)
        }
        T(biz, Look.inter(13.5f, W.Semibold), Look.ink)
    }
}

// Sheet content: spinner while loading, the error with a retry button, or the stage.
@Composable
private fun BoxScope.PaymentsSheet(st: PS, got: MutableState<StripePage.Got?>) {
    // Null shows the spinner; Failed shows its message with Try again; Ok passes the page through
    // StripePage.only with st.only before handing it to Stage.
    when (val g = got.value) {
        null -> MoneyLoading()
        is StripePage.Got.Failed -> WaitingTop {
            T(g.message, Look.inter(14f), Look.ink2, Modifier.widthIn(max = sdp(640f)))
            Row {
                // Incrementing st.round restarts the load effect in PaymentsPage.
                MBtn("Try again", "arrow.clockwise") { st.round++ }
            }
        }
        is StripePage.Got.Ok -> Stage(st, StripePage.only(g.page, st.only))
    }
}

@Composable
private fun ColumnScope.ListRows(rows: List<StripePage.Pay>, p: StripePage.Page, st: PS) {
    // Draws one PayRow per payment, with an empty state after them.
    rows.forEach { PayRow(st, it, p) }
    if (rows.isEmpty()) {
        // The wording depends on whether the page has no payments at all or just none matching.
        MEmpty(
            if (p.payments.isEmpty()) "No payments yet" else "No payments match",
            if (p.payments.isEmpty()) "They show here as soon as Stripe takes one."
            else "Try another search or status.",
        )
    }
}

// A null source counts every payment.
private fun srcLineCount(all: StripePage.Page, k: String?) = all.payments.count { k == null || it.src == k }

/**
 * The refund box.
 *
 * Two moves and nothing more: all of it, or part of it. A field only shows for "part of it".
 */
@Composable
internal fun RefundPanel(
    in_: StripePage.Pay,
    st: PS,
    left: Double,
    whys: List<String>,
    amount: Double,
) {
    // "All of it" is picked while the amount field holds exactly what's left.
    val all = st.amountText == PW.f2(left)
    // Both "Other" and "Something else" open the free-text reason.
    val other = st.reason == "Other" || st.reason == "Something else"
    // A custom reason is trimmed, so a blank one stays empty and keeps the button disabled.
    val why = if (other) st.custom.trim() else st.reason

    MPanel(problem = st.problem) {
        // The panel heading names the payer's first name and the card, falling back to "card".
        val who = PW.first(in_.who)
        MLab("Refund to $who's ${in_.card ?: "card"}", first = true)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.Top) {
            // Writes exactly what is left, as formatted by PW.f2, which is what makes "all" true.
            MChip("All of it · ${PW.money(left)}", all, true) { st.amountText = PW.f2(left) }
            // Only when "all" is selected does this write half of what is left, rounded to a whole
            // number. kotlin.math.round rounds halves to even, so 25 left gives 12.5 and then 12.
            MChip("Part of it", !all, true) { if (all) st.amountText = String.format(Locale.ROOT, "%.0f", round(left / 2)) }
        }

        // The amount field shows only for part of it.
        if (!all) {
            MField(
                "$0.00", st.amountText, { st.amountText = it },
                Modifier.width(sdp(160f)).padding(top = sdp(8f)), true, mono = true,
            )
        }

        MLab("Why")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            // Choosing a chip sets st.reason to its text.
            whys.forEach { w -> MChip(w, st.reason == w, true) { st.reason = w } }
        }

        // The free-text field shows only for the other-reason choice.
        if (other) {
            MField(
                "Write the reason, for example: wrong colour sent", st.custom, { st.custom = it },
                Modifier.widthIn(max = sdp(420f)).fillMaxWidth().padding(top = sdp(8f)), true,
            )
        }

        Box(Modifier.padding(top = sdp(8f))) { MHint("Only the owner can refund.") }
        // The fee named is the reported fee or the estimate, as in PayDetail.
        MHint(
            "A refund can't be taken back once it's sent. It reaches ${PW.first(in_.who)} in 5 to 10 " +
                "business days, and Stripe keeps its ${PW.money(in_.fee ?: MS.fee(in_.amount))} fee.",
        )

        MButtons {
            // Disabled while busy, while the clamped amount is zero, or while there is no reason.
            MBtn(
                if (st.busy) "Refunding…" else "Refund ${PW.money(amount)}",
                "arrow.uturn.backward", true,
                disabled = st.busy || amount <= 0.0 || why.isEmpty(),
            ) {
                // Sends the charge id, the amount in dollars and the reason text.
                st.run(
                    "refund",
                    mapOf("charge" to in_.id, "amount" to amount, "reason" to why),
                ) {
                    // Stores a longer note under the payment id, which PayDetail shows above the
                    // payment info, and returns the short message.
                    st.said[in_.id] = "Refunded ${PW.money(amount)} to ${PW.first(in_.who)}'s " +
                        "${in_.card ?: "card"}. It reaches them in 5 to 10 business days."
                    "Refunded ${PW.money(amount)}."
                }
            }
            // Cancel closes the panel and clears the problem.
            MBtn("Cancel", quiet = true) { st.panel = null; st.problem = null }
        }
    }
}

// Body of the new-invoice screen: the quote picker, the client box, the invoice lines, the GST tick
// and the due-date segment.
@Composable
private fun ColumnScope.NewInvoiceContent(
    p: StripePage.Page,
    st: PS,
    due: String,
    sums: List<Pair<String, Double>>,
    pays: String,
    total: Int,
    typing: Boolean,
    quote: StripePage.QuoteRow?,
    before: Int,
) {
    // The quote picker shows only when there are quotes.
    if (p.quotes.isNotEmpty()) {
        H3("From which quote", first = true)
        Column(Modifier.padding(top = sdp(4f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            // Tiles are laid out in rows of three.
            p.quotes.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Top) {
                    row.forEach { qt ->
                        Way(
                            "${qt.id} · ${qt.who ?: ""}",
                            "${PW.cents(qt.lines.sumOf { it.cents })} before GST",
                            "doc.text",
                            on = st.invQuote == qt.id,
                            modifier = Modifier.weight(1f),
                        ) { st.invQuote = qt.id }
                    }
                    // Pads a short last row with spacers so each tile keeps a third of the width:
                    // four quotes give a second row of one tile and two spacers.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(6f))) {
            MHint("Accepted quotes from Quotes. The lines come across as they are.")
            // Switches to typed lines by setting the "typed" value.
            T("Type the lines instead",
                Look.inter(12.5f, W.Semibold).copy(textDecoration = TextDecoration.Underline),
                Look.ink2,
                modifier = Modifier.padding(top = sdp(6f)).press { st.invQuote = "typed" })
        }
    }

    // The client box shows only in typing mode; a quote brings its own customer.
    if (typing) {
        H3("Who it's for", first = p.quotes.isEmpty())
        Box(Modifier.padding(top = sdp(4f))) {
            // The callback writes the id, name and email into the invoice fields.
            ClientBox(st, p, st.invClient, st.invName, st.invEmail) { id, n, e ->
                st.invClient = id; st.invName = n; st.invEmail = e
            }
        }
    }
    H3("What's on it")
    if (typing) {
        Column(Modifier.padding(top = sdp(4f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            // Typed lines are edited in place through each line's fields.
            st.invLines.forEach { l ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                    MField(what = "What it's for, for example: Voice agent setup",
                        text = l.what, onChange = { l.what = it }, modifier = Modifier.weight(1f))
                    MField(what = "$0.00", text = l.amount, onChange = { l.amount = it },
                        modifier = Modifier.width(sdp(130f)), mono = true)
                    // The remove icon shows only when there are two or more lines, so at least one
                    // line always remains.
                    if (st.invLines.size > 1) {
                        Box(Modifier.press { st.invLines.removeAll { x -> x.id == l.id } }) { SF("minus.circle", 11f * s, Look.ink3) }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(6f)),
                modifier = Modifier.press { st.invLines.add(InvDraftLine()) }) {
                SF("plus", 10f * s, Look.ink2)
                T("Add a line", Look.inter(12.5f, W.Semibold), Look.ink2)
            }
        }
    }
    // The totals show with a quote or once the typed amount is above zero. The hint shows only
    // when quotes exist and nothing is chosen yet.
    if (quote != null || before > 0) {
        // The total row is labelled with pays, and the total is turned into dollars.
        Box(Modifier.padding(top = sdp(6f))) { Lines(sums, pays to total / 100.0) }
    } else if (p.quotes.isNotEmpty() && st.invQuote == null) {
        MHint("Pick a quote to see its lines.")
    }

    Box(Modifier.padding(top = sdp(12f))) {
        // Toggles the GST flag used for the totals and for the request.
        MTick("Add GST (10%) on top", on = st.invGst) { st.invGst = !st.invGst }
    }
    H3("When it's due")
    Box(Modifier.padding(top = sdp(8f))) {
        // The values "7", "14" and "30" are parsed as days in NewInvoice.
        MSeg(listOf("7" to "In 7 days", "14" to "In 14 days", "30" to "In 30 days"),
            st.invDue) { st.invDue = it }
    }
    MHint("Due $due. Stripe sends the reminders.")
}

/**
 * Fixed colours for the email preview.
 */
private val E_INK = Color(0xFF0E1013)
private val E_GREY = Color(0xFF8B8F95)

// Invoice preview shown on the new-invoice screen: its lines, GST, total and pay button.
@Composable
private fun ColumnScope.InvoiceContent(
    total: Int,
    due: String,
    page: StripePage.Page,
    lines: List<Pair<String, Int>>,
    state: PS,
    gst: Int,
) {
    // The preview shows only once the total is above zero.
    if (total > 0) {
        T(
            text = "${PW.cents(total)} due $due",
            style = Look.inter(13.5f), color = E_INK,
            modifier = Modifier.padding(top = sdp(12f)),
        )
        Column(Modifier.padding(top = sdp(10f))) {
            // A line with no text shows "A line".
            lines.forEach { (wt, c) ->
                InvLineRow(wt.ifEmpty { "A line" }, PW.cents(c), total = false, dark = false)
            }
            // The GST row follows the tick.
            if (state.invGst) {
                InvLineRow("GST", PW.cents(gst), total = false, dark = false)
            }
            InvLineRow("Amount due", PW.cents(total), total = true, dark = false)
        }
        // A pay button for show, with nothing attached.
        PayButton("Pay this invoice", dark = false)
    } else {
        T(
            if (page.quotes.isEmpty()) "The invoice shows here as you type the lines."
            else "The invoice shows here once you pick a quote.",
            style = Look.inter(13.5f), color = E_GREY,
            modifier = Modifier.padding(top = sdp(12f)),
        )
    }
}

// Content of the promotion-code page: a preview of what the customer sees at checkout
// (the amounts, the code line or the add-code prompt, the pay button) and where the code works.
@Composable
private fun ColumnScope.NewCodeContent(
    biz: String,
    eg: Double,
    shows: Boolean,
    cut: Double,
    code: String,
) {
    // Checkout preview card.
    Pvl("What the customer sees when they pay", first = true)
    // A checkout preview on the example price passed in as eg.
    Column(
        Modifier
            .fillMaxWidth()
            .background(MS.field, RoundedCornerShape(sdp(14f)))
            .padding(start = sdp(18f), end = sdp(18f), top = sdp(18f), bottom = sdp(16f)),
    ) {
        BizMark(biz)
        Column(Modifier.padding(top = sdp(12f))) {
            InvLineRow("Monthly plan", PW.money(eg), dark = false)
            // Shows the code and the amount taken off once nothing is missing; otherwise the
            // prompt to add one.
            if (shows) {
                Row(Modifier.fillMaxWidth().padding(vertical = sdp(5f))) {
                    T(
                        code,
                        Look.inter(12.5f, W.Bold, 0.75f),
                        Look.ink,
                        modifier = Modifier.weight(1f),
                    )
                    T("−${PW.money(cut)}", Look.inter(13f, tabular = true), Look.ink)
                }
            } else {
                // Add-code prompt, underlined.
                T(
                    "Add promotion code",
                    Look.inter(13f).copy(textDecoration = TextDecoration.Underline),
                    Look.ink,
                    modifier = Modifier.padding(vertical = sdp(5f)),
                )
            }
            // The price paid never goes below zero: 100% off gives 0.
            InvLineRow("They pay", PW.money(maxOf(0.0, eg - if (shows) cut else 0.0)), total = true, dark = false)
        }
        PayButton("Pay ${PW.money(maxOf(0.0, eg - if (shows) cut else 0.0))}", dark = false)
        // The caption's price is written in the text rather than taken from eg, so the two must be
        // changed together.
        T(
            "An example on a \$149 plan · a Stripe page",
            Look.inter(11.5f),
            Look.ink3,
            modifier = Modifier.fillMaxWidth().padding(top = sdp(9f)),
            align = TextAlign.Center,
        )
    }
    // Lists where the code can be used.
    Pvl("Where it works")
    Steps(
        listOf(
            "On a *pay link*, when you tick Accept a discount code.",
            "At checkout for online orders and table deposits.",
        ),
    )
}

// Body of the new-link form: who pays, the amount and what is kept, GST, discount codes,
// what it's for, and how the link reaches the payer.
@Composable
private fun ColumnScope.newLinkContent(
    makers: List<String>, mailable: Boolean, srcName: String, st: PS, cw: String, p: StripePage.Page,
    byEmail: Boolean, message: String, n: Double, n0: Double, fee: Double, email: String, firstName: String,
) {
                    // The choice of source only shows when there is more than one to take it with.
                    if (makers.size > 1) {
                        // The source choice shows only with more than one source.
                        H3("Take it with", true)
                        Row(Modifier.padding(top = sdp(4f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                            // Each chip marks whether it is the selected source and whether it is
                            // the default in st.all; pressing it calls st.takeWith.
                            makers.forEach { k ->
                                TakeChip(k, st.linkSrc == k, k == st.all?.default) { st.takeWith(k) }
                            }
                        }
                        // Sources other than Stripe only make a link to copy.
                        if (!mailable)
                            MHint("${srcName} makes a link for one payment. It's copied, ready to paste into a message or email.")
                    }

                    // This heading is the first one on the page when there is no source choice
                    // above it.
                    H3("Who's paying", makers.size <= 1)
                    // IntrinsicSize.Min with fillMaxHeight keeps both boxes as tall as the taller one.
                    Row(Modifier.padding(top = sdp(4f)).height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                        // One client sets linkOne. Anyone also switches the way to send to "copy",
                        // so byEmail becomes false.
                        Way("One ${cw.lowercase()}", "A link made for them. It closes once they've paid.", null, st.linkOne, Modifier.weight(1f).fillMaxHeight(), true) { st.linkOne = true }
                        // Without a mailable source only a one-off link is offered; the spacer keeps
                        // the first box at the same width.
                        if (!mailable) Spacer(Modifier.weight(1f))
                        else Way(
                            "Anyone", "One link to reuse, on a quote or a card at the counter. It can be paid many times.",
                            null, !st.linkOne, Modifier.weight(1f).fillMaxHeight(), true
                        ) { st.linkOne = false; st.linkHow = "copy" }
                    }
                    // Picking a client resets the edited flag, so the default message uses the new
                    // name.
                    if (st.linkOne) {
                        MLab(cw)
                        ClientBox(st, p, st.linkClient, st.linkName, st.linkEmail) { id, nm, e ->
                            st.linkClient = id; st.linkName = nm; st.linkEmail = e; st.linkMsgEdited = false
                        }
                    }

                    // ── The amount ────────────────────────────────────────
                    H3("How much")
                    Row(Modifier.padding(top = sdp(8f)), horizontalArrangement = Arrangement.spacedBy(sdp(18f)), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                        // The amount field is bound to st.amountText, the same text RefundPanel
                        // uses.
                        MField("0", st.amountText, { st.amountText = it }, Modifier.width(sdp(170f)),
                            number = true, prefix = "\$", money = true)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                            // Other sources show what they pay; Stripe shows what you keep after
                            // the fee, never below zero.
                            if (!mailable) T(
                                if (n > 0) "They pay ${PW.money(n)}" else "Type how much they pay.",
                                Look.inter(14f, W.Bold), Look.ink)
                            else if (n > 0) T(
                                "You keep ${PW.money((n - fee).coerceAtLeast(0.0))}",
                                Look.inter(14f, W.Bold), Look.ink)
                            else T("You'll see what you keep after Stripe's fee.", Look.inter(12.5f), Look.ink3)
                            // The GST part is the difference between the amount with and without
                            // GST.
                            if (!mailable) T(
                                "${srcName}'s fee comes off when it's paid" +
                                    if (st.linkGst && n > 0) " · with ${PW.money(n - n0)} GST" else "",
                                Look.inter(12.5f), Look.ink3)
                            else if (n > 0) T(
                                "after Stripe's ${PW.money(fee)} fee on an Australian card" +
                                    if (st.linkGst) " · they pay ${PW.money(n)}, with ${PW.money(n - n0)} GST" else "",
                                Look.inter(12.5f), Look.ink3)
                        }
                    }
                    // The discount-code tick needs discounts to be readable and a mailable source.
                    Row(Modifier.padding(top = sdp(12f)), horizontalArrangement = Arrangement.spacedBy(sdp(26f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                        MTick("Add GST (10%) on top", st.linkGst) { st.linkGst = !st.linkGst }
                        if (!p.waiting.contains("discounts") && mailable)
                            MTick("Accept a discount code", st.linkCodes) { st.linkCodes = !st.linkCodes }
                    }

                    H3("What it's for")
                    // The purpose shows on the pay page and the receipt.
                    MField("For example: Setup, first half", st.what, { st.what = it }, Modifier.fillMaxWidth().padding(top = sdp(4f)))
                    MHint("Shown on the page they pay on, and on their receipt.")

                    // ── How it goes ───────────────────────────────────────
                    // Only a one-off link with a mailable source can be emailed.
                    if (st.linkOne && mailable) {
                        // This section shows only for a one-off link from Stripe.
                        H3("How they get it")
                        Row(Modifier.padding(top = sdp(4f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                            // NewLink passes an empty email, so this reads "From your connected
                            // email".
                            val emailLine = if (email.isEmpty()) "From your connected email" else email
                            Way("Email", emailLine, "envelope", st.linkHow == "email", Modifier.weight(1f)) { st.linkHow = "email" }
                            Way("Copy the link", "Nothing is sent", "doc.on.doc", st.linkHow == "copy", Modifier.weight(1f)) { st.linkHow = "copy" }
                            // The spacer keeps the two tiles at a third of the width each.
                            Spacer(Modifier.weight(1f))
                        }
                        // The message editor shows only when sending by email.
                        if (byEmail) {
                            Row(Modifier.padding(top = sdp(14f), bottom = sdp(6f)), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                T("Your message", Look.inter(12.5f, W.Semibold), Look.ink2)
                                T(" · the link is added at the end", Look.inter(11f), Look.ink3)
                            }
                            // Editing marks the message as edited, so the default no longer
                            // replaces it.
                            MEditor(message, { st.linkMsg = it; st.linkMsgEdited = true }, false, 70f)
                            Box(Modifier.padding(top = sdp(12f))) {
                                // Toggles the reminder passed to makeAndSend.
                                MTick("Remind $firstName once if it's not paid in 3 days", st.linkRemind) { st.linkRemind = !st.linkRemind }
                            }
                        }
                    }
}

// Page content of a new pay link: the email the payer gets (when sent by email), the page the
// link opens, and what happens after.
@Composable
private fun ColumnScope.NewLinkPreview(
    byEmail: Boolean,
    name: String,
    biz: String,
    n: Double,
    st: PS,
    mailable: Boolean,
    p: StripePage.Page,
    srcName: String,
    message: String,
    forWhat: String,
    n0: Double,
) {
    // The email preview shows only when sending by email.
    if (byEmail) {
        Pvl("What " + (if (name.isEmpty()) "they see" else PW.first(name) + " sees"), "envelope", true)
        EmailCard(
            "Pay link from " + biz + (if (n > 0.0) ": " + PW.money(n) else ""),
            biz,
            "from your connected email",
        ) {
            T(
                message.ifEmpty { "Your message shows here." },
                style = Look.inter(13.5f).copy(lineHeight = (18.9f * s).sp),
                color = E_INK,
                modifier = Modifier.padding(top = sdp(12f)),
            )
            // The pay button uses the dark default to match the email colours.
            PayButton("Pay " + PW.money(n))
        }
    }
    // This label is the first on the page when there is no email above it.
    Pvl("The page the link opens", first = !byEmail)
    Column(
        Modifier.fillMaxWidth()
            .background(MS.field, RoundedCornerShape(sdp(14f)))
            .padding(start = sdp(18f), top = sdp(18f), end = sdp(18f), bottom = sdp(16f))
    ) {
        BizMark(biz)
        T(
            PW.money(n),
            style = Look.inter(26f, W.Black, -0.6f, true),
            color = Look.ink,
            modifier = Modifier.padding(top = sdp(12f)),
        )
        T(
            forWhat.ifEmpty { "What it's for" },
            style = Look.inter(13f),
            color = Look.ink2,
            modifier = Modifier.padding(top = sdp(2f)),
        )
        // The GST note appears only when the tick is on and there is an amount.
        if (st.linkGst && n > 0.0) {
            T(
                "Includes " + PW.money(n - n0) + " GST",
                style = Look.inter(12f),
                color = Look.ink3,
                modifier = Modifier.padding(top = sdp(3f)),
            )
        }
        // The code prompt follows the discount-code tick.
        if (st.linkCodes) {
            T(
                "Add promotion code",
                style = Look.inter(12f).copy(textDecoration = TextDecoration.Underline),
                color = Look.ink3,
                modifier = Modifier.padding(top = sdp(3f)),
            )
        }
        PayButton("Pay " + PW.money(n), false)
        // The caption depends on whether the source is Stripe.
        T(
            if (mailable) "Card, Apple Pay or Google Pay \u00b7 a Stripe page"
            else "Card, Apple Pay, Google Pay or Revolut Pay \u00b7 a Revolut page",
            style = Look.inter(11.5f),
            color = Look.ink3,
            modifier = Modifier.fillMaxWidth().padding(top = sdp(9f)),
            textAlign = TextAlign.Center,
        )
    }
    Pvl("After that")
    // The first step mentions the reminder only when emailing with the tick on, and the last step
    // names the payout bank or the source's account.
    Steps(
        listOf(
            "It waits in *Pay links* as Not paid yet" +
                (if (byEmail && st.linkRemind) ", with one reminder after 3 days" else "") + ".",
            "The moment " + (if (name.isEmpty()) "they pay" else PW.first(name) + " pays") +
                ", it shows in *Payments*.",
            if (mailable) {
                "The money reaches " + (p.payouts.firstOrNull()?.bank ?: "your bank") + " with your next payout."
            } else {
                "The money lands in your " + srcName + " Business account."
            },
        )
    )
}

/**
 * Payment failed. Shows why, said plainly, with the one action that gets it
 * done: a new pay link for the customer.
 */
@Composable
private fun Failed(st: PS, x: StripePage.Pay) {
  // Shows the failure reason, or a default.
  MNeed("creditcard", "Payment failed",
    x.failure ?: "The card was declined",
    "Stripe doesn't try a pay link again by itself. A new link lets ${PW.first(x.who)} pay with another card.") {
    // The button is hidden while the fix panel is open.
    if (st.panel != Panel.Fix(x.id)) {
      MButtons {
        MBtn("Send a new pay link", "link", true, onClick = { st.open(Panel.Fix(x.id), x) })
      }
    }
  }
  // The panel is drawn below the notice.
  if (st.panel == Panel.Fix(x.id)) FixPanel(st, x)
}

/**
 * The new pay link for a failed payment, drafted plainly. Nothing is made until
 * the button is pressed: with an email the link is mailed to the customer,
 * without one it is made and copied.
 */
@Composable
private fun FixPanel(st: PS, x: StripePage.Pay) {
  // Drafts a new pay link for a failed payment and sends it by email or makes one to copy.
  MPanel(problem = st.problem) {
    MLab((x.email?.let { "Email to $it" } ?: "A new pay link") + " · drafted for you, nothing is sent until you press Send", true)
    // Bound to st.draft, the same text used for dispute evidence.
    MEditor(st.draft, { st.draft = it })
    MHint("The link is a new Stripe pay link for ${PW.money(x.amount)}, made when you press Send.")
    MButtons {
      // With an email, the link is made and sent; the two false values sit where NewLink passes
      // its reminder and discount-code ticks.
      x.email?.let { to ->
        MBtn(if (st.busy) "Sending…" else "Send", "paperplane", true, busy = st.busy, onClick = {
          st.makeAndSend(x.amount, x.what ?: x.ref ?: "Payment", x.who ?: "Customer", to,
            x.who, "A new link for your payment", st.draft, false, false,
            done = { "New pay link emailed to $to." })
        })
      } ?: MBtn(if (st.busy) "Making…" else "Make the link", "link", true, busy = st.busy,
        onClick = { st.run("paylink", mapOf("amount" to x.amount, "what" to (x.what ?: x.ref ?: "Payment"), "who" to (x.who ?: "Customer"))) { d ->
        d.url?.let { u -> st.copy(u) }
        "Pay link made and copied, ready to paste."
      } })
      // Cancel closes the panel and clears the problem.
      MBtn("Cancel", plain = true, onClick = { st.panel = null; st.problem = null })
    }
  }
}
