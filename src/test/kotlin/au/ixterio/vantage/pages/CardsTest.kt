/*
 * Tests the Cards page: loading cards from the hub script, splitting a page by card tool, the
 * sample's temporary limits, the CW text helpers, the cap rules of the page state CS, and the
 * page's buttons and drawn screens. Data-level tests use page, which builds a CS on its own
 * supervisor scope and loads the hub's cards into it. page then hands body a read function that
 * waits for the page to go idle and reloads, so each button's effect is checked on freshly read
 * cards. Drawn tests open CardsPage in a Screen and read the hub's stored data afterwards.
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
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Cards page's jobs: reading the cards of each card tool, and the rules of its limits. */
class CardsTest {
    private val key = "k-cards-0123456789abcd"
    private val ixterio = Business("ixterio", "IxteRio", "")

    private fun withHub(port: Int, data: String, run: suspend (Stand) -> Unit) = hubStand(port, key, data, run)

    @Test
    fun `the cards of each card tool come back`() = withHub(18650, """{"key":"$key","connectors/together/cards":{
        "cards":[{"id":"c1","name":"Hosting","last4":"4417","status":"active","currency":"USD","source":"airwallex",
          "period":{"interval":"MONTHLY","amount":120,"remaining":33.6},"used":86.4,
          "temp":{"amount":200,"until":"2027-01-01T12:59:59Z","normal":120}},
         {"id":"r1","name":"Travel","status":"frozen","source":"revolutcards"}],
        "balances":[{"currency":"AUD","available":1412.6,"source":"airwallex"}],
        "spend":[{"id":"s1","card":"c1","merchant":"Northwind Hosting","amount":86.4,"currency":"USD","status":"paid","at":"2026-12-01T00:00:00Z"}],
        "holders":[{"id":"h1","name":"Alex Morgan","source":"airwallex"}],
        "sources":[{"kind":"airwallex","name":"Airwallex","ok":true,"can":["newcard","controls","limit","templimit"]},
                   {"kind":"revolutcards","name":"Revolut Business","ok":true,"can":["newcard"]}],
        "default":"airwallex"}}""") {
        // With both sources ok, load gives Got, and connected lists their kinds in source order.
        val got = assertIs<AirwallexCards.Load.Got>(AirwallexCards.load(false))
        assertEquals(listOf("Hosting", "Travel"), got.page.cards.map { it.name })
        assertEquals(listOf("airwallex", "revolutcards"), AirwallexCards.connected)
        // The temporary limit of 200 is read along with the card, beside its normal 120.
        assertEquals(200.0, got.page.cards.first().temp?.amount)
        // One provider's page keeps only its own cards, spend and balances.
        val rev = AirwallexCards.only(got.page, "revolutcards")
        assertEquals(listOf("r1"), rev.cards.map { it.id })
        assertTrue(rev.spend.isEmpty() && rev.balances.isEmpty())
    }

    @Test
    fun `a page with no card tool connected says so`() = withHub(18651, """{"key":"$key",
        "connectors/together/cards":{"cards":[],"balances":[],"spend":[],"holders":[],"sources":[]}}""") {
        // Empty sources give NotConnected rather than an empty Got.
        assertIs<AirwallexCards.Load.NotConnected>(AirwallexCards.load(false))
    }

    @Test
    fun `a temporary limit comes off back to the card's own limits, and goes on again`() {
        // These steps change the shared Sample cards in place, so the card is found by id and read
        // again after each apply.
        val i = AirwallexCards.Sample.cards.indexOfFirst { it.id == "c3" }
        val used = AirwallexCards.Sample.cards[i].used ?: 0.0
        AirwallexCards.Sample.apply("tempoff", mapOf("card" to "c3"), emptyMap())
        val off = AirwallexCards.Sample.cards[i]
        assertNull(off.temp)
        // Taking the temporary limit off puts back the card's own 60, and remaining becomes 60
        // minus what was already used.
        assertEquals(60.0, off.period?.amount)
        assertEquals(60.0 - used, off.period?.remaining ?: 0.0, 0.001)
        AirwallexCards.Sample.apply("templimit", mapOf("card" to "c3", "amount" to "200", "until" to "2027-01-01T12:59:59Z"), emptyMap())
        val on = AirwallexCards.Sample.cards[i]
        assertEquals(200.0, on.period?.amount)
        // Putting a 200 limit on keeps 60 as the normal amount, and remaining becomes 200 minus
        // used.
        assertEquals(60.0, assertNotNull(on.temp).normal)
        assertEquals(200.0 - used, on.period?.remaining ?: 0.0, 0.001)
    }

