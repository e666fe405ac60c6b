/*
 * Draws the login card of a desktop Compose app and the six-box entry for a one-time code.
 * LoginPageContent reads the mode, email, password, code, problem, note and busy holders its
 * caller owns, and shows only the parts that fit the current Mode. Every button, link, field and
 * Enter key passes those same holders to the handlers loginPageGo, onEmailDone, switch, resend and
 * loginWithProvider, so each state change travels back through them. codeBoxesContent takes typed
 * digits in a hidden text field and draws them across six boxes. The small accessors at the end
 * wrap each holder's value reads and writes.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.bSurface
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.State
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────────────────────
// Page
// ─────────────────────────────────────────────────────────────────────────────

/*  Theme-follows (black on white in dark mode, white on black in light mode),
 *    fixed pill radius, fixed 40pt height, 12pt horizontal padding. The
 *    Apple mark is tinted with the label colour. */
@Composable
private fun AppleButton(modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    val dark = AppSettings.dark
    val ink = if (dark) Color.Black else Color.White
    Row(horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(sdp(40f))
            .background(if (dark) Color.White else Color.Black, RoundedCornerShape(50))
            .press(enabled, onClick = onClick)
            .padding(horizontal = sdp(12f))) {
        Image(painter = painterResource("img/apple-mark.svg"), contentDescription = null,
            modifier = Modifier.size(sdp(18f)), colorFilter = ColorFilter.tint(ink))
        Spacer(Modifier.width(sdp(8f)))
        T("Continue with Apple", style = Look.inter(14f, W.Medium), color = ink)
    }
}

/*  Pill shape, 40pt height, light grey surface (not theme-swapped),
 *    12pt horizontal padding; mark + "Continue with Google" centred as a block. */
@Composable
private fun GoogleButton(modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    val pill = RoundedCornerShape(50)
    Row(horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(sdp(40f))
            .background(Color(0xFFF2F2F2), pill)
            .press(enabled, onClick = onClick)
            .padding(horizontal = sdp(12f))) {
        // This mark has no colour filter, unlike the one in AppleButton, so it draws in the
        // image's own colours.
        Image(painter = painterResource("img/google-g.svg"), contentDescription = null,
            modifier = Modifier.size(sdp(20f)))
        Spacer(Modifier.width(sdp(10f)))
        T("Continue with Google", style = Look.inter(14f, W.Medium),
            color = Color(0xFF1F1F1F))
    }
}

