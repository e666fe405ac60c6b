/*
 * Checks the payments page against a hub started by hubStand: directly, through StripePage.load
 * and the page state PS, and drawn as PaymentsPage on a Screen and driven by its buttons. withHub
 * runs a suspending body while a hub on the given port holds this file's key and JSON data. page()
 * adds a PS on its own coroutine scope and a read that waits until PS is no longer busy, reloads,
 * and stores the result in PS.all, so each check sees an action only once the page has finished
 * it. stand.data() is searched for what actions left in the hub.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Payments page's reads against the hub stand-in, as the page makes them. */
class PaymentsTest {
    private val key = "k-payments-0123456789ab"
    private val ixterio = Business("ixterio", "IxteRio", "")

    /**
     * Every test below goes through here, so only the port, the data and the body change between
     * them.
     */
    private fun withHub(port: Int, data: String, run: suspend (Stand) -> Unit) = hubStand(port, key, data, run)

    @Test
    fun `the payments of every source come back, with their figures`() = withHub(18655, """{"key":"$key",
        "connectors/together/payments":{"currency":"AUD",
          "sources":[{"kind":"stripe","name":"Stripe","ok":true,"can":["refund","paylink"]}],
          "payments":[{"id":"ch_1","amount":250,"status":"paid","at":"${java.time.Instant.now().minusSeconds(3 * 86400)}","who":"Harbour Dental","source":"stripe"},
                      {"id":"ch_2","amount":80,"status":"failed","at":"${java.time.Instant.now().minusSeconds(86400)}","who":"Jo","source":"stripe"}],
          "payouts":[],"disputes":[],"subscriptions":[],"links":[],"invoices":[],"discounts":[]}}""") {
        // With one source present, load(false) gives Got.Ok holding the parsed page, and both
        // payments come back in the data's order.
        val got = assertIs<StripePage.Got.Ok>(StripePage.load(false))
        assertEquals(listOf("ch_1", "ch_2"), got.page.payments.map { it.id })
        // needs() keeps only the failed ch_2 and leaves out the paid ch_1.
        assertEquals(listOf("ch_2"), got.page.needs().map { it.id })
        assertTrue("refund" in got.page.sources.single().can.orEmpty())
    }

    @Test
    fun `with no payment source the page is the payments job`() = withHub(18656, """{"key":"$key"}""") {
        // Data with only the key has no payments entry, so load returns null rather than any Got.
        assertNull(StripePage.load(false))
    }

    @Test
    fun `only strings, flags and string lists are read as such`() {
        val o = kotlinx.serialization.json.Json.parseToJsonElement(
            """{"kind":"stripe","n":3,"ok":true,"s":"true","can":["a",1,"b",null]}""") as kotlinx.serialization.json.JsonObject
        // Each only* reader gives a value only when the JSON type matches: 3 is no text and the
        // string "true" is no flag, while onlyTexts keeps the strings of the array, dropping 1 and
        // null, and gives an empty list for a missing key.
        assertEquals("stripe", o.onlyText("kind"))
        assertNull(o.onlyText("n"))
        assertEquals(true, o.onlyBool("ok"))
        assertNull(o.onlyBool("s"))
        assertEquals(listOf("a", "b"), o.onlyTexts("can"))
        assertTrue(o.onlyTexts("none").isEmpty())
    }

    /**
     * Shared data for the action tests: one paid payment ch_1, a balance with 637.67 ready, an
     * active subscription with a next date and a late one without, two open disputes on ch_1, and
     * a source whose can list holds the actions used below.
     */
    private val shop = """{"key":"$key","connectors/together/payments":{"currency":"AUD",
        "sources":[{"kind":"stripe","name":"Stripe","ok":true,"can":["paylink","refund","linkoff","payout"]}],
        "balance":{"ready":637.67,"clearing":100},
        "payments":[{"id":"ch_1","amount":250,"status":"paid","who":"Harbour Dental","email":"accounts@harbour.example","source":"stripe"}],
        "links":[],"payouts":[],"invoices":[],"discounts":[],
        "subscriptions":[{"id":"sub_1","status":"active","who":"Banksia Legal","plan":"Monthly plan","amount":149,"every":{"unit":"month","count":1},"next":"2027-01-05T00:00:00Z"},
          {"id":"sub_2","status":"late","who":"Pelican Print","email":"studio@pelican.example","plan":"Monthly plan","amount":149}],
        "disputes":[{"id":"dp_1","charge":"ch_1","amount":250,"reason":"fraudulent","status":"needs_response","answer":true},
                    {"id":"dp_2","charge":"ch_1","amount":90,"reason":"duplicate","status":"needs_response","answer":true}]}}"""