    @Test
    fun `typed amounts and purposes read as the card tools want them`() {
        // typed drops the dollar sign and the thousands comma, so "$1,200.50" reads as 1200.5;
        // blank text reads as null.
        assertEquals(1200.5, CW.typed("$1,200.50"))
        assertNull(CW.typed("  "))
        assertEquals("12.50", CW.f2(12.5))
        assertEquals("Subscriptions", CW.purpose("SUBSCRIPTIONS"))
        assertTrue(CW.isDay("2026-07-01"))
        // isDay accepts a bare date but not a full instant.
        assertTrue(!CW.isDay("2026-07-01T00:00:00Z"))
    }

    @Test
    fun `a cap is sent only when it changes, and never at nothing`() = runBlocking {
        val st = CS(ixterio, this)
        val c = AirwallexCards.Card("c1", "Hosting", status = "active", currency = "AUD",
            period = AirwallexCards.Period("MONTHLY", 120.0, 30.0))
        st.capText = "120.00"; st.interval = "MONTHLY"; st.perText = ""
        // A cap of 120.00 equals the card's current 120 and no per-charge limit is typed, so
        // nothing is sent.
        assertNull(st.capChange(c))
        st.capText = "$150"
        // $150 differs, so the change carries the card id, the amount to two decimals and the
        // current interval.
        assertEquals(mapOf("card" to "c1", "amount" to "150.00", "interval" to "MONTHLY"), st.capChange(c))
        st.perText = "0"
        // A per-charge of 0 is refused outright, so no change is sent even though the cap text
        // still differs.
        assertNull(st.capChange(c))
        st.perText = "40"; st.capText = "120"
        // A per-charge of 40 is sent as 40.00 even with the cap back at the card's 120.
        assertEquals("40.00", st.capChange(c)?.get("perCharge"))
    }

    /**
     * One-card seed shared by the button tests: a monthly limit of 120 with 86.4 used leaves 33.6.
     */
    private val one = """{"key":"$key","connectors/together/cards":{
        "cards":[{"id":"c1","name":"Hosting","last4":"4417","status":"active","currency":"AUD","source":"airwallex",
          "purpose":"SUBSCRIPTIONS","perCharge":120,"period":{"interval":"MONTHLY","amount":120,"remaining":33.6},"used":86.4,
          "limits":[{"interval":"PER_TRANSACTION","amount":120},{"interval":"MONTHLY","amount":120,"remaining":33.6}],
          "categories":[],"types":{"cash":false,"international":true,"online":true,"contactless":true}}],
        "balances":[{"currency":"AUD","available":1412.6,"source":"airwallex"}],"spend":[],
        "holders":[{"id":"h1","name":"Alex Morgan","source":"airwallex"}],
        "sources":[{"kind":"airwallex","name":"Airwallex","ok":true,"can":["newcard","controls","limit","templimit"]}],
        "default":"airwallex"}}"""

    private suspend fun until(what: String, ok: () -> Boolean) {
        // Polls up to 200 times at 50 ms, about ten seconds, before failing with the named
        // condition.
        repeat(200) { if (ok()) return; delay(50) }
        throw AssertionError("never $what")
    }

    /** The cards page's state, read as the page reads it; [go] runs one of its buttons and waits for the answer. */
    private suspend fun page(body: suspend CS.(suspend () -> AirwallexCards.Page) -> Unit) {
        // A supervisor scope on Default runs the page's jobs, so one failing job does not cancel
        // the others; the scope is cancelled when body finishes or throws.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val st = CS(ixterio, scope)
        val read: suspend () -> AirwallexCards.Page = {
            until("done") { !st.busy }
            assertIs<AirwallexCards.Load.Got>(AirwallexCards.load(false)).page.also { st.got = AirwallexCards.Load.Got(it) }
        }
        read()
        try { st.body(read) } finally { scope.cancel() }
    }

    private suspend fun CS.edit(c: AirwallexCards.Card) {
        startEdit(c)
        // startEdit reads the card's controls in the background; editing can go on only once
        // edLoaded is set, and a failed read fails the test.
        until("controls read") { edLoaded != null || edFailed }
        assertNotNull(edLoaded)
    }

