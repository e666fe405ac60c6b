/*
 * Drives the send page's functions against a hub Stand holding one tool's accounts, a payee book
 * spread over two tools, and records of account holders and BSBs. Pane rebuilds the page's mutable
 * states so that send can be called with the same long argument list the page passes. load refills
 * got and book from the hub between steps, so balances and payees are always read fresh. Most
 * tests call the functions directly and read the outcome from Pane's states or from MoneySend's
 * reads. The last two tests draw MoneySendPage in a Screen and press its buttons instead. Every
 * test cancels its Pane's scope at the end.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The send page's jobs against the hub stand-in, through the calls its buttons make. */
class MoneyActionsTest {
    private val key = "k-money-acts-0123456789"
    private val ixterio = Business("ixterio", "IxteRio", "")
    private val air = MoneyAccounts.Tool("airwallex", "Airwallex", null, null)
    /**
     * Two account holders give checkAccount names to compare against, and one BSB is known to the
     * hub. Only bp_jo is already held by the tool, under the tool id ben_jo, while bp_sam is held
     * by a different tool only. settleSeconds is 1, and the first test waits for the paid state
     * inside until's window.
     */
    private val hub = """{"key":"$key","settleSeconds":1,
        "holders":[{"bsb":"062-000","account":"12345678","name":"Joanne Citizen"},
                   {"bsb":"062-000","account":"11112222","name":"Harbour Cafe Pty Ltd"}],
        "bsbs":{"062000":{"bank":"Commonwealth Bank of Australia","branch":"48 Martin Place Sydney","state":"NSW","takesTransfers":true}},
        "connectors/airwallex/money/payees/all":{"accounts":[{"id":"AUD","name":"AUD balance","currency":"AUD","balance":1000},
            {"id":"SAVE","name":"AUD savings","currency":"AUD","balance":50}],
          "payees":[{"id":"ben_jo","name":"Joanne Citizen","ways":[{"id":"ben_jo","currency":"AUD","label":"BSB 062-000, account ending 5678","country":"AU","kind":"local"}]}],
          "waiting":[]},
        "connectors/payees":{"payees":[{"id":"bp_jo","name":"Joanne Citizen","business":false,"in":["airwallex"],"tools":{"airwallex":"ben_jo"},
          "ways":[{"id":"bp_jo","currency":"AUD","label":"BSB 062-000, account ending 5678","country":"AU","kind":"local"}]},
          {"id":"bp_sam","name":"Sam Lee","business":false,"in":["wise"],"tools":{"wise":"w_sam"},
          "ways":[{"id":"bp_sam","currency":"AUD","label":"BSB 062-000, account ending 2222","country":"AU","kind":"local"}]}],"leftovers":[]},
        "connectors/transfers":{"transfers":[]},"connectors/schedules":{"schedules":[]}}"""

    /**
     * Each test passes its own port to hubStand, together with this key and data.
     */
    private fun withHub(port: Int, run: suspend (Stand) -> Unit) = hubStand(port, key, hub, run)

    /**
     * Polls ok every 50 ms for up to 200 tries, about ten seconds, and fails with the waited-for
     * thing named if it never holds.
     */
    private suspend fun until(what: String, ok: () -> Boolean) {
        repeat(200) { if (ok()) return; delay(50) }
        throw AssertionError("never $what")
    }

