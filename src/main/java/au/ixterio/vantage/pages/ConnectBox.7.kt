package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import au.ixterio.vantage.net.BoxSignIn
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import kotlinx.coroutines.CoroutineScope

// ── Licence field ─────────────────────────────────────────────────────────────

// The licence input: a placeholder while it is empty, and the text field itself.
@Composable
private fun ConnectBoxLicenceField(
    licenceFocus: FocusRequester,
    scope: CoroutineScope,
    connected: (String) -> Unit,
    focus: MutableState<BoxSignIn.Field>, address: MutableState<String>,
    licence: MutableState<String>, needsKey: MutableState<Boolean>,
    key: MutableState<String>, connecting: MutableState<Boolean>,
    failure: MutableState<BoxSignIn.Failure?>, step: MutableState<Int>,
    keyFocus: FocusRequester,
) {
    // The hint and the field share one Box aligned to the start, so the hint sits where typing
    // begins. The field is drawn last, so it stays on top.
    Box(contentAlignment = Alignment.CenterStart) {
        // The hint goes away with the first typed character and comes back when the text is
        // cleared to empty.
        if (licence.value.isEmpty()) {
            T("DSL-ABCD-2345-6789-WXYZ", monoStyle(15f, Look.ink3), Look.ink3)
        }
        // The key handler is remembered only against scope and connected. The other states it
        // takes are captured when it is built, and it is not rebuilt if only they change.
        BasicTextField(
            value = licence.value,
            onValueChange = {
                licence.value = it
                // Editing clears an earlier failure, unless a connect is still running.
                if (failure.value != null && !connecting.value) {
                    failure.value = null
                }
            },
            singleLine = true,
            textStyle = monoStyle(15f, Look.ink),
            cursorBrush = SolidColor(Look.ink),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(licenceFocus)
                .onFocusChanged { if (it.isFocused) focus.value = BoxSignIn.Field.Licence }
                .onPreviewKeyEvent(remember(scope, connected) { ConnectBoxKeyHandler(scope, address, needsKey, key, licence, connecting, failure, step, connected, keyFocus) })
        )
    }
}