    private suspend fun until(what: String, ok: () -> Boolean) {
        // Up to 200 tries 50 ms apart, about ten seconds, before it fails naming what never
        // happened.
        repeat(200) { if (ok()) return; delay(50) }
        throw AssertionError("never $what")
    }

    /** The payments page's state as the page reads it; [body] presses its buttons and reads the page again. */
    private fun page(port: Int, body: suspend PS.(read: suspend () -> StripePage.Page, stand: Stand) -> Unit) = withHub(port, shop) { stand ->
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val st = PS(ixterio, scope)
        val read: suspend () -> StripePage.Page = {
            until("done") { !st.busy }
            assertIs<StripePage.Got.Ok>(StripePage.load(false)).page.also { st.all = it }
        }
        // Read once before the body so st.all already holds the page when the body starts.
        read()
        try { st.body(read, stand) } finally { scope.cancel() }
    }

    @Test
    fun `a payment is refunded in part, and no more than is left`() = page(18680) { read, _ ->
        val x = read().payments.single()
        open(Panel.Refund(x.id), x)
        // The refund panel opens with the whole payment, 250, written as "250.00".
        assertEquals("250.00", amountText)
        // The lambda gives the toast text shown on success, which later tests compare against
        // toast.
        run("refund", mapOf("charge" to x.id, "amount" to 100.0, "reason" to "requested_by_customer")) { "Refunded $100.00." }
        val after = read().payments.single()
        // After 100 of 250, the payment reads as part refunded with 100.
        assertEquals("part" to 100.0, after.status to after.refunded)
        open(Panel.Refund(x.id), after)
        // 200 is over the 150 left: problem gets set, the refund panel stays open and refunded
        // stays at 100.
        run("refund", mapOf("charge" to x.id, "amount" to 200.0, "reason" to "requested_by_customer")) { "Refunded $200.00." }
        read()
        assertNotNull(problem)
        assertEquals(Panel.Refund(x.id), panel)
        assertEquals(100.0, read().payments.single().refunded)
    }

    @Test
    fun `a pay link is made and emailed, and turned off`() = page(18681) { read, stand ->
        startLink()
        makeAndSend(500.0, "Setup, first half", "Harbour Dental", "accounts@harbour.example", "Harbour Dental",
            "Your pay link from IxteRio", "Here is the link.", true, false) { "Pay link sent to accounts@harbour.example." }
        val link = read().links.single()
        // The third argument is kotlin.test's message, so a failure prints problem.
        assertEquals("Pay link sent to accounts@harbour.example.", toast, problem)
        assertEquals(listOf(true, 500.0, "Harbour Dental"), listOf(link.active, link.amount, link.who))
        // The email's subject found in the hub's data shows the send went by way of the hub.
        assertTrue("Your pay link from IxteRio" in stand.data())
        run("linkoff", mapOf("link" to link.id)) { "It's off." }
        assertEquals(false, read().links.single().active)
    }