/*  Small text link (e.g. Sign up / Forgot password / Back); pressing it runs act. */
@Composable
private fun link(t: String, act: () -> Unit) {
    // Links pass no enabled flag to press, so they stay usable when busyState is true, unlike the
    // provider buttons and the main button.
    T(t,
        style = Look.inter(13f, W.Semibold),
        color = Look.ink2,
        modifier = Modifier.press(onClick = act))
}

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
  // The card is 470 scaled units wide, and every child is spaced 18 scaled units apart by the
  // outer Column's arrangement.
  Column(Modifier.width(470F.sdp()).bSurface(22F).padding(34F.sdp()), Arrangement.spacedBy(18F.sdp())) {
    Image(painterResource("img/ixterio-mark.png"), null, Modifier.size(64F.sdp()))
    Column(verticalArrangement = Arrangement.spacedBy(6F.sdp()), horizontalAlignment = Alignment.Start) {
      T(title, Look.inter(28F, W.Black, -0.8F), Look.ink)
      T(line, para(14F), Look.ink3)
    }
    // The provider buttons and the "or" divider appear only in LogIn and SignUp. Both reads of
    // modeState see the same value within one composition.
    if(loginMode(modeState) == Mode.LogIn || loginMode(modeState) == Mode.SignUp) {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // The list is rebuilt on each composition and each pair's second element picks the button.
        // "google" draws GoogleButton and any other id draws AppleButton.
        for(provider in listOf("Google" to "google", "Apple" to "apple").filter { provider -> provider.second != "apple" || true }) {
	  val name: String = provider.second
	  // Each lambda captures its own name, so the button tapped passes its provider id to
	  // loginWithProvider. Both buttons are disabled while busy, so a second sign-in cannot start
	  // from them.
	  val onClick = { loginWithProvider(scope, problemState, busyState, name) }; if(name == "google") {
	    GoogleButton(Modifier.fillMaxWidth(), !isBusy(busyState), onClick)
	  } else {
	    AppleButton(Modifier.fillMaxWidth(), !isBusy(busyState), onClick)
          }
	}
      }

      // The two boxes both take weight 1, so they split the width left after the "or" label
      // equally and the label stays centred.
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
	Box(Modifier.weight(1F).height(1.dp).background(Look.rule))
	T("or", Look.inter(12F), Look.ink3)
        Box(Modifier.weight(1F).height(1.dp).background(Look.rule))
      }
    }

    // The email field shows in four modes. Each edit clears problemState, so an old error
    // disappears as soon as the user types. Enter hands the email step to onEmailDone along with
    // the password focus requester.
    if(loginMode(modeState) in setOf(Mode.LogIn, Mode.SignUp, Mode.Code, Mode.Forgot)) {
      LoginField("Email", loginEmail(emailState), { value -> setLoginEmail(emailState, value); setLoginProblem(problemState, null) }, "Your email", emailFocus, enter = { onEmailDone(this, modeState, ready, scope, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState, passwordFocus) })
    }

    // The same passwordState holder backs both the normal password and the new password. Only the
    // label changes with the mode, and Enter submits through loginPageGo.
    if(loginMode(modeState) in setOf(Mode.LogIn, Mode.SignUp, Mode.NewPassword)) {
      LoginField(if(loginMode(modeState) == Mode.NewPassword) "New password" else "Password", loginPassword(passwordState), { value -> setLoginPassword(passwordState, value); setLoginProblem(problemState, null) }, "", passwordFocus, PasswordVisualTransformation(), enter = { loginPageGo(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState) })
    }

    if(loginMode(modeState) == Mode.EnterCode) {
      // Input is kept to digits and cut to six. For example, pasting "12-34 567" stores "123456".
      // The boxes are marked wrong only when a problem is set and the code is empty, so typing
      // after an error clears the red state.
      CodeBoxes(loginCode(codeState), { value ->
	setLoginCode(codeState, value.filter { code -> code.isDigit() }.take(6))
	setLoginProblem(problemState, null)
	// This reads codeState after the write above, so it sees the filtered value. Reaching six
	// digits submits at once, and the busy check stops a second submit while one is running.
	if(loginCode(codeState).length == 6 && !isBusy(busyState)) {
          loginPageGo(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState)
        }
      }, loginProblem(problemState) != null && loginCode(codeState).length == 0, isBusy(busyState), codeFocus, codeStepHook) { loginPageGo(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState) }
    }

    // A null or empty problem shows nothing, and any other text is drawn by Problem.
    loginProblem(problemState)?.takeIf { message -> message.isNotEmpty() }?.also { message -> Problem(message) }
    // The note shows in the good colour whenever it is non-null. It is not filtered for emptiness
    // the way the problem is.
    loginNote(noteState)?.also { message -> T(message, Look.inter(12.5F, W.Medium), Look.good) }
    // animateContentSize comes before the width change, so the button's growth to full width while
    // busy animates over 340 ms. press works only when ready and not busy, and the accent colour
    // depends on ready alone.
    Box(Modifier.animateContentSize(tween(340)).then(if(isBusy(busyState)) Modifier.fillMaxWidth() else Modifier).press(ready && !isBusy(busyState)) { loginPageGo(ready, scope, modeState, codeState, busyState, problemState, noteState, address, passwordState, codeTypeState) }.height(44F.sdp()).background(if(ready) Look.accent else Look.rule, RoundedCornerShape(12.dp)).padding(horizontal = 20F.sdp()), contentAlignment = Alignment.Center) {
	// Alpha 0 hides the label but keeps it in layout, so the button keeps its content height while
	// the spinner is drawn on top.
	Row(Modifier.alpha(if(isBusy(busyState)) 0F else 1F), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
          SF("arrow.right", 13F, if(ready) Look.onAccent else Look.ink3)
	  T(word, Look.inter(15F, W.Semibold), if(ready) Look.onAccent else Look.ink3)
	}

	// The spinner shares the Box with the label row and is centred by the Box's contentAlignment,
	// using the same colour rule as the label.
	if(isBusy(busyState)) Spinner(if(ready) Look.onAccent else Look.ink3)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8F.sdp()), horizontalAlignment = Alignment.Start) {
      // Each mode gets its own set of links. NewPassword shows none.
      when(loginMode(modeState)) {
	Mode.LogIn -> {
          link("Email me a code instead") { switch(problemState, noteState, modeState, codeState, Mode.Code) }
	  link("Forgot your password?") { switch(problemState, noteState, modeState, codeState, Mode.Forgot) }
	  // runCatching discards any exception from opening the system browser, for example where
	  // Desktop browsing is unsupported, and the tap then does nothing.
	  link("New to Vantage? Make an account") { runCatching { Desktop.getDesktop().browse(URI("https://portal.example/signup")) } }
	}

	Mode.SignUp -> link("Already have an account? Log in") { switch(problemState, noteState, modeState, codeState, Mode.LogIn) }
	Mode.Code, Mode.Forgot -> link("Back to log in") { switch(problemState, noteState, modeState, codeState, Mode.LogIn) }
	Mode.EnterCode -> {
	  // Resending leaves the mode and the typed code as they are. It passes only the scope,
	  // problem, note, address and code type holders.
	  link("Send a new code") { resend(scope, problemState, noteState, address, codeTypeState) }
	  link("Back to log in") { switch(problemState, noteState, modeState, codeState, Mode.LogIn) }
	}

	Mode.NewPassword -> Unit
      }
    }
  }
}

/**
 * Draws the code entry: a hidden field takes keystrokes, and a row of six boxes shows the digits,
 * a cursor, error styling and a shake offset driven by the passed-in state.
 */
