package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.SetRow
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** A labelled settings row holding a single-line text field; the hint shows while the value is empty. */
@Composable
private fun Field(label: String, hint: String, value: String, set: (String) -> Unit) {
    SetRow(label) {
        Box(
            Modifier
                .width(sdp(240f))
                .background(Look.rule, RoundedCornerShape(8.dp))
                .padding(sdp(8f))
        ) {
            // The hint is only drawn, not part of the field's value, so it never reaches set.
            if (value.isEmpty()) {
                T(hint, Look.inter(13.5f), Look.ink3)
            }
            // Box stacks its children in order, so the field is drawn after the hint and over it
            // at the same spot, and the field stays the layer that takes input.
            BasicTextField(
                value,
                set,
                Modifier.fillMaxWidth(),
                textStyle = Look.inter(13.5f, color = Look.ink),
                singleLine = true,
                cursorBrush = SolidColor(Look.accent2)
            )
        }
    }
}

/** Posts a decision for a planned call to its queue entry; on success bumps [round] so the pane reloads. */
private fun decide(
    scope: CoroutineScope,
    b: Business,
    round: MutableState<Int>,
    p: Planned,
    body: JsonObject,
): Job = scope.launch {
    // A failed post leaves round unchanged, so the pane does not reload and the entry stays as it
    // was shown.
    if (Phone.post(b, "calls/queue/" + p.id, body)) {
        round.value = round.value + 1
    }
}
