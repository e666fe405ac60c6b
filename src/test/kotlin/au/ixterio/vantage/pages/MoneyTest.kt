/*
 * Covers the Money page's reading and bookkeeping work. This means loading connected money tools,
 * reading schedules and transfers, parsing PayIDs and BSB words, and importing bank statements
 * into a financial year's books. It also covers filing receipts, ordering the ways to be paid, and
 * managing expected payments in Pulse. Most tests run against a hub Stand through withHub, while
 * the Pulse and coming-up tests start a data Stand on port 14477 instead. Books, Pulse, MoneyView
 * and the default time zone are shared, so tests that change them put them back or use a year the
 * other tests leave alone.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.Stand
import au.ixterio.vantage.books.Bas
import au.ixterio.vantage.books.BankCsv
import au.ixterio.vantage.books.Books
import au.ixterio.vantage.books.FinancialYear
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.shell.Screen
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Money page's jobs against the hub stand-in, as the page calls them. */
class MoneyTest {
    private val key = "k-money-0123456789abcd"
    private val ixterio = Business("ixterio", "IxteRio", "")

    private fun withHub(port: Int, data: String, run: suspend (Stand) -> Unit) = hubStand(port, key, data, run)

    @Test
    fun `the balances and movements of each connected money tool come back`() = withHub(18640, """{"key":"$key",
        "connectors":{"store":{"connected":false},"services":[
          {"id":"wise","kind":"wise","name":"Wise","connected":true},
          {"id":"up","kind":"up","name":"Up","connected":false}]},
        "connectors/wise/money/accounts/all":{"currencies":[{"currency":"AUD","available":1250.5,"pending":20}],
          "details":[{"id":"a1","name":"Main","currencies":["AUD"],"ways":[{"label":"AUD local","fields":[{"label":"BSB","value":"062-000"}]}],"balance":1250.5}],
          "waiting":[]},
        "connectors/wise/money/transactions/all":{"items":[{"id":"t1","at":"2026-12-01T01:00:00Z","amount":-42.5,"currency":"AUD",
          "kind":"card","title":"Officeworks","remit":{"to":"a@b.example","state":"sent","files":[{"name":"inv.pdf","id":"f1"}]}}],"waiting":[]}}""") {
        val got = assertIs<BoxConnectors.Answer.Got<List<MoneyAccounts.Tool>>>(MoneyAccounts.load())
        val wise = got.value.single()
        assertEquals("wise", wise.kind)
        assertEquals(1250.5, wise.holdings.single().available)
        assertEquals("Officeworks", wise.items.single().title)
        assertEquals("inv.pdf", wise.items.single().remit?.files?.single()?.name)
        // spots turns the account details into places to be paid; here one account, one currency
        // and one way give one spot.
        assertEquals(1, MoneyAccounts.spots(wise.details).size)
    }

    @Test
    fun `a tool that cannot be read is named, and the others still show`() = withHub(18641, """{"key":"$key",
        "connectors":{"services":[{"id":"wise","kind":"wise","name":"Wise","connected":true}]}}""") {
        val got = assertIs<BoxConnectors.Answer.Got<List<MoneyAccounts.Tool>>>(MoneyAccounts.load())
        assertIs<MoneyAccounts.Got.Failed>(got.value.single().accounts)
    }

    @Test
    fun `scheduled payments and transfers are read`() = withHub(18642, """{"key":"$key",
        "connectors/schedules":{"schedules":[{"id":"s1","kind":"airwallex","toolName":"Airwallex","name":"Canva","amount":250,
          "currency":"AUD","fromName":"AUD balance","reference":"INV-1","next":"2027-01-01","repeat":{"every":"month","count":3},
          "remit":true,"paused":false}]},
        "connectors/transfers":{"transfers":[{"id":"x1","kind":"wise","toolName":"Wise","name":"Jo","amount":"120.00",
          "currency":"AUD","at":"2026-12-01T00:00:00Z","status":"sent"},{"kind":"wise","name":"no id"}]}}""") {
        val s = assertNotNull(MoneySend.schedules()).single()
        // whenLine joins the repeat period, the next date and the payment count into one line.
        assertEquals("Repeats monthly, next Fri 1 Jan, 3 payments", MoneySend.whenLine(s))
        val t = assertNotNull(MoneySend.transfers())
        // The second transfer has no id and is dropped; the first one's amount, given as the
        // string 120.00, is read as the number 120.0, and its sent status counts as final.
        assertEquals(listOf("x1"), t.map { it.id })
        assertEquals(120.0, t.single().amount)
        assertTrue(t.single().final)
        assertEquals("Sent", t.single().words)
    }