    @Test
    fun `a card is made in the chosen tool`() = withHub(18675, one) {
        page { read ->
            startNew(read())
            newName = "Ads"
            edLimits[0] = EditLim("300", "MONTHLY")
            // The first limit row gives the new card a monthly cap of 300.
            makeCard(read())
            val made = read().cards.first()
            assertEquals("Ads is made in Airwallex.", toast, problem)
            // The new card takes the only holder, h1, and is active in AUD.
            assertEquals(listOf("Ads", "active", "AUD", "h1"), listOf(made.name, made.status, made.currency, made.holder))
            assertEquals(300.0, made.period?.amount)
            assertEquals(made.id, pendingOpen)
        }
    }

    @Test
    fun `a card is frozen, unfrozen and closed, and a closed card takes no more`() = withHub(18676, one) {
        page { read ->
            val c = read().cards.single()
            // Each run passes the action name, its fields, the card the result belongs to, and the
            // message to show on success.
            run("freeze", mapOf("card" to c.id), c.id) { "${c.name} is frozen. Nothing can be charged to it." }
            assertEquals("frozen", read().cards.single().status)
            run("unfreeze", mapOf("card" to c.id), c.id) { "${c.name} is back on." }
            assertEquals("active", read().cards.single().status)
            startClose()
            // Closing needs startClose first and runs inside the close panel; the success message
            // is kept in said under the card's id.
            run("close", mapOf("card" to c.id), c.id, inPanel = true) { "${c.name} is closed." }
            assertEquals("closed", read().cards.single().status)
            assertEquals("Hosting is closed.", said[c.id])
            run("freeze", mapOf("card" to c.id), c.id) { "frozen" }
            read()
            // The hub refuses to freeze a closed card, and the toast carries the tool's own
            // refusal instead of the success text.
            assertEquals("Airwallex said no: This card is closed.", toast)
        }
    }

    @Test
    fun `a card's name, purpose, controls and cap are saved together, and undone`() = withHub(18677, one) {
        page { read ->
            val c = read().cards.single()
            edit(c)
            nameText = "Hosting AU"; purposeText = "MARKETING"; edCats = setOf("5734"); capText = "150"
            // Only a changed purpose is passed; wanted and capChange supply the control and cap
            // changes, and all of them are saved in one call.
            saveEdit(c, nameText.trim(), purposeText?.takeIf { it != c.purpose }, wanted(c), capChange(c))
            val saved = read().cards.single()
            assertEquals(null, problem)
            assertEquals(listOf("Hosting AU", "MARKETING"), listOf(saved.name, saved.purpose))
            assertEquals(listOf("5734"), saved.categories)
            assertEquals(150.0 to 120.0, saved.period?.amount to saved.perCharge)
            // Raising the cap to 150 with 86.4 used leaves 63.6, while the per-charge limit stays
            // at 120.
            assertEquals(150.0 - 86.4, saved.period?.remaining ?: 0.0, 0.001)
            undoSave(saved)
            val back = read().cards.single()
            assertEquals(listOf("Hosting", "SUBSCRIPTIONS"), listOf(back.name, back.purpose))
            assertEquals(emptyList(), back.categories)
            assertEquals(120.0, back.period?.amount)
            assertTrue(undo.isEmpty())
        }
    }

    @Test
    fun `a temporary limit holds until the chosen day, and comes off`() = withHub(18678, one) {
        page { read ->
            val c = read().cards.single()
            edit(c)
            tempAmount = "200"; tempDay = LocalDate.now().plusDays(7)
            // With an amount and a day a week ahead both set, the temporary limit is accepted.
            assertTrue(tempOK)
            raise(c)
            val up = read().cards.single()
            assertEquals(200.0 to 120.0, up.temp?.amount to up.temp?.normal)
            assertEquals(200.0, up.period?.amount)
            // The stored until is an instant; read in the system zone, it falls on the chosen day.
            assertEquals(tempDay, java.time.Instant.parse(up.temp?.until).atZone(java.time.ZoneId.systemDefault()).toLocalDate())
            takeOff(up)
            val down = read().cards.single()
            assertNull(down.temp)
            assertEquals(120.0, down.period?.amount)
            // Taking the limit off restores 120, leaving 120 minus 86.4 remaining.
            assertEquals(120.0 - 86.4, down.period?.remaining ?: 0.0, 0.001)
        }
    }

