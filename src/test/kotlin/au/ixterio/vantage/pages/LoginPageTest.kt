/*
 * Checks the login flows against an accountStand: password login, emailed-code login, sign-up,
 * password recovery, and the prompt that resumes a waiting action once logged in. DigiAccount is
 * shared global state, so every test starts and ends signed out, and each test logs out after
 * signing up so the page begins from its form. The Screen tests type into fields by index, with 0
 * as the email and 1 as the password. The loginPageGo tests instead pass the page's own mutable
 * states and read them back after each call, one call per button press.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.mutableStateOf
import au.ixterio.vantage.net.DigiAccount
import au.ixterio.vantage.shell.Screen
import au.ixterio.vantage.shell.accountStand
import au.ixterio.vantage.shell.emailed
import au.ixterio.vantage.shell.signedOut
import au.ixterio.vantage.shell.signedUp
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

/** Logging in from the login page: by password, by emailed code, signing up and resetting. */
class LoginPageTest {
    /**
     * DigiAccount's session outlives a single test, so signing out on both sides stops one test's
     * login from carrying into the next.
     */
    @BeforeTest
    fun start() = signedOut()

    @AfterTest
    fun end() = signedOut()

    @Test
    fun logInWithEmailAndPassword() {
        accountStand().use { stand ->
            signedUp(stand, "jo@example.com")
            // Logging out after signing up makes the page do the login itself.
            runBlocking { DigiAccount.logOut() }
            Screen { LoginPage() }.use { s ->
                s.waitForText("Log in to Vantage")
                s.type(0, "jo@example.com")
                s.type(1, "not-the-password")
                s.press("Log in")
                // The wrong password must leave DigiAccount signed out; the same page then logs in
                // once field 1 is typed over with the right password.
                s.waitForText("That email and password do not match.")
                assertFalse(DigiAccount.signedIn)
                s.type(1, "long-password")
                s.press("Log in")
                s.waitFor("the account to open") { DigiAccount.open }
            }
        }
    }

    @Test
    fun anEmailedCodeLogsInOnceItsSixDigitsAreIn() {
        accountStand().use { stand ->
            signedUp(stand, "bo@example.com")
            runBlocking { DigiAccount.logOut() }
            Screen { LoginPage() }.use { s ->
                s.waitForText("Log in to Vantage")
                s.press("Email me a code instead")
                s.waitForText("We'll email you a 6-digit code")
                s.type(0, "bo@example.com")
                s.press("Send the code")
                s.waitForText("Check your email")
                // emailed reads the code the stand sent to this address for this purpose; no
                // button is pressed after typing, because the page is expected to submit once the
                // sixth digit is in.
                s.type(0, emailed(stand, "bo@example.com", "email"))
                s.waitFor("the account to open") { DigiAccount.open }
            }
        }
    }

    @Test
    fun signingUpGoesOnToTheEmailedCode() = runBlocking {
        accountStand().use { stand ->
            val mode = mutableStateOf(Mode.SignUp)
            val code = mutableStateOf("")
            val busy = mutableStateOf(false)
            val problem = mutableStateOf<String?>(null)
            val note = mutableStateOf<String?>(null)
            val password = mutableStateOf("long-password")
            val type = mutableStateOf("email")
            val email = "al@example.com"
            // Called with true in SignUp mode, loginPageGo is expected to send a code and move to
            // EnterCode with type switched to signup, leaving busy false and problem null.
            coroutineScope { loginPageGo(true, this, mode, code, busy, problem, note, email, password, type) }
            assertNull(problem.value)
            assertEquals(Mode.EnterCode, mode.value)
            assertEquals("signup", type.value)
            assertFalse(busy.value)

            // A wrong code is said and cleared; the right one opens the account.
            val right = emailed(stand, email, "signup")
            // Picks a six-digit code that is sure to differ from the real one: if the real code is
            // 111111, then 222222 is used instead.
            code.value = if (right == "111111") "222222" else "111111"
            coroutineScope { loginPageGo(false, this, mode, code, busy, problem, note, email, password, type) }
            // A rejected code leaves its words in problem and empties code, so the next attempt
            // starts blank.
            assertEquals("That code is wrong or has run out.", problem.value)
            assertEquals("", code.value)
            code.value = right
            coroutineScope { loginPageGo(false, this, mode, code, busy, problem, note, email, password, type) }
            assertTrue(DigiAccount.open)
        }
    }

    @Test
    fun aForgottenPasswordIsChosenAgainAfterTheCode() = runBlocking {
        accountStand().use { stand ->
            val email = "cy@example.com"
            signedUp(stand, email)
            DigiAccount.logOut()
            val mode = mutableStateOf(Mode.Forgot)
            val code = mutableStateOf("")
            val busy = mutableStateOf(false)
            val problem = mutableStateOf<String?>(null)
            val note = mutableStateOf<String?>(null)
            val password = mutableStateOf("")
            val type = mutableStateOf("email")
            // In Forgot mode the first call sends a recovery code; the second call, with the code
            // and false, moves to NewPassword without opening the account; the third call, with
            // true, saves the password and opens it.
            coroutineScope { loginPageGo(true, this, mode, code, busy, problem, note, email, password, type) }
            assertEquals(Mode.EnterCode, mode.value)
            assertEquals("recovery", type.value)
            code.value = emailed(stand, email, "recovery")
            coroutineScope { loginPageGo(false, this, mode, code, busy, problem, note, email, password, type) }
            assertEquals(Mode.NewPassword, mode.value)
            assertFalse(DigiAccount.open, "still choosing the new password")
            password.value = "a-new-password"
            coroutineScope { loginPageGo(true, this, mode, code, busy, problem, note, email, password, type) }
            assertTrue(DigiAccount.open)
            DigiAccount.logOut()
            // Logging out and back in with the new password proves the password was stored, not
            // just that the recovery session opened.
            DigiAccount.logIn(email, "a-new-password")
            assertTrue(DigiAccount.open)
        }
    }

    @Test
    fun theLoginPromptOverTheWindowCarriesOnOnceLoggedIn() {
        accountStand().use { stand ->
            signedUp(stand, "di@example.com")
            runBlocking { DigiAccount.logOut() }
            var carriedOn = false
            // LogInAsk.ask holds the action to run after login; the prompt drawn by LogInOver must
            // run it and then stop showing.
            LogInAsk.ask { carriedOn = true }
            Screen { LogInOver() }.use { s ->
                s.waitForText("Your Nimbleworks account. Tools like Stripe connect through it.")
                s.type(0, "di@example.com")
                s.type(1, "long-password")
                s.press("Log in")
                s.waitFor("the prompt to carry on") { carriedOn }
                assertFalse(LogInAsk.showing)
            }
        }
    }
}