    @Test
    fun `an invoice is emailed with its GST, and a reminder goes after it`() = page(18682) { read, stand ->
        startInvoice()
        // The lambda gets the reply d, moves to the invoices tab and names the invoice number, or
        // "the invoice" when the reply has none.
        run("invoice", mapOf("customer" to mapOf("email" to "sam@tidy.example", "name" to "Tidy Co"),
            "lines" to listOf(mapOf("what" to "Setup", "cents" to 50000)), "currency" to "aud", "gst" to true, "dueDays" to 14), false) { d ->
            tab = "invoices"; "Stripe emailed ${d.invoice?.number ?: "the invoice"} to sam@tidy.example."
        }
        val v = read().invoices.single()
        assertEquals("Stripe emailed INV-0001 to sam@tidy.example.", toast, problem)
        // One 50000-cent line with GST comes back with 5000 cents of GST on top: 55000 in total,
        // due.
        assertEquals(listOf(55000, 5000, "due"), listOf(v.totalCents, v.gstCents, v.status))
        run("remind", mapOf("invoice" to v.id)) { "Reminder emailed to Tidy." }
        read()
        assertEquals("Reminder emailed to Tidy.", toast, problem)
        assertTrue("reminders" in stand.data())
    }

    @Test
    fun `a discount code is made once, and turned off`() = page(18683) { read, _ ->
        startCode()
        val ask = mapOf("kind" to "percent", "code" to "SPRING15", "newCustomersOnly" to true, "percent" to 15.0)
        run("discount", ask, false) { "SPRING15 is ready: 15% off." }
        val c = read().discounts.single()
        assertEquals(listOf("SPRING15", 15.0, "on", true), listOf(c.code, c.percent, c.status, c.newCustomersOnly))
        // The same code asked for again is refused: problem is set and still only one discount
        // exists.
        run("discount", ask, false) { "again" }
        read()
        assertNotNull(problem)
        assertEquals(1, read().discounts.size)
        run("discountoff", mapOf("code" to c.id)) { "SPRING15 is turned off. It's kept here." }
        assertEquals("off", read().discounts.single().status)
    }

    @Test
    fun `a subscription is paused until a day, resumed, and cancelled at the end of its period`() = page(18684) { read, _ ->
        val x = read().subscriptions.first { it.id == "sub_1" }
        // First day of next month at local midnight, as an Instant string, the form that resumes
        // is compared in.
        val first = LocalDate.now().withDayOfMonth(1).plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toString()
        run("pause", mapOf("subscription" to x.id, "until" to first)) { "Paused." }
        val paused = read().subscriptions.first { it.id == x.id }
        assertEquals("paused" to first, paused.status to paused.resumes)
        run("resume", mapOf("subscription" to x.id)) { "Resumed." }
        assertEquals("active", read().subscriptions.first { it.id == x.id }.status)
        run("cancel", mapOf("subscription" to x.id)) { "Cancelled." }
        val ending = read().subscriptions.first { it.id == x.id }
        // Cancelling makes it ending and keeps next, the end of its period.
        assertEquals("ending" to x.next, ending.status to ending.next)
    }

    @Test
    fun `a dispute is accepted, or answered with evidence`() = page(18685) { read, stand ->
        run("accept", mapOf("dispute" to "dp_1")) { "Accepted." }
        val evidence = listOf(mapOf("name" to "delivery.pdf", "type" to "application/pdf", "kind" to "shipping",
            "base64" to java.util.Base64.getEncoder().encodeToString(byteArrayOf(1, 2))))
        run("evidence", mapOf("dispute" to "dp_2", "text" to "Order 12 was delivered on 3 Dec.", "files" to evidence)) { "Evidence sent." }
        // Disputes come back in data order, so dp_1, accepted, is lost and dp_2 is under review
        // with its evidence submitted; neither is still open to an answer.
        val (lost, answered) = read().disputes
        assertEquals(listOf("lost", false), listOf(lost.status, lost.answer))
        assertEquals(listOf("under_review", false, true), listOf(answered.status, answered.answer, answered.submitted))
        assertTrue("delivery.pdf" in stand.data())
    }