    @Test
    fun `a PayID is read as a mobile, a number, an ABN or an email`() {
        // A mobile's leading 0 becomes +61- in the value, while shown keeps the spaced local form;
        // an email is trimmed and lower-cased, and numbers that fit none of the known forms give
        // null.
        assertEquals("+61-412345678", MoneySend.readPayID("0412 345 678")?.value)
        assertEquals("0412 345 678", MoneySend.readPayID("+61 0412-345-678")?.shown)
        assertEquals("02 1234 5678", MoneySend.readPayID("02 1234 5678")?.shown)
        assertEquals("ABN 51 824 753 556", MoneySend.readPayID("51824753556")?.shown)
        assertEquals("phone", MoneySend.readPayID("61412345678")?.type)
        assertEquals("jo@example.com", MoneySend.readPayID(" Jo@Example.com ")?.value)
        assertNull(MoneySend.readPayID("+1 555 0100"))
        assertNull(MoneySend.readPayID("212345678"))
    }

    @Test
    fun `a BSB's bank is said plainly, and a branch that takes no transfers warns`() {
        // bankWords joins the bank, the branch and the state, and it warns for a BSB that takes no
        // transfers or that no bank uses.
        assertEquals("good" to "CBA · Martin Place, NSW",
            MoneySend.bankWords(MoneySend.Bank(true, "062-000", "CBA", "Martin Place", "NSW", takesTransfers = true)))
        assertEquals("warn", MoneySend.bankWords(MoneySend.Bank(true, "062-001", "CBA", takesTransfers = false)).first)
        assertEquals("warn" to "No bank uses this BSB. Check it.", MoneySend.bankWords(MoneySend.Bank(false, "999-999")))
    }

    /**
     * Formats epoch seconds as dd/MM/yyyy in the machine's zone, the date form written into the
     * test statements.
     */
    private fun day(t: Double): String = Instant.ofEpochSecond(t.toLong()).atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    @Test
    fun `a bank statement comes into the year once, and lines outside the year are counted`() = withHub(18643, """{"key":"$key"}""") {
        val fy = FinancialYear.current
        Books.open(fy)
        // 20 days into the year; the lines on days 20, 21 and 22 fall inside it, and the one 40
        // days before the start falls outside.
        val a = fy.starts + 20 * 86400
        val csv = File.createTempFile("statement", ".csv").apply {
            deleteOnExit()
            writeText("Date,Description,Amount\n${day(a)},QUIMBLY STUDIO 1234,-29.99\n${day(a + 86400)},QUIMBLY STUDIO 5678,-31.50\n" +
                "${day(a + 2 * 86400)},PAYMENT FROM CARTER AND CO,1100.00\n${day(fy.starts - 40 * 86400)},OLD LINE,-5.00\n")
        }
        val first = importStatement(csv)
        assertTrue(first.startsWith("3 new lines"), first)
        assertTrue("1 outside ${fy.name}" in first, first)
        // Importing the same file again adds nothing and counts the three lines as already in the
        // books.
        val again = importStatement(csv)
        assertTrue(again.startsWith("0 new lines") && "3 already in the books" in again, again)

        // Sorting one line sorts the other line like it, and the word is kept as a rule.
        val one = Books.entries.first { it.what == "QUIMBLY STUDIO 1234" }
        // Setting one line's category returns 1, yet both lines starting QUIMBLY end up in it, and
        // a rule keyed by the lower-cased word is stored.
        assertEquals(1, Books.set(one.id, "Software and subscriptions"))
        assertTrue(Books.entries.filter { it.what.startsWith("QUIMBLY") }.all { it.category == "Software and subscriptions" })
        assertEquals("Software and subscriptions", Books.rules["quimbly"])
        val q = fy.quarters.first { it.holds(a) }
        val bas = Bas.of(Books.entries.filter { q.holds(it.date) })
        // The quarter holding day a takes both costs, and oneB is expected to be one eleventh of
        // them: 61.49 / 11 is about 5.59.
        assertEquals((29.99 + 31.50) / 11, bas.oneB, 0.01)
    }

    @Test
    fun `a statement with debit, credit and balance columns keeps each line at its own amount`() {
        val read = BankCsv.parse("Date,Description,Debit,Credit,Balance\n01/07/2026,RENT,-500.00,,-200.00\n" +
            "02/07/2026,PAYMENT FROM CARTER AND CO,,800.00,600.00\n", "bank.csv")
        // The debit keeps its minus sign and the credit comes from its own column; the running
        // balance is never taken as the amount.
        assertEquals(listOf(-500.0, 800.0), read.rows.map { it.amount })
    }

