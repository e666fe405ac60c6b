package au.ixterio.vantage.pages

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope

// Login card: logo and heading, provider buttons, the fields for the current mode,
// the primary action button and the links that switch between modes.
@Composable
internal fun LoginPageContent(
    emailFocus: FocusRequester,
    ready: Boolean,
    scope: CoroutineScope,
    address: String,
    passwordFocus: FocusRequester,
    codeFocus: FocusRequester,
    codeStepHook: Boolean,
    title: String,
    line: String,
    modeState: MutableState<Mode>,
    problemState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    noteState: MutableState<String?>,
    passwordState: MutableState<String>,
    codeTypeState: MutableState<String>,
    word: String
) {
  Column(Modifier.width(470F.sdp()).bSurface(22F).padding(34F.sdp()), Arrangement.spacedBy(18F.sdp())) {
    Image(painterResource("img/ixterio-mark.png"), null, Modifier.size(64F.sdp()))
    Column(verticalArrangement = Arrangement.spacedBy(6F.sdp()), horizontalAlignment = Alignment.Start) {
      T(title, Look.inter(28F, W.Black, -0.8F), Look.ink)
      T(line, para(14F), Look.ink3)
    }
    // Provider buttons and the "or" divider appear only when logging in or signing up.
    if(loginMode(modeState) == Mode.LogIn || loginMode(modeState) == Mode.SignUp) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        for(provider in listOf("Google" to "google", "Apple" to "apple").filter { provider -> provider.second != "apple" || true }) {
	  val name: String = provider.second
	  // Both provider buttons are disabled while a request is running.
	  val onClick = { loginWithProvider(scope, problemState, busyState, name) }; if(name == "google") {
	    GoogleButton(Modifier.fillMaxWidth(), !isBusy(busyState), onClick)
	  } else {
	    AppleButton(Modifier.fillMaxWidth(), !isBusy(busyState), onClick)
          }
	}
      }

      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
	Box(Modifier.weight(1F).height(1.dp).background(Look.rule))
	T("or", Look.inter(12F), Look.ink3)
        Box(Modifier.weight(1F).height(1.dp).background(Look.rule))
      }
    }

    if(loginMode(modeState) in setOf(Mode.LogIn, Mode.SignUp, Mode.Code, Mode.Forgot)) {
      // Editing the email clears any shown problem. Done on the keyboard goes to onEmailDone,
      // which is also given the password focus.
      LoginField("Email", loginEmail(emailState), { value -> setLoginEmail(emailState, value); setLoginProblem(problemState, null) }, "Your email", emailFocus, onDone = { onEmailDone(this, modeState, ready, scope, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState, passwordFocus) })
    }

    // The same password state serves both the password and the new-password step. Only the label
    // changes.
    if(loginMode(modeState) in setOf(Mode.LogIn, Mode.SignUp, Mode.NewPassword)) {
      LoginField(if(loginMode(modeState) == Mode.NewPassword) "New password" else "Password", loginPassword(passwordState), { value -> setLoginPassword(passwordState, value); setLoginProblem(problemState, null) }, "", passwordFocus, PasswordVisualTransformation(), onDone = { go(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState) })
    }

    if(loginMode(modeState) == Mode.EnterCode) {
      // The boxes show an error only while a problem is set and the code is empty.
      CodeBoxes(loginCode(codeState), { value ->
	setLoginCode(codeState, value.filter { code -> code.isDigit() }.take(6))
	setLoginProblem(problemState, null)
	// Submits on its own once six digits are in, but not while a request is running, so one code
	// is not sent twice.
	if(loginCode(codeState).length == 6 && !isBusy(busyState)) {
          go(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState)
        }
      }, loginProblem(problemState) != null && loginCode(codeState).length == 0, isBusy(busyState), codeFocus, codeStepHook) { go(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState) }
    }

    // A null or empty problem shows nothing.
    loginProblem(problemState)?.takeIf { message -> message.isNotEmpty() }?.also { message -> Problem(message) }
    loginNote(noteState)?.also { message -> T(message, Look.inter(12.5F, W.Medium), Look.good) }
    // The button takes presses only when ready and not busy. While busy it grows to full width,
    // animated over 340 ms.
    Box(Modifier.animateContentSize(tween(340)).then(if(isBusy(busyState)) Modifier.fillMaxWidth() else Modifier).press(ready && !isBusy(busyState)) { go(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState) }.height(44F.sdp()).background(if(ready) Look.accent else Look.rule, RoundedCornerShape(12.dp)).padding(horizontal = 20F.sdp()), contentAlignment = Alignment.Center) {
	// The label is made invisible rather than removed, so it still holds its place in the layout
	// while the spinner shows.
	Row(Modifier.alpha(if(isBusy(busyState)) 0F else 1F), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
          SF("arrow.right", 13F, if(ready) Look.onAccent else Look.ink3)
	  T(word, Look.inter(15F, W.Semibold), if(ready) Look.onAccent else Look.ink3)
	}

	if(isBusy(busyState)) Spinner(if(ready) Look.onAccent else Look.ink3)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8F.sdp()), horizontalAlignment = Alignment.Start) {
      when(loginMode(modeState)) {
	Mode.LogIn -> {
          link("Email me a code instead") { switch(problemState, noteState, modeState, codeState, Mode.Code) }
	  link("Forgot your password?") { switch(problemState, noteState, modeState, codeState, Mode.Forgot) }
	  // Failures from opening the browser, such as Desktop being unsupported, are swallowed and
	  // the click does nothing.
	  link("New to Vantage? Make an account") { runCatching { Desktop.getDesktop().browse(URI("https://portal.example/signup")) } }
	}

	Mode.SignUp -> link("Already have an account? Log in") { switch(problemState, noteState, modeState, codeState, Mode.LogIn) }
	Mode.Code, Mode.Forgot -> link("Back to log in") { switch(problemState, noteState, modeState, codeState, Mode.LogIn) }
	Mode.EnterCode -> {
	  link("Send a new code") { resend(scope, problemState, noteState, address, codeTypeState) }
	  link("Back to log in") { switch(problemState, noteState, modeState, codeState, Mode.LogIn) }
	}

	// The new-password step shows no links.
	Mode.NewPassword -> Unit
      }
    }
  }
}
