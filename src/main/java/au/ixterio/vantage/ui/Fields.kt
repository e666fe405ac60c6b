/*
 * Draws the app's single-line text input: a rounded, bordered row on the sunk colour holding an
 * optional symbol and a text box. The caller owns the text. Each edit goes out through set, and
 * the field shows whatever text comes back, so it changes only if the caller stores the new value.
 * Submitting has two routes that call the same handler: a hardware Enter caught before the text
 * box sees it, and the on-screen keyboard's Done action.
 */
package au.ixterio.vantage.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look

// The house's one-line field.

/** A one-line field on the sunk colour; [hint] shows while it is empty. */
@Composable
fun HouseField(hint: String, text: String, set: (String) -> Unit) =
    HouseField(hint, text, set, icon = null)

/**
 * The field with an optional [icon] before the words; Enter runs [submit] (also spelt
 * [onSubmit]) when one is given.
 */
@Composable
fun HouseField(
    hint: String,
    text: String,
    set: (String) -> Unit,
    icon: String? = null,
    submit: (() -> Unit)? = null,
    onSubmit: (() -> Unit)? = null,
) {
    // When both names are given, submit wins; with neither, go is null and Enter gets no special
    // handling.
    val go = submit ?: onSubmit
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = sdp(40f))
            .background(Look.sunk, RoundedCornerShape(10.dp))
            .border(1.dp, Look.rule, RoundedCornerShape(10.dp))
            .padding(horizontal = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { SF(it, 12f * s, Look.ink3) }
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint is drawn under the text box in the same Box, so it shows through while the
            // text is empty and disappears with the first character.
            if (text.isEmpty()) T(hint, Look.inter(14f), Look.ink3, maxLines = 1, softWrap = false)
            BasicTextField(
                text,
                set,
                Modifier.fillMaxWidth().onPreviewKeyEvent {
                    // Enter submits; without a submit it is left to the field, which ignores it.
                    if (go != null && it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) {
                        // Only the key-down is consumed; returning true stops the text box from
                        // also handling that Enter, and key-up events pass through untouched.
                        go(); true
                    } else false
                },
                textStyle = Look.inter(14f, color = Look.ink),
                singleLine = true,
                cursorBrush = SolidColor(Look.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { go?.invoke() }),
            )
        }
    }
}