    /** The send pane's state, as MoneySendPage holds it, and its send button. */
    private inner class Pane {
        /**
         * A SupervisorJob keeps one failed child from cancelling the others; the scope is
         * cancelled by hand at the end of each test.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val got = mutableStateOf<Map<String, MoneySend.Payees>>(emptyMap())
        val book = mutableStateOf<List<MoneySend.Payee>>(emptyList())
        val leftovers = mutableStateOf<List<MoneySend.Leftover>>(emptyList())
        val schedules = mutableStateOf<List<MoneySend.Schedule>>(emptyList())
        val to = mutableStateOf<MoneySend.To?>(null)
        val from = mutableStateOf<MoneySend.Acct?>(null)
        val busy = mutableStateOf(false)
        val said = mutableStateOf<String?>(null)
        val clock = mutableStateOf(RingClock())
        val files = mutableStateListOf<MoneySend.Attach>()
        val reference = mutableStateOf("")
        val remitEmail = mutableStateOf("")
        val remitOn = mutableStateOf(false)
        val repeatOn = mutableStateOf(false)
        val every = mutableStateOf("month")
        val untilKind = mutableStateOf("count")
        val count = mutableStateOf("")
        val failWords = mutableStateOf<String?>(null)
        val done = mutableStateOf<MoneySend.Done?>(null)
        val step = mutableStateOf("review")
        val payState = mutableStateOf<String?>(null)
        val paidAt = mutableStateOf<String?>(null)
        val addTo = mutableStateOf(false)
        val adding = mutableStateOf<String?>(null)
        /**
         * Wraps a fresh value for the arguments that the tests never read back.
         */
        private fun <T> s(v: T): MutableState<T> = mutableStateOf(v)

        suspend fun load() {
            // The test fails unless the tool's payees load as Ok, and loadBook must return null
            // while it fills book and leftovers from the hub.
            got.value = mapOf("airwallex" to assertIs<MoneySend.Answer.Ok<MoneySend.Payees>>(loadPayees(air)).value)
            assertNull(loadBook(listOf(air), got, book, leftovers))
        }

        /**
         * Builds an account from the last loaded balances; first throws if the id is not among
         * them, so load must have run.
         */
        fun account(id: String) = MoneySend.Acct("airwallex", "Airwallex", got.value.getValue("airwallex").accounts.first { it.id == id })

        /**
         * n is the amount; a non-null later makes the payment a scheduled one, and later != null
         * is the flag send receives for that.
         */
        suspend fun press(n: Double, later: LocalDate? = null) {
            // done is cleared first so that a result left from an earlier press cannot pass for
            // this one.
            done.value = null
            send(air, later, scope, to, from, busy, said, clock, files, later != null, {}, reference, s(java.util.UUID.randomUUID().toString()),
                addTo, s(null), s(null), s(null), remitEmail, remitOn, s(""), repeatOn, every, untilKind, s(LocalDate.now()), count,
                failWords, done, s(""), step, s(null), payState, paidAt, listOf(air), got, book, leftovers, schedules,
                s(false), adding, s(false), n)
            // The test waits for busy to fall back to false before any result is read.
            until("answered") { !busy.value }
        }
    }

    @Test
    fun `a payment goes now with its reference, remittance and file, and is followed until paid`() = withHub(18670) {
        val p = Pane()
        p.load()
        val jo = p.book.value.first { it.id == "bp_jo" }
        p.to.value = MoneySend.To.ToPayee(jo, jo.ways.single())
        p.from.value = p.account("AUD")
        p.reference.value = "INV-7"
        p.remitOn.value = true; p.remitEmail.value = "jo@example.com"
        p.files.add(MoneySend.Attach("inv-7.pdf", byteArrayOf(7, 7, 7)))
        // 120 sent from a balance of 1000 is expected to leave 880 after the reload below.
        p.press(120.0)
        val d = assertNotNull(p.done.value, p.said.value ?: p.failWords.value)
        assertEquals("pay", d.done)
        // doneRemit turns the remittance target and its state into the sentence shown after
        // paying.
        assertEquals("We'll email the remittance to jo@example.com once the money has gone.", MoneySend.doneRemit(d.remitTo, d.remitState))
        assertEquals("on its way", p.payState.value)
        // payState starts at "on its way" and is polled until the hub reports paid.
        until("paid") { p.payState.value == "paid" }
        assertNotNull(p.paidAt.value)
        val t = assertNotNull(MoneySend.transfers()).single()
        assertEquals(listOf("Joanne Citizen", "INV-7", "Sent"), listOf(t.name, t.reference, t.words))
        // remitFile fetches the attached file back by tool kind and the payment's id; the name and
        // the three bytes must match what was attached.
        val (name, bytes) = assertNotNull(MoneySend.remitFile("airwallex", assertNotNull(d.id)))
        assertEquals("inv-7.pdf", name)
        assertTrue(bytes.contentEquals(byteArrayOf(7, 7, 7)))
        p.load()
        assertEquals(880.0, p.account("AUD").own.balance)
        p.scope.cancel()
    }