    @Test
    fun `a statement's line shows on its own day, and a line sorted alone says it is booked`() = withHub(18646, """{"key":"$key"}""") {
        // Last year's books, so that this year's stay as the other tests leave them.
        val fy = FinancialYear(FinancialYear.current.startYear - 1)
        Books.open(fy)
        val csv = File.createTempFile("statement", ".csv").apply {
            deleteOnExit(); writeText("Date,Description,Amount\n05/12/${fy.startYear},VELLIBRO 4412,-80.00\n")
        }
        importStatement(csv)
        val zone = java.util.TimeZone.getDefault()
        // Switching the default zone to one behind UTC checks that the line still shows on its own
        // day; the finally block restores both the zone and MoneyView whatever happens.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Los_Angeles"))
        MoneyView.show("books")
        try {
            Screen { MoneyPage(ixterio) }.use { w ->
                w.waitForText("VELLIBRO 4412")
                assertTrue(w.shows("5 Dec"), w.words().toString())
                w.press("Sort"); w.press("Training")
                w.waitForText("Booked as Training.")
            }
        } finally { java.util.TimeZone.setDefault(zone); MoneyView.show("accounts") }
    }

    @Test
    fun `locked books refuse a change`() = withHub(18644, """{"key":"$key","books":{"${FinancialYear.current.name}":
        {"entries":[],"rules":{},"categories":[],"receipts":[],"locked":"The BAS for this year is lodged."}}}""") {
        Books.open(FinancialYear.current)
        val line = File.createTempFile("statement", ".csv").apply {
            deleteOnExit()
            writeText("Date,Description,Amount\n${day(FinancialYear.current.starts + 86400)},UBER TRIP,-18.20\n")
        }
        val said = importStatement(line)
        assertEquals("The BAS for this year is lodged.", Books.locked, said)
        assertTrue(said.startsWith("0 new lines"), said)
        assertTrue(Books.entries.none { it.what == "UBER TRIP" })
    }