    @Test
    fun `a receipt is emailed again, and a late card gets a fix-your-card link`() = page(18687) { read, stand ->
        val x = read().payments.single()
        run("receipt", mapOf("charge" to x.id, "email" to assertNotNull(x.email))) { "Receipt sent again to ${x.email}." }
        read()
        assertEquals("Receipt sent again to accounts@harbour.example.", toast, problem)
        assertNotNull(read().payments.single().receipt)
        // sub_2 is late, so its fix-your-card link goes out and the mail text lands in the hub's
        // data.
        sendFixCard(read().subscriptions.first { it.id == "sub_2" })
        read()
        assertEquals("Fix-your-card link sent to Pelican.", toast, problem)
        assertTrue("Your card for Monthly plan" in stand.data())
        sendFixCard(read().subscriptions.first { it.id == "sub_1" })
        // sub_1 is active with nothing owing, so the same call is refused; toast is polled
        // directly, as no reload is needed to see it.
        until("refused") { toast?.startsWith("Nothing is owing") == true }
    }

    @Test
    fun `what is ready is paid out now`() = page(18686) { read, _ ->
        val p = read()
        val ready = assertNotNull(p.balance).ready
        // The whole ready amount is paid out in the lowercased currency, leaving ready at 0 and
        // one payout of that amount, coming and not automatic; the lambda also switches the tab.
        run("payout", mapOf("amount" to ready, "currency" to p.currency.lowercase()), false) { tab = "payouts"; "On its way." }
        val after = read()
        assertEquals(0.0, after.balance?.ready)
        val out = after.payouts.single()
        assertEquals(listOf(ready, "coming", false), listOf(out.amount, out.status, out.automatic))
        assertEquals("payouts", tab)
    }

    /** Opens the page, makes a new pay link for Jo Park and presses Make and send. */
    private fun sendNewLink(w: Screen) {
        w.waitForText("Harbour Dental")
        w.press("New pay link")
        // The button's text showing means the new link's page is up before typing starts.
        w.waitForText("Make and send")
        // The list's search field lies under the new link's page.
        w.type(1, "Jo Park"); w.type(2, "jo@park.example"); w.type(3, "80"); w.type(4, "Tune-up")
        w.press("Make and send")
    }

    @Test
    fun `a pay link the mail could not carry says so at the foot of its page`() = withHub(18733, shop.replaceFirst("{", """{"mailConnected":false,""")) { stand ->
        Screen { PaymentsPage(ixterio) }.use { w ->
            sendNewLink(w)
            w.waitForText("The link is made and copied, ready to paste.")
        }
        // The link was still made, with its description stored, but the email address never
        // reached the hub; the data is the failure message.
        assertTrue("Tune-up" in stand.data() && "jo@park.example" !in stand.data(), stand.data())
    }

    @Test
    fun `a pay link made and emailed leaves its page for the pay links`() = withHub(18735, shop) { _ ->
        Screen { PaymentsPage(ixterio) }.use { w ->
            sendNewLink(w)
            // Leaving shows as the new link's description in the list and the form's label gone.
            w.waitFor("the pay links") { w.shows("Tune-up") && !w.shows("What it's for") }
        }
    }

    @Test
    fun `a refund is sent as no more than is left, and a refused one says why in its panel`() = withHub(18739, shop) { stand ->
        fun refund(w: Screen, sent: String) {
            w.waitForText("Harbour Dental")
            w.press("Harbour Dental", exact = false)
            w.waitForText("Payment info")
            w.press("Refund"); w.press("Part of it")
            // The page caps the 400 asked for at what it believes is left, and the Refund button's
            // label names that sum.
            w.type(1, "400"); w.press("Refund $sent")
        }
        Screen { PaymentsPage(ixterio) }.use { w ->
            w.waitForText("Harbour Dental")
            // Refunded elsewhere while the page stands open: what it has as left is too much now.
            assertNotNull(StripePage.act("refund", mapOf("charge" to "ch_1", "amount" to 100.0, "reason" to "Asked for it")).first)
            // The page still believes 250 is left and sends it, and the refusal shows in the panel
            // as the words for service-said-400.
            refund(w, "$250.00")
            w.waitForText(BoxConnectors.words("service-said-400"))
        }
        Screen { PaymentsPage(ixterio) }.use { w ->
            refund(w, "$150.00")
            w.waitForText("Refunded $150.00")
        }
        // 100 refunded outside the page plus 150 from it makes the 250 recorded in the hub's data.
        assertTrue(""""refunded": 250,""" in stand.data(), stand.data())
    }
}