    @Test
    fun `a payment is scheduled once or to repeat, and is paused, resumed, skipped and stopped`() = withHub(18671) {
        val p = Pane()
        p.load()
        val jo = p.book.value.first { it.id == "bp_jo" }
        p.to.value = MoneySend.To.ToPayee(jo, jo.ways.single())
        p.from.value = p.account("AUD")
        // A week ahead, with repeat on and a count of 3, makes a monthly schedule, since every
        // starts at month; the second press, a day later with repeat off, makes a one-off.
        val later = MoneySend.today().plusDays(7)
        p.repeatOn.value = true; p.count.value = "3"
        p.press(250.0, later)
        assertEquals("scheduled", p.done.value?.done, p.said.value ?: p.failWords.value)
        p.repeatOn.value = false
        p.press(40.0, later.plusDays(1))
        assertEquals("scheduled", p.done.value?.done)
        // Destructuring relies on the schedules list holding the monthly schedule first and the
        // one-off second.
        val (monthly, once) = p.schedules.value
        assertEquals("Repeats monthly, next ${MoneySend.day(later)}, 3 payments", MoneySend.whenLine(monthly))
        assertEquals("Scheduled for ${MoneySend.day(later.plusDays(1))}", MoneySend.whenLine(once))
        // Nothing has left the account yet.
        p.load()
        // Scheduling takes nothing from the balance, which stays at 1000.
        assertEquals(1000.0, p.account("AUD").own.balance)

        // Runs a schedule verb through the general act call, falling back to the test tool's kind
        // and name when the schedule carries none, and fails unless the answer is Ok.
        suspend fun verb(v: String) = assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(
            MoneySend.act(monthly.kind ?: air.kind, monthly.toolName ?: air.name, v, emptyMap(), "schedules/${monthly.id}/$v"))
        suspend fun now() = assertNotNull(MoneySend.schedules()).first { it.id == monthly.id }
        verb("pause")
        assertTrue(now().paused)
        verb("skip")
        // Skipping marks the next date, later, as the one skipped; resuming then clears both
        // paused and skipping, and its note names that same date.
        assertEquals(later.toString(), now().skipping)
        assertEquals("Resumed. Next payment $later.", verb("resume").value.note)
        assertTrue(!now().paused && now().skipping == null)
        // Cancelling the monthly schedule must leave only the one-off.
        assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(cancelSchedule(monthly, air))
        assertEquals(listOf(once.id), MoneySend.schedules()?.map { it.id })
        p.scope.cancel()
    }

    @Test
    fun `a payee the tool doesn't hold yet is added to it when asked, then paid`() = withHub(18679) {
        val p = Pane()
        p.load()
        val sam = p.book.value.first { it.id == "bp_sam" }
        p.to.value = MoneySend.To.ToPayee(sam, sam.ways.single())
        p.from.value = p.account("AUD")
        // The payee is held by another tool only, so the first press stops with done still null
        // and names the tool in adding; with addTo set, the second press adds the payee to this
        // tool and pays.
        p.press(10.0)
        assertNull(p.done.value)
        assertEquals("Airwallex", p.adding.value)
        p.addTo.value = true
        p.press(10.0)
        assertEquals(true, p.done.value?.added, p.said.value ?: p.failWords.value)
        assertTrue(p.book.value.first { it.id == "bp_sam" }.isIn("airwallex"))
        p.load()
        assertTrue(p.got.value.getValue("airwallex").payees.any { it.name == "Sam Lee" })
        p.scope.cancel()
    }

