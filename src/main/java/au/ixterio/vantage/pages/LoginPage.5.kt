/*
 * Keeps the form's state in remembered Compose values and moves it through Mode. go() checks the
 * input, then launches a coroutine that makes the DigiAccount call for the current mode. After a
 * sign-up without a session, or after an email or reset code is sent, it moves to EnterCode, with
 * codeType naming the kind of code. A verified recovery code moves on to NewPassword. Errors go
 * into problem, and busy blocks a second submit until the call ends.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import au.ixterio.vantage.net.DigiAccount
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The login page: signs in, signs up, sends or verifies codes, and sets a
// new password.

private enum class Mode { LogIn, SignUp, Code, Forgot, EnterCode, NewPassword }

@Composable
fun LoginPage() {
    val navigator = LocalNavigator.currentOrThrow
    val scope: CoroutineScope = rememberCoroutineScope()

    var mode by remember { mutableStateOf(Mode.LogIn) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Which kind of code is being typed right now.
    var codeType by remember { mutableStateOf("email") }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf<String?>(null) }

    // Once signed in, leave the flow screen.
    LaunchedEffect(DigiAccount.signedIn) {
        if (DigiAccount.signedIn) navigator.popUntilRoot()
    }

    val trimmedEmail = email.trim()
    val emailOk = email.trim().contains("@") && email.trim().contains(".")

    fun go() {
        // EnterCode needs exactly six characters; every other mode, NewPassword included, needs
        // emailOk. busy rejects a tap while a call is still running.
        val canSubmit = when (mode) {
            Mode.EnterCode -> code.length == 6
            else -> emailOk
        } && !busy
        if (!canSubmit) return
        // busy is set before the launch, so a repeated tap returns at the check above.
        problem = null; note = null; busy = true
        scope.launch {
            try {
                when (mode) {
                    Mode.LogIn -> DigiAccount.logIn(trimmedEmail, password)
                    Mode.SignUp -> {
                        DigiAccount.signUp(trimmedEmail, password)
                        if (!DigiAccount.signedIn) {
                            codeType = "signup"; mode = Mode.EnterCode
                        }
                    }
                    Mode.Code -> {
                        DigiAccount.sendCode(trimmedEmail)
                        codeType = "email"; mode = Mode.EnterCode
                    }
                    Mode.Forgot -> {
                        DigiAccount.sendReset(trimmedEmail)
                        codeType = "recovery"; mode = Mode.EnterCode
                    }
                    Mode.EnterCode -> {
                        // Flag that a new password is being chosen before the
                        // recovery code signs in; cleared again if it fails.
                        if (codeType == "recovery") DigiAccount.choosingPassword = true
                        try {
                            DigiAccount.verify(trimmedEmail, code, codeType)
                        } catch (e: Exception) {
                            DigiAccount.choosingPassword = false
                            throw e
                        }
                        // Other code types just end here, because a successful verify is left to
                        // the signedIn effect to navigate away.
                        if (codeType == "recovery") { password = ""; mode = Mode.NewPassword }
                    }
                    Mode.NewPassword -> DigiAccount.setPassword(password)
                }
            } catch (e: DigiAccount.Failure) {
                problem = e.message
                // mode is still EnterCode when verify failed, so the wrong code is cleared for
                // retyping.
                if (mode == Mode.EnterCode) code = ""
            } catch (e: Exception) {
                problem = "That didn't work. Try again."
            }
            // busy is reset after success or any caught exception, which lets the form submit
            // again.
            busy = false
        }
    }

}
