/*
 * Checks that the Money, send, Payments and Cards pages draw words off-screen against a hub Stand.
 * The Stand is seeded with one connected tool's accounts, transactions and payees, and with joined
 * payments and cards. Each test hands its page to draws, which opens a fresh Stand, points House
 * and BoxConnectors at it, and checks the screen holds words after a second draw.
 */
package au.ixterio.vantage.pages

import au.ixterio.vantage.shell.Screen
import androidx.compose.runtime.Composable
import au.ixterio.vantage.Stand
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.net.House
import kotlin.test.Test
import kotlin.test.assertTrue

/** The Money, Payments and Cards pages draw off-screen from the hub stand-in: at once, and after they have read. */
class MoneyPagesRenderTest {
    private val key = "k-money-pages-0123456789"
    private val ixterio = Business("ixterio", "IxteRio", "")
    /**
     * The hub data holds one connected tool with a single AUD account and one transaction, one
     * joined payment, and one card whose source lists newcard among what it can do.
     */
    private val hub = """{"key":"$key",
        "connectors":{"services":[{"id":"wise","kind":"wise","name":"Wise","connected":true}]},
        "connectors/wise/money/accounts/all":{"currencies":[{"currency":"AUD","available":1250.5,"pending":0}],"details":[],"waiting":[]},
        "connectors/wise/money/transactions/all":{"items":[{"id":"t1","amount":-42.5,"currency":"AUD","title":"Officeworks"}],"waiting":[]},
        "connectors/wise/money/payees/all":{"accounts":[{"id":"a1","name":"AUD balance","currency":"AUD","balance":1250.5}],"payees":[],"waiting":[]},
        "connectors/payees":{"payees":[],"leftovers":[]},
        "connectors/schedules":{"schedules":[]},"connectors/transfers":{"transfers":[]},
        "connectors/together/payments":{"currency":"AUD","sources":[{"kind":"stripe","name":"Stripe","ok":true}],
          "payments":[{"id":"ch_1","amount":250,"status":"paid","who":"Harbour Dental"}]},
        "connectors/together/cards":{"cards":[{"id":"c1","name":"Hosting","status":"active","source":"airwallex"}],
          "sources":[{"kind":"airwallex","name":"Airwallex","ok":true,"can":["newcard"]}]}}"""

    /**
     * All four tests use port 18660, so each Stand must be closed by use before the next one
     * starts.
     */
    private fun draws(content: @Composable () -> Unit) = Stand("hub.mjs", 18660, hub).use {
        House.save("http://127.0.0.1:18660/", key)
        BoxConnectors.setTarget(ixterio)
        Screen(1400, 900, content).use { s ->
            s.draw()
            Thread.sleep(1500)
            s.draw()
            assertTrue(s.words().isNotEmpty())
        }
    }

    @Test
    fun `the money page draws its accounts and its books`() {
        // MoneyView.show picks the view that MoneyPage opens on; it is shared state, so it is put
        // back to accounts afterwards.
        MoneyView.show("accounts"); draws { MoneyPage(ixterio) }
        MoneyView.show("books"); draws { MoneyPage(ixterio) }
        MoneyView.show("accounts")
    }

    @Test
    fun `the send page draws the payees`() = draws { MoneySendPage(listOf(MoneyAccounts.Tool("wise", "Wise", null, null))) {} }

    @Test
    fun `the payments page draws`() = draws { PaymentsPage(ixterio) }

    @Test
    fun `the cards page draws`() = draws { CardsPage(ixterio) }
}