    @Test
    fun `money moves between own accounts at once`() = withHub(18672) {
        val p = Pane()
        p.load()
        p.from.value = p.account("AUD")
        p.to.value = MoneySend.To.ToOwn(p.account("SAVE"))
        // A move between own accounts is expected to arrive at once, with payState already paid:
        // the balances go from 1000 to 900 and from 50 to 150.
        p.press(100.0)
        assertEquals("arrived", p.done.value?.state, p.said.value ?: p.failWords.value)
        assertEquals("paid", p.payState.value)
        p.load()
        assertEquals(900.0 to 150.0, p.account("AUD").own.balance to p.account("SAVE").own.balance)
        p.scope.cancel()
    }

    @Test
    fun `a payee is added by BSB and account once the name is checked, or by PayID`() = withHub(18673) { stand ->
        val bank = MoneySend.bank("062000")
        // bankWords gives a pair of a tone, good or warn, and the words shown; a BSB the hub does
        // not know gives warn.
        assertEquals("good" to "Commonwealth Bank of Australia · 48 Martin Place Sydney, NSW", MoneySend.bankWords(bank))
        assertEquals("warn", MoneySend.bankWords(MoneySend.bank("999999")).first)

        val business = mutableStateOf(true)
        suspend fun check(name: String, account: String = "11112222") =
            assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(checkAccount(air, name, "062000", account, business)).value
        // An exact name matches; a name one letter off is a close match that returns the holder's
        // full name; an unrelated name does not match; an account number with no holder gives a
        // reason instead.
        val same = check("Harbour Cafe")
        assertEquals("matched", same.result)
        val close = check("Harbour Kafe")
        assertEquals("close_match" to "Harbour Cafe Pty Ltd", close.result to close.name)
        assertEquals("not_matched" to "not_matched", check("Northside Physio").let { it.result to it.reason })
        assertEquals("account_does_not_exist", check("Harbour Cafe", "99990000").reason)

        // Saving asks for the check, or the tick that the details are theirs.
        val body = mapOf("name" to "Harbour Cafe", "business" to "true", "bsb" to "062000", "account" to "11112222")
        // Without a check id, or a confirmation that the details are theirs, saving is refused
        // with No; adding the matched check's id lets the same body through.
        assertIs<MoneySend.Answer.No>(savePayee(null, air, body))
        val saved = assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(savePayee(null, air, body + ("check" to assertNotNull(same.id)))).value

        // A mobile typed with spaces is read as a PayID; the check cannot name its holder, so the
        // payee is saved with noCheck confirmed.
        val pid = PayIDNew().apply { text = "0412 345 678" }
        val name = mutableStateOf("Mia Nguyen")
        assertEquals("cannot_be_checked", assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(checkPayId(air, pid, name, mutableStateOf(false))).value.result)
        assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(savePayee(null, air,
            mapOf("name" to "Mia Nguyen", "business" to "false", "payid" to pid.text, "noCheck" to "confirmed")))

        val p = Pane()
        p.load()
        val cafe = p.book.value.first { it.id == saved.book }
        assertEquals("BSB 062-000, account ending 2222", cafe.ways.single().label)
        assertTrue(cafe.business && cafe.isIn("airwallex"))
        val mia = p.book.value.first { it.name == "Mia Nguyen" }.ways.single()
        // The saved PayID keeps the form readPayID gives, with the country code and a dash.
        assertEquals("+61-412345678", mia.payid?.value)
        assertEquals(setOf("Joanne Citizen", "Harbour Cafe", "Mia Nguyen"), p.got.value.getValue("airwallex").payees.map { it.name }.toSet())
        // The new payee's name must reach the Stand's stored data as well.
        assertTrue("Harbour Cafe" in stand.data())
        p.scope.cancel()
    }

