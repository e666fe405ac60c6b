/*
 * Drives connectBoxCardGo directly, holding its inputs and results in mutableStateOf values, and
 * checks SetupPlan.price. Each pairing call gets an address, a key and a success callback that
 * throws, so reaching a paired state fails the test.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import au.ixterio.vantage.net.BoxSignIn
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** Pairing a box: what the card checks before anything is sent. Booking a setup call: its price. */
class PairAndCallTest {
    @Test
    fun `pairing waits for a licence key of the right form`() = runBlocking {
        val connecting = mutableStateOf(false)
        val failure = mutableStateOf<BoxSignIn.Failure?>(null)
        connectBoxCardGo(this, mutableStateOf("127.0.0.1:47190"), mutableStateOf(false), mutableStateOf(""),
            mutableStateOf("not a licence"), connecting, failure, mutableStateOf(0), { error("paired") }, FocusRequester())
        // A key not of the licence form stops the card before it starts: connecting stays false
        // and no failure is set.
        assertFalse(connecting.value)
        assertNull(failure.value)
    }

    @Test
    fun `pairing asks for a log-in before it reaches the box`() {
        val connecting = mutableStateOf(false)
        val failure = mutableStateOf<BoxSignIn.Failure?>(null)
        runBlocking {
            connectBoxCardGo(this, mutableStateOf("127.0.0.1:47190"), mutableStateOf(false), mutableStateOf(""),
                mutableStateOf("DSL-ABCD-2345-6789-WXYZ"), connecting, failure, mutableStateOf(0), { error("paired") }, FocusRequester())
        }
        assertFalse(connecting.value)
        // This key passes the form check, so the card goes further and ends on LoggedOut, with
        // connecting false afterwards.
        assertEquals(BoxSignIn.Failure.LoggedOut, failure.value)
    }

    @Test
    fun `a setup call costs the connect price for up to three tools, then more for each`() {
        assertEquals(SetupPlan.CONNECT, SetupPlan.price(3))
        // Five tools are two over the three that the connect price covers, so the price is CONNECT
        // plus 2 × CONNECT_PLUS.
        assertEquals(SetupPlan.CONNECT + 2 * SetupPlan.CONNECT_PLUS, SetupPlan.price(5))
    }
}