@Composable
internal fun codeBoxesContent(
    code: String,
    focus: FocusRequester,
    enter: () -> Unit,
    busy: Boolean,
    tell: State<(String) -> Unit>,
    now: State<String>,
    change: (String) -> Unit,
    shake: Animatable<Float, AnimationVector1D>,
    focused: MutableState<Boolean>,
    on: Boolean,
    wrong: Boolean,
    dark: Boolean,
    blink: State<Float>,
) {
    // The field's value is rebuilt from code on each composition, with the selection at the end,
    // so edits always act at the end. onValueChange forwards only real text changes, so moving the
    // selection alone never calls change.
    Box(contentAlignment = Alignment.TopStart) {
        // Invisible field that takes the typed code; the boxes below only display it.
        BasicTextField(
            value = TextFieldValue(code, TextRange(code.length)),
            onValueChange = { if (it.text != code) change(it.text) },
            modifier = Modifier.size(1.dp).alpha(0f).focusRequester(focus)
                .onFocusChanged { focused.value = it.isFocused }
                .onPreviewKeyEvent { key ->
                    if (key.type == KeyEventType.KeyDown && (key.key == Key.Enter || key.key == Key.NumPadEnter)) {
                        // Enter is ignored while busy, so a submit cannot start twice.
                        if (!busy) {
                            // Focus is released before enter runs.
                            focus.freeFocus()
                            enter()
                        }
                        // Returning true consumes Enter whether or not enter ran. Any other key
                        // returns false and reaches the text field as usual.
                        true
                    } else {
                        false
                    }
                },
            textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            singleLine = true, cursorBrush = SolidColor(Color.Transparent),
        )
        // The row shifts sideways by shake's current value in dp. A tap anywhere on it focuses the
        // hidden field, so clicking a box starts typing.
        Row(
            modifier = Modifier.fillMaxWidth().offset(x = shake.value.dp)
                .pointerInput(Unit) { detectTapGestures { focus.requestFocus() } },
            horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
            verticalAlignment = Alignment.Top,
        ) {
            // There are always six boxes. For code "12", boxes 0 and 1 show digits, box 2 gets the
            // cursor when on is true, and boxes 3 to 5 stay empty. With six digits, no box has the
            // cursor.
            for (i in 0 until 6) {
                val verified = i < code.length
                val cursor = on && i == code.length
                val shape = RoundedCornerShape(sdp(15f))
                Box(
                    Modifier
                        .weight(1f)
                        .height(sdp(68f))
                        .then(
                            when {
                                // Only filled boxes in the light theme with no error get a shadow.
                                // clip = false lets the shadow spread outside the rounded shape.
                                verified && !wrong && !dark -> Modifier.shadow(
                                    elevation = 9.dp,
                                    shape = shape,
                                    clip = false,
                                    ambientColor = Color.Black.copy(alpha = 0.10f),
                                    spotColor = Color.Black.copy(alpha = 0.22f),
                                )
                                else -> Modifier
                            }
                        )
                        .background(
                            when {
                                // The when branches are checked in order, so the wrong tint covers
                                // filled and empty boxes alike.
                                wrong -> Look.warn.copy(alpha = 0.24f)
                                verified -> if (dark) Look.plate else Look.sheet
                                else -> if (dark) Look.paper else Look.rule
                            },
                            shape,
                        )
                        .then(
                            when {
                                // The cursor box gets a 4 dp accent border at 60 % opacity as well
                                // as its background.
                                cursor -> Modifier.border(4.dp, Look.accent.copy(alpha = 0.6f), shape)
                                else -> Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // A filled box shows its digit, and the cursor box shows a 3 by 28 bar whose
                    // alpha follows blink. Other boxes stay blank.
                    if (verified) T(code[i].toString(), Look.inter(30f, W.Black), Look.ink)
                    else if (cursor) Box(Modifier.size(width = sdp(3f), height = sdp(28f)).alpha(blink.value).background(Look.ink, RoundedCornerShape(2.dp)))
                }
            }
        }
    }
}

/** Reads and writes of the login card's state. */
private fun loginMode(modeState: State<Mode>): Mode = modeState.value
/**
 * Each getter reads State.value, so calling it during composition makes that composition recompose
 * when the holder changes.
 */
private fun loginEmail(emailState: State<String>): String = emailState.value
/**
 * Each setter only assigns value. Whatever reads that holder, including the handlers that share
 * it, sees the new value at once.
 */
private fun setLoginEmail(emailState: MutableState<String>, v: String) { emailState.value = v }
private fun loginPassword(passwordState: State<String>): String = passwordState.value
private fun setLoginPassword(passwordState: MutableState<String>, v: String) { passwordState.value = v }
private fun loginCode(codeState: State<String>): String = codeState.value
private fun setLoginCode(codeState: MutableState<String>, v: String) { codeState.value = v }
private fun loginProblem(problemState: State<String?>): String? = problemState.value
private fun setLoginProblem(problemState: MutableState<String?>, v: String?) { problemState.value = v }
private fun loginNote(noteState: State<String?>): String? = noteState.value
private fun isBusy(busyState: State<Boolean>): Boolean = busyState.value
