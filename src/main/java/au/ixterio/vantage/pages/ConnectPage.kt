/*
 * Builds the connect form for one tool kind and sends it. ConnectPage lays out the guide from
 * BoxConnectors.guides, keeps each typed value in a map keyed by field id, and works out whether
 * every required field has something in it. connectPageGo is a submit path: it trims the values,
 * calls BoxConnectors.connect, and reports success or the returned message. The working and
 * problem states are shared with the page, so the button label and the red field borders follow
 * them.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BPrimary
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

/**
 * Sends the typed fields to the box. Blank optional fields are left out; [done] runs once the box
 * says the tool is connected, otherwise its words go to [problem].
 */
fun connectPageGo(
    ready: Boolean, asks: List<BoxConnectors.Field>,
    scope: CoroutineScope, working: MutableState<Boolean>,
    problem: MutableState<String?>, values: SnapshotStateMap<String, String>,
    kind: String, done: () -> Unit,
) {
    // Refuses while a submit is running, so repeated presses send one request.
    if (!ready || working.value) return
    working.value = true
    // The last message is cleared first, so the red borders drop while the new attempt runs.
    problem.value = null
    scope.launch {
        // Only asked-for fields are sent, each trimmed and dropped when empty. With asks key and
        // region and values " abc " and "  ", the map is {key=abc}.
        val fields = asks.mapNotNull { f -> values[f.id]?.trim()?.takeIf { it.isNotEmpty() }?.let { f.id to it } }.toMap()
        val why = BoxConnectors.connect(kind, fields)
        working.value = false
        // working is cleared before either outcome; a null answer means connected, and any string
        // becomes the problem.
        if (why == null) done() else problem.value = why
    }
}

/**
 * Connecting a tool with its key: the guide's steps, one field for each thing it asks for, and
 * Connect. [onDone] runs once it is connected.
 */
@Composable
fun ConnectPage(kind: String, onDone: () -> Unit) {
    val guide = BoxConnectors.guides[kind]
    // Without a guide, the kind becomes the name with its first letter raised, so "stripe" reads
    // "Stripe", and a single field with id "key" is asked for.
    val name = guide?.name ?: kind.replaceFirstChar { it.uppercase() }
    val asks = guide?.asks ?: listOf(BoxConnectors.Field("key", "Key", "Key", "key.fill", true))
    // The values are remembered per kind, so another tool starts with empty fields; working and
    // problem are not keyed and carry over.
    val values = remember(kind) { mutableStateMapOf<String, String>() }
    val working = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Every field but the optional ones needs something in it.
    val ready = asks.all { it.optional || !values[it.id].isNullOrBlank() }
    val go = connectGoAction(ready, asks, scope, working, problem, values, kind, onDone)

    Row(horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.CenterVertically) {
        ConnectorLogo(kind, sdp(42f))
        Column(Modifier.weight(1f)) {
            T("Connect $name", Look.inter(24f, W.Bold, -0.5f), Look.ink)
            guide?.gives?.let { T(it, Look.inter(13.5f), Look.ink3) }
        }
    }
    Column(
        Modifier.widthIn(max = sdp(640f)).padding(top = sdp(22f)),
        verticalArrangement = Arrangement.spacedBy(sdp(14f)),
    ) {
        // Steps are numbered from 1 in the order the guide lists them.
        guide?.steps?.forEachIndexed { i, step ->
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
                T("${i + 1}.", Look.inter(14f, W.Semibold), Look.ink3)
                T(step, Look.inter(14f), Look.ink2)
            }
        }
        guide?.promise?.let { T(it, Look.inter(13f), Look.ink3) }
        // Typing in any field clears the problem. While a problem stands, every field's border is
        // red together.
        asks.forEach { f ->
            KeyField(f, values[f.id].orEmpty(), problem.value != null) {
                values[f.id] = it
                problem.value = null
            }
        }
        guide?.note?.let { T(it, Look.inter(12.5f), Look.ink3) }
        problem.value?.let { Problem(it) }
        Row {
            // The label switches to Connecting… while working is set.
            BPrimary(if (working.value) "Connecting\u2026" else "Connect", "link", onClick = go)
        }
    }
}

/** One thing the tool asks for; a secure one hides what is typed. */
@Composable
private fun KeyField(f: BoxConnectors.Field, text: String, bad: Boolean, set: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
        // Optional fields say so in their label; the ready test treats them as always filled.
        T(if (f.optional) "${f.label} (optional)" else f.label, Look.inter(12.5f, W.Semibold), Look.ink2)
        Row(
            Modifier.fillMaxWidth()
                .background(Look.sheet, RoundedCornerShape(10.dp))
                .border(1.dp, if (bad) Look.bad else Look.rule2, RoundedCornerShape(10.dp))
                .padding(horizontal = sdp(12f), vertical = sdp(10f)),
            horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SF(f.icon, 13f * s, Look.ink3)
            Box(Modifier.weight(1f)) {
                // The placeholder sits beneath the text field in the same box and shows only while
                // the text is empty.
                if (text.isEmpty()) T(f.placeholder, Look.inter(14.5f), Look.ink3, maxLines = 1)
                // For a secure field only the drawing is masked; set still receives the plain
                // text.
                BasicTextField(
                    text, set, Modifier.fillMaxWidth(),
                    textStyle = Look.inter(14.5f, color = Look.ink), singleLine = true,
                    cursorBrush = SolidColor(Look.accent),
                    visualTransformation = if (f.secure) PasswordVisualTransformation() else VisualTransformation.None,
                )
            }
        }
    }
}