    /** The cards page drawn as the window draws it, against the hub stand-in. */
    private fun drawn(port: Int, data: String, run: (Screen, Stand) -> Unit) = withHub(port, data) { stand ->
        Screen { CardsPage(ixterio) }.use { run(it, stand) }
    }

    @Test
    fun `a new card takes its cap and period from its limit rows`() = drawn(18731, one) { w, stand ->
        w.waitForText("Hosting")
        w.press("New card")
        w.waitForText("Make the card")
        // The list's search field lies under the new card's screen: its name, then its first limit.
        w.type(1, "Ads"); w.type(2, "300"); w.press("Week")
        w.press("Make the card")
        w.waitForText("Ads is made in Airwallex.")
        val made = Json.parseToJsonElement(stand.data()).jsonObject["connectors/together/cards"]!!.jsonObject["cards"]!!.jsonArray.first().jsonObject
        assertEquals("\"Ads\"", made["name"].toString())
        // A new card's period starts with remaining equal to its amount.
        assertEquals("""{"interval":"WEEKLY","amount":300,"remaining":300}""", made["period"].toString())
    }

    @Test
    fun `a card's page shows its spend, and a merchant is found by name`() = drawn(18734, one.replace("\"spend\":[]",
        """"spend":[{"id":"s1","card":"c1","merchant":"Northwind Hosting","amount":86.4,"currency":"AUD","status":"paid","at":"${java.time.Instant.now()}"}],
        "merchants":[{"id":"m1","name":"Northwind Hosting"},{"id":"m2","name":"Officeworks"}]""")) { w, _ ->
        w.waitForText("Hosting")
        w.press("Hosting", exact = false)
        w.waitForText("Northwind Hosting")
        w.press("Edit")
        w.waitForText("Only at these merchants")
        // Field 4 is the merchant search; a lowercase part of a name finds the second merchant.
        w.type(4, "office")
        w.waitForText("Officeworks")
    }

    @Test
    fun `the cardholders and the spend of every card are drawn, by month and in one currency`() {
        val now = java.time.Instant.now()
        // Noon on the last day of the previous month, so the charge falls in last month whatever
        // the zone's offset at midnight.
        val last = LocalDate.now().withDayOfMonth(1).minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()
        drawn(18732, """{"key":"$key","rates":{"AUD:USD":0.5},"connectors/together/cards":{
            "cards":[{"id":"c1","name":"Hosting","status":"active","holder":"h1"},{"id":"c2","name":"Ads","status":"active","holder":"h1"},
              {"id":"c3","name":"Travel","status":"active","holder":"h2"}],
            "spend":[{"id":"s1","card":"c1","merchant":"Northwind","amount":30,"currency":"AUD","status":"paid","at":"$now"},
              {"id":"s2","card":"c2","merchant":"Paperline","amount":12.5,"currency":"AUD","status":"paid","at":"$now"},
              {"id":"s3","card":"c3","merchant":"Streamly","amount":20,"currency":"AUD","status":"paid","at":"$last"}],
            "holders":[{"id":"h1","name":"Alex Morgan"},{"id":"h2","name":"Sam Lee"}],
            "sources":[{"kind":"airwallex","name":"Airwallex","ok":true}]}}""") { w, _ ->
            fun spent(month: LocalDate) = w.words().let { it[it.indexOf("Spent in " + month.format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.ENGLISH))) + 1] }
            w.waitForText("Hosting")
            w.press("Cardholders", exact = false)
            w.waitForText("Hosting · Ads")
            w.press("Spend", exact = false)
            w.waitForText("Northwind · Hosting")
            // This month's two charges add up: 30 plus 12.5 is 42.5.
            assertEquals(CW.money(42.5, "AUD"), spent(LocalDate.now()))
            w.press("Last month")
            w.waitForText("Streamly · Travel")
            assertEquals(CW.money(20.0, "AUD"), spent(LocalDate.now().minusMonths(1)))
            w.press("USD")
            // At the AUD to USD rate of 0.5, last month's 20 is shown as 10.
            w.waitForText(CW.money(10.0, "USD"))
            assertEquals(CW.money(10.0, "USD"), spent(LocalDate.now().minusMonths(1)))
        }
    }
}
