package au.ixterio.vantage.pages

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

@Composable
private fun codeBoxesContent(
    code: String,
    focus: FocusRequester,
    enter: () -> Unit,
    busy: Boolean,
    tell: State<Boolean>,
    now: State<Long>,
    change: (String) -> Unit,
    shake: Animatable<Float, AnimationVector1D>,
    focused: MutableState<Boolean>,
    on: Boolean,
    wrong: Boolean,
    dark: Boolean,
    blink: State<Float>,
) {
    Box(contentAlignment = Alignment.TopStart) {
        // Invisible field that takes the typed code; the boxes below only display it.
        BasicTextField(
            value = TextFieldValue(code, TextRange(code.length)),
            onValueChange = { if (it.text != code) change(it.text) },
            modifier = Modifier.size(1.dp).alpha(0f).focusRequester(focus)
                .onFocusChanged { focused.value = it.isFocused }
                .onPreviewKeyEvent { key ->
                    if (key.type == KeyEventType.KeyDown && (key.key == Key.Enter || key.key == Key.NumPadEnter)) {
                        // Enter is ignored while busy or while tell is true, so a submit cannot
                        // start twice or start while tell is shown.
                        if (!busy && !tell.value) {
                            focus.freeFocus()
                            enter()
                        }
                        // Enter is consumed even when it is ignored, so the single-line field
                        // never receives it.
                        true
                    } else {
                        // All other keys pass through to the hidden field, which does the actual
                        // editing.
                        false
                    }
                },
            textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
            singleLine = true, cursorBrush = SolidColor(Color.Transparent),
        )
        // The whole row moves sideways by the shake value in dp. A tap anywhere on it refocuses
        // the hidden field.
        Row(
            modifier = Modifier.fillMaxWidth().offset(x = shake.value.dp)
                .pointerInput(Unit) { detectTapGestures { focus.requestFocus() } },
            horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
            verticalAlignment = Alignment.Top,
        ) {
            // There are always six boxes. With code "123", boxes 0 to 2 show digits and box 3 gets
            // the cursor. Characters past the sixth are never drawn, and at length six no box gets
            // the cursor.
            for (i in 0 until 6) {
                val verified = i < code.length
                // The cursor marks the next empty box and only appears while on is true.
                val cursor = on && i == code.length
                val shape = RoundedCornerShape(sdp(15f))
                Box(
                    Modifier
                        .weight(1f)
                        .height(sdp(68f))
                        .then(
                            when {
                                // Only filled boxes get a shadow, and only in light mode while the
                                // code is not wrong.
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
                                // A wrong code tints every box, filled or empty, and overrides the
                                // normal fill colours.
                                wrong -> Look.warn.copy(alpha = 0.24f)
                                verified -> if (dark) Look.plate else Look.sheet
                                else -> if (dark) Look.paper else Look.rule
                            },
                            shape,
                        )
                        .then(
                            when {
                                cursor -> Modifier.border(4.dp, Look.accent.copy(alpha = 0.6f), shape)
                                else -> Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // An empty cursor box shows a bar whose alpha follows blink.
                    if (verified) T(code[i].toString(), Look.inter(30f, W.Black), Look.ink)
                    else if (cursor) Box(Modifier.size(width = sdp(3f), height = sdp(28f)).alpha(blink.value).background(Look.ink, RoundedCornerShape(2.dp)))
                }
            }
        }
    }
}
