/*
 * Drives DigiAccount against the account server on port 18790, started fresh with empty data in
 * each test, through sign-up, email codes, password reset, provider sign-in and token renewal. The
 * server writes each email it would send into an outbox in its data file, and code() reads the
 * codes from there. DigiAccount is a shared object, so every test logs out when it ends.
 */
package au.ixterio.vantage.net

import au.ixterio.vantage.Stand
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DigiAccountTest {
    private val email = "kim@example.com"

    /** The last code the stand-in would have emailed for [kind]. */
    private fun code(stand: Stand, kind: String): String =
        Json.parseToJsonElement(stand.data()).jsonObject["outbox"]!!.jsonArray.map { it.jsonObject }
            .last { it["to"]?.jsonPrimitive?.content == email && it["kind"]?.jsonPrimitive?.content == kind }["code"]!!.jsonPrimitive.content

    /**
     * Sign-up is complete only once the emailed signup code has been verified.
     */
    private suspend fun signedUp(stand: Stand) {
        DigiAccount.signUp(email, "long-password")
        DigiAccount.verify(email, code(stand, "signup"), "signup")
    }

    @AfterTest
    fun signOut() = runBlocking { DigiAccount.logOut() }

    @Test
    fun signUpConfirmLogOutAndLogInAgain() = runBlocking {
        Stand("account.mjs", 18790, "{}").use { stand ->
            DigiAccount.signUp(email, "long-password")
            assertFalse(DigiAccount.signedIn, "the address is confirmed first")
            DigiAccount.verify(email, code(stand, "signup"), "signup")
            assertTrue(DigiAccount.open)
            val id = DigiAccount.session!!.userId
            assertEquals(id, BoxShelf.account, "account.json holds the user")

            DigiAccount.logOut()
            assertNull(DigiAccount.session)
            assertNull(BoxShelf.account)
            // A wrong password raises Failure with a message that must match word for word.
            val wrong = assertFailsWith<DigiAccount.Failure> { DigiAccount.logIn(email, "not-the-password") }
            assertEquals("That email and password do not match.", wrong.message)
            DigiAccount.logIn(email, "long-password")
            assertEquals(id, DigiAccount.session?.userId)
        }
    }

    @Test
    fun aForgottenPasswordIsReplacedThroughAnEmailedCode() = runBlocking {
        Stand("account.mjs", 18790, "{}").use { stand ->
            signedUp(stand)
            DigiAccount.logOut()
            DigiAccount.sendReset(email)
            // Setting this before verify keeps the recovered session from counting as open until
            // setPassword has run.
            DigiAccount.choosingPassword = true
            DigiAccount.verify(email, code(stand, "recovery"), "recovery")
            assertTrue(DigiAccount.signedIn)
            assertFalse(DigiAccount.open, "still choosing the new password")
            DigiAccount.setPassword("another-password")
            assertTrue(DigiAccount.open)
            DigiAccount.logOut()
            DigiAccount.logIn(email, "another-password")
            assertTrue(DigiAccount.open)
        }
    }

    @Test
    fun anEmailedCodeSignsIn() = runBlocking {
        Stand("account.mjs", 18790, "{}").use { stand ->
            signedUp(stand)
            DigiAccount.logOut()
            DigiAccount.sendCode(email)
            // The wrong code is one sure to differ from the code sent: if the sent code is 000000,
            // then 999999 is tried instead.
            assertFailsWith<DigiAccount.Failure> { DigiAccount.verify(email, "000000".takeIf { it != code(stand, "email") } ?: "999999", "email") }
            DigiAccount.verify(email, code(stand, "email"), "email")
            assertTrue(DigiAccount.open)
        }
    }

    @Test
    fun aProviderSignInNeedsABrowser() = runBlocking {
        Stand("account.mjs", 18790, "{}").use {
            // The tests run headless: the provider's page has nowhere to open.
            val f = assertFailsWith<DigiAccount.Failure> { DigiAccount.logIn("google") }
            assertEquals("This computer can't open a browser. Log in with your email instead.", f.message)
            assertNull(DigiAccount.session)
        }
    }

    @Test
    fun anEndingTokenIsRenewedAndARefusedRenewalSignsOut() = runBlocking {
        Stand("account.mjs", 18790, "{}").use { stand ->
            signedUp(stand)
            val s = DigiAccount.session!!
            // A session about to end is renewed before its token is handed out.
            DigiAccount.adopt(s.access, s.refresh, 1.0)
            // accessToken renews the session before handing out the token, so the token differs
            // from the adopted one while the user stays the same.
            val renewed = DigiAccount.accessToken()
            assertNotEquals(s.access, renewed)
            assertEquals(s.userId, DigiAccount.session?.userId)
        }
        // With the service unreachable the session stays.
        val s = DigiAccount.session!!
        // With the server closed, the session is marked as ending again, so accessToken must reach
        // the server and fails.
        DigiAccount.adopt(s.access, s.refresh, 1.0)
        assertFailsWith<DigiAccount.Failure> { DigiAccount.accessToken() }
        DigiAccount.checkOnOpening()
        assertNotNull(DigiAccount.session)
        // A service that no longer knows the session ends it.
        Stand("account.mjs", 18790, "{}").use {
            DigiAccount.checkOnOpening()
            assertNull(DigiAccount.session)
        }
    }
}