    @Test
    fun `a receipt is filed with its line and opens from the box again`() = withHub(18645, """{"key":"$key"}""") {
        val fy = FinancialYear.current
        Books.open(fy)
        val line = File.createTempFile("statement", ".csv").apply {
            deleteOnExit()
            writeText("Date,Description,Amount\n${day(fy.starts + 5 * 86400)},ZANTHIC PAPER SUPPLIES,-44.00\n")
        }
        importStatement(line)
        val e = Books.entries.first { it.what == "ZANTHIC PAPER SUPPLIES" }
        val receipt = File.createTempFile("receipt", ".pdf").apply { deleteOnExit(); writeBytes(byteArrayOf(1, 2, 3)) }
        val said = androidx.compose.runtime.mutableStateOf("")
        // fileReceipt reports in said, and the name between "Filed as " and the full stop is the
        // key that receiptFile opens again.
        fileReceipt(receipt, e, said)
        assertTrue(said.value.startsWith("Filed as ") && "ZANTHIC PAPER SUPPLIES" in said.value, said.value)
        val name = said.value.removePrefix("Filed as ").removeSuffix(".")
        assertTrue(assertNotNull(Books.receiptFile(name)).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun `how to be paid puts the local way at home first`() {
        // Builds an account with one way, whose label says local or SWIFT, and a BSB field.
        fun acct(id: String, country: String, curs: List<String>, label: String) = MoneyAccounts.Account(
            id, id, curs, listOf(MoneyAccounts.Way(label, null, listOf(MoneyAccounts.Field("BSB", "062-000")))), country)
        val spots = MoneyAccounts.spots(listOf(
            acct("swift", "AU", listOf("AUD"), "AUD SWIFT"),
            acct("shared", "AU", listOf("AUD", "USD"), "AUD local"),
            acct("home", "AU", listOf("AUD"), "AUD local"),
        ))
        val best = MoneyAccounts.best(spots, "AUD")
        // For AUD from an AU account, the local way on an account holding only AUD comes first,
        // then the local way on the two-currency account, then the SWIFT way;
        // BestSpotComparator("AU") gives the same order as best.
        assertEquals(listOf("home", "shared", "swift"), best.map { it.account.id })
        assertEquals(best, spots.filter { it.currency == "AUD" }.sortedWith(BestSpotComparator("AU")))
    }

    @Test
    fun `an expected payment is added, marked paid, skipped, changed and stopped in Pulse`() = runBlocking {
        Stand("data.mjs", 14477, """{"api/today":{},"api/money":{"occurrences":[]},"api/stats":{"series":[]},"api/progress":{"projects":[]},
            "api/clients":{"clients":[]},"api/state":{"projects":[]}}""").use {
            // Pulse watches the business within this runBlocking scope, and load reads the Stand's
            // empty starting data.
            Pulse.watch(Business.ixterio, this)
            Pulse.load()
            val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default)
            suspend fun until(ok: () -> Boolean) { repeat(200) { if (ok()) return; kotlinx.coroutines.delay(50) }; throw AssertionError("never") }
            fun <T> s(v: T) = androidx.compose.runtime.mutableStateOf(v)
            // Calls the form's save with the draft's own direction, recurrence and date, a default
            // name when the draft has none, and 5 as the due day, then blocks until the done
            // callback runs.
            fun save(start: MoneyDraft, amount: String) {
                val done = s(false)
                moneyItemFormSave(Business.ixterio, scope, s(amount), s(null), s(start.name.ifEmpty { "Canva" }), s(""), s(start.direction),
                    s("AUD"), s(start.recurrence), s(5), s(start.date), s(false), start) { done.value = true }
                runBlocking { until { done.value } }
            }
            save(MoneyDraft.new("out"), "250")
            val first = assertNotNull(Pulse.money?.occurrences).single()
            // A new outgoing item is saved as expected and monthly, with the business tag as its
            // note, due on day 5.
            assertEquals(listOf("Canva", "expected", "monthly", "#ixterio"), listOf(first.name, first.status, first.recurrence, first.note))
            assertEquals(5, Instant.ofEpochMilli(assertNotNull(first.dueTs).toLong()).atZone(ZoneId.systemDefault()).dayOfMonth)

            val said = s("")
            // Marking the item paid is expected to add the next month's occurrence as expected.
            moneyAct(scope, said, first, "paid")
            until { said.value.isNotEmpty() }
            assertEquals("Canva is marked paid.", said.value)
            val next = Pulse.money!!.occurrences.single { it.status == "expected" }
            assertEquals(Instant.ofEpochMilli(first.dueTs!!.toLong()).atZone(ZoneId.systemDefault()).plusMonths(1).toLocalDate(),
                Instant.ofEpochMilli(next.dueTs!!.toLong()).atZone(ZoneId.systemDefault()).toLocalDate())
            said.value = ""
            moneyAct(scope, said, next, "skip")
            until { said.value.isNotEmpty() }
            // After the skip, the three occurrences read paid, skipped and expected, in that
            // order.
            assertEquals(listOf("paid", "skipped", "expected"), Pulse.money!!.occurrences.map { it.status })

            // Editing the last occurrence with 300 changes the amount of the one still expected.
            save(MoneyDraft.editing(Pulse.money!!.occurrences.last()), "300")
            assertEquals(300.0, Pulse.money!!.occurrences.single { it.status == "expected" }.amount)
            val problem = s<String?>(null)
            var stopped = false
            // Archiving runs the callback on success and otherwise leaves words in problem, which
            // become the assertion's message; afterwards no occurrence is left expected.
            scope.archiveMoneyItem(assertNotNull(first.itemId), { stopped = true }, problem)
            assertTrue(stopped, problem.value)
            assertTrue(Pulse.money!!.occurrences.none { it.status == "expected" })
        }
    }

    @Test
    fun `a statement that cannot be read says why in words`() = runBlocking {
        val csv = File.createTempFile("statement", ".csv").apply { deleteOnExit(); writeText("Description,Amount\nCOFFEE,-4.50\n") }
        // With no Date column, no row starts with a date, and the import answers in words.
        assertTrue(importStatement(csv).startsWith("No row in that file starts with a date this reader knows."))
    }

    @Test
    fun `what is coming lists and counts only what is still expected`() {
        // All three fall due in three days, so only their statuses and directions differ.
        val soon = Instant.now().plusSeconds(3 * 86400).toEpochMilli()
        Stand("data.mjs", 14477, """{"api/today":{},"api/stats":{"series":[]},"api/progress":{"projects":[]},"api/clients":{"clients":[]},
            "api/state":{"projects":[]},"api/money":{"occurrences":[
            {"id":1,"name":"Rent","direction":"out","status":"expected","amount":1843.5,"currency":"AUD","amount_aud":1843.5,"due_ts":$soon},
            {"id":2,"name":"Wages","direction":"out","status":"paid","amount":1800,"currency":"AUD","amount_aud":1800,"due_ts":$soon},
            {"id":3,"name":"Retainer","direction":"in","status":"skipped","amount":500,"currency":"AUD","amount_aud":500,"due_ts":$soon}]}}""").use {
            MoneyView.show("coming")
            Screen { MoneyPage(ixterio) }.use { w ->
                w.waitForText("Rent")
                // The word after "Going out" must be the rent total as MoneyAccounts.money formats
                // it; the paid and skipped items, and the "Coming in" heading, must not show.
                assertEquals(MoneyAccounts.money(1843.5, "AUD"), w.words().let { it[it.indexOf("Going out") + 1] })
                assertTrue(!w.shows("Wages") && !w.shows("Coming in") && !w.shows("Retainer"), w.words().toString())
            }
            MoneyView.show("accounts")
        }
    }
}
