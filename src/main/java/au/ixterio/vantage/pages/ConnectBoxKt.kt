/*
 * Runs the pairing flow for a box and supplies the masked secret-key field it depends on. The
 * private read/write pairs only get or set a MutableState, so all shared state belongs to the
 * caller and is passed in. connectBoxCardGo checks the parsed inputs, sets the connecting state,
 * and starts two coroutines in the given scope: one advances the visible step, and the other gets
 * an account token, pairs, and reports the result through the `connected` callback or the failure
 * state. KeyInput edits the same key, failure and connecting states and moves focus on to the
 * licence field.
 */
package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import au.ixterio.vantage.net.BoxClient
import au.ixterio.vantage.net.BoxFound
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.net.DigiAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press

private fun readAddress(state: MutableState<String>): String = state.value
private fun writeAddress(state: MutableState<String>, value: String) {
  state.value = value
}

private fun readKey(state: MutableState<String>): String = state.value
private fun writeKey(state: MutableState<String>, value: String) {
  state.value = value
}

private fun readLicence(state: MutableState<String>): String = state.value
private fun writeLicence(state: MutableState<String>, value: String) {
  state.value = value
}

private fun readFailure(state: MutableState<BoxSignIn.Failure?>): BoxSignIn.Failure? = state.value
private fun writeFailure(state: MutableState<BoxSignIn.Failure?>, failure: BoxSignIn.Failure?) {
  state.value = failure
}

private fun readConnecting(state: MutableState<Boolean>): Boolean = state.value
private fun writeConnecting(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readStep(state: MutableState<Int>): Int = state.value
private fun writeStep(state: MutableState<Int>, value: Int) {
  state.value = value
}

private fun readShowKey(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowKey(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readNeedsKey(state: MutableState<Boolean>): Boolean = state.value
private fun writeNeedsKey(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readFocus(state: MutableState<BoxSignIn.Field?>): BoxSignIn.Field? = state.value
private fun writeFocus(state: MutableState<BoxSignIn.Field?>, field: BoxSignIn.Field?) {
  state.value = field
}

/**
 * The caller must pass the same states that the UI reads. `step` goes from 0 to the last index of
 * CONNECT_STEPS, and `connecting` stays true from start until the outcome is written.
 */
internal fun connectBoxCardGo(
  scope: CoroutineScope,
  address: MutableState<String>,
  needsKey: MutableState<Boolean>,
  key: MutableState<String>,
  licence: MutableState<String>,
  connecting: MutableState<Boolean>,
  failure: MutableState<BoxSignIn.Failure?>,
  step: MutableState<Int>,
  connected: (BoxFound) -> Unit,
  keyFocus: FocusRequester,
) {
  val addr = BoxSignIn.address(readAddress(address))
  val secretKey =
    if (readNeedsKey(needsKey)) BoxSignIn.secretKey(readKey(key)) else null
  val licenceNo = BoxSignIn.licence(readLicence(licence))
  // This drops a second press while a run is in progress, and it drops input that the BoxSignIn
  // parsers rejected as null. In either case no state changes.
  if (readConnecting(connecting) || addr == null || licenceNo == null) return
  // A secret key is only required once `needsKey` is set, which the failure path turns on after a
  // NeedsKey refusal.
  if (readNeedsKey(needsKey) && secretKey == null) return
  writeConnecting(connecting, true)
  writeFailure(failure, null)
  writeStep(step, 0)
  // Advance the shown connecting step every 850 ms.
  val timeline = scope.launch {
    for (index in 1 until CONNECT_STEPS.size) {
      delay(850)
      writeStep(step, index)
    }
  }
  scope.launch {
    val started = System.currentTimeMillis()
    // Any exception thrown while fetching the token becomes null instead of ending the coroutine.
    val token = runCatching { DigiAccount.accessToken() }.getOrNull()
    // With `DigiAccount.skip` set, pairing goes ahead with a null token instead of failing as
    // LoggedOut.
    if (token == null && !DigiAccount.skip) {
      timeline.cancel()
      writeConnecting(connecting, false)
      writeFailure(failure, BoxSignIn.Failure.LoggedOut)
      return@launch
    }
    val result = BoxClient.pair(addr, secretKey, licenceNo, token)
    if (result.isSuccess && secretKey != null) {
      // Pairing with a secret key succeeded: link the Open Box to the account.
      DigiAccount.linkOpenBox()
    }
    if (result.isSuccess) {
      // Keep the steps on screen for their full run before reporting success.
      val minimum = 850L * CONNECT_STEPS.size + 300
      val elapsed = System.currentTimeMillis() - started
      if (elapsed < minimum) delay(minimum - elapsed)
    }
    // The timeline is cancelled on every path that reaches here, so it cannot overwrite `step`
    // once connecting has ended.
    timeline.cancel()
    writeConnecting(connecting, false)
    result
      .onSuccess { connected(it) }
      .onFailure { error ->
        val why = (error as? BoxClient.Refusal)?.why ?: BoxSignIn.Failure.Refused
        if (why == BoxSignIn.Failure.NeedsKey) {
          writeNeedsKey(needsKey, true)
          // Compose's requestFocus throws if the requester is not attached yet, for example when
          // the key field is not shown. runCatching ignores that, so the failure is still written.
          runCatching { keyFocus.requestFocus() }
        }
        writeFailure(failure, why)
      }
  }
}

/**
 * Draws the secret-key entry with its placeholder, the reveal toggle and Tab navigation. All of
 * its state is hoisted to the caller.
 */
@Composable
private fun KeyInput(
    keyFocus: FocusRequester,
    key: MutableState<String>,
    showKey: MutableState<Boolean>,
    focus: MutableState<BoxSignIn.Field?>,
    licenceFocus: FocusRequester,
    failure: MutableState<BoxSignIn.Failure?>,
    connecting: MutableState<Boolean>,
) {
    Box(contentAlignment = Alignment.CenterStart) {
        // Placeholder shown while no key has been entered.
        if (key.value.isEmpty()) {
            T(
                "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022",
                monoStyle(14f, Look.ink3),
                Look.ink3.copy(alpha = 0.6f),
            )
        }
        BasicTextField(
            value = key.value,
            onValueChange = {
                key.value = BoxSignIn.keyCharacters(it)
                if (failure.value != null && !connecting.value) {
                    failure.value = null
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 26.dp)
                .focusRequester(keyFocus)
                .onFocusChanged {
                    if (it.isFocused) {
                        focus.value = BoxSignIn.Field.Key
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
                        licenceFocus.requestFocus()
                        true
                    } else {
                        false
                    }
                },
            textStyle = monoStyle(14f, Look.ink),
            singleLine = true,
            visualTransformation = GroupedKey(showKey.value),
            cursorBrush = SolidColor(Look.ink),
        )
        // The icon flips `showKey`, which switches both the visual transformation above and the
        // icon name.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .press { showKey.value = !showKey.value }
        ) {
            SF(if (showKey.value) "eye.slash" else "eye", 13f, Look.ink3)
        }
    }
}
