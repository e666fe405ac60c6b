package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press

/**
 * Key entry field with a show/hide toggle. Tab moves focus to the licence field instead of
 * reaching the text field.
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
        // GroupedKey changes only how the key is displayed. key.value holds the text as returned
        // by keyCharacters.
        BasicTextField(
            value = key.value,
            onValueChange = {
                key.value = BoxSignIn.keyCharacters(it)
                if (failure.value != null && !connecting.value) {
                    // An edit clears the shown failure only when no connection attempt is running.
                    // During an attempt the failure is left as it is.
                    failure.value = null
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 26.dp)
                .focusRequester(keyFocus)
                .onFocusChanged {
                    // Focus is recorded on gain only; losing focus leaves focus.value unchanged.
                    if (it.isFocused) {
                        focus.value = BoxSignIn.Field.Key
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Tab) {
                        // Only KeyDown is handled, so one Tab press moves focus once. Returning
                        // true consumes the event; all other keys return false and reach the field
                        // as usual.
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
        // This toggle sits over the field's end, inside the 26.dp padding.
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .press { showKey.value = !showKey.value }
        ) {
            SF(if (showKey.value) "eye.slash" else "eye", 13f, Look.ink3)
        }
    }
}