    @Test
    fun `a payee is changed, and then taken off the book and out of the tool`() = withHub(18674) {
        val p = Pane()
        p.load()
        val jo = p.book.value.first { it.id == "bp_jo" }
        val check = assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(
            checkAccount(air, "Joanne Citizen", "062000", "12345678", mutableStateOf(true))).value
        // Changing an existing payee also needs a check id, and the note says the change went to
        // both the book and the tool.
        val edit = savePayee(jo, air, mapOf("name" to "Joanne Citizen", "business" to "true", "bsb" to "062000",
            "account" to "12345678", "check" to assertNotNull(check.id)))
        assertEquals("Changed in your payees and in Airwallex.", assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(edit).value.note)
        p.load()
        assertEquals("BSB 062-000, account ending 5678", p.book.value.first { it.id == "bp_jo" }.ways.single().label)
        assertTrue(p.book.value.first { it.id == "bp_jo" }.business)

        // Removing takes the payee off the book and out of the tool, so after the reload neither
        // holds it and the tool has no payees left.
        val gone = MoneySend.removePayee(air, p.book.value.first { it.id == "bp_jo" })
        assertEquals("Taken off your payees and out of Airwallex.", assertIs<MoneySend.Answer.Ok<MoneySend.Done>>(gone).value.note)
        p.load()
        assertTrue(p.book.value.none { it.id == "bp_jo" })
        assertTrue(p.got.value.getValue("airwallex").payees.isEmpty())
        p.scope.cancel()
    }

    @Test
    fun `the transfers tab reads where each transfer is up to`() = Stand("hub.mjs", 18737, hub.replace(""""connectors/transfers":{"transfers":[]}""",
        """"connectors/transfers":{"transfers":[{"id":"x1","kind":"airwallex","toolName":"Airwallex","name":"Joanne Citizen","amount":20,
          "currency":"AUD","at":"${java.time.Instant.now().plusSeconds(2)}","status":"processing"}]}""")).use {
        House.save("http://127.0.0.1:18737/", key)
        BoxConnectors.setTarget(ixterio)
        au.ixterio.vantage.shell.Screen { MoneySendPage(listOf(air)) {} }.use { w ->
            w.waitForText("Joanne Citizen")
            w.press("Transfers")
            w.waitForText("Processing")
            // Pressing Pay and then Transfers on every check switches away from the tab and back,
            // and the loop ends once Sent shows.
            w.waitFor("the transfer sent") { w.press("Pay"); w.press("Transfers"); w.shows("Sent") }
        }
    }

    @Test
    fun `after a payment and a move the page offers what the accounts hold now`() = withHub(18738) {
        // The reload count is taken first, and a payment followed by a move must leave it two
        // higher.
        val reloads = MoneyAccounts.reloads
        au.ixterio.vantage.shell.Screen { MoneySendPage(listOf(air)) {} }.use { w ->
            w.waitForText("Joanne Citizen")
            w.press("Joanne Citizen", exact = false)
            w.type(0, "100"); w.press("Review")
            w.press("Pay A$100.00 to Joanne Citizen, now", exact = false)
            w.press("Yes, send it")
            w.waitForText("Paid")
            w.press("Done")
            w.press("AUD savings", exact = false)
            w.type(0, "100"); w.press("Review")
            // After paying 100 out of 1000, the review line shows 900 left in the tool before the
            // move.
            w.waitForText("Airwallex A$900.00")
            w.press("Pay A$100.00 to AUD savings, now", exact = false); w.press("Yes, send it")
            w.waitForText("Paid")
            w.press("Done")
            // Moving 100 into savings takes that account from 50 to 150.
            w.waitForText("Airwallex A$150.00")
            assertEquals(reloads + 2, MoneyAccounts.reloads, "the Money views behind are asked to read again")
        }
    }
}
