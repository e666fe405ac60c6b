/*
 * Renders the agent's thinking state in a chat and the reply as it arrives. ThinkingLine shows
 * either a live label with pulsing dots, a sweeping highlight and a seconds counter, or a finished
 * summary; ThoughtsFold and FadedThoughts put the notes beneath it, and TypedReply shows the reply
 * with a caret. FadedThoughts and TypedReply both read text from a Typewriter made by
 * rememberTypewriter; FadedThoughts also feeds it through show. ThinkButton and ThinkMenu show and
 * pick a ThinkLevel, and inline turns marked-up reply text into styled spans. Motion.calm is read
 * throughout to replace animations with snaps or nothing.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.max

import au.ixterio.vantage.theme.AppSettings
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Motion
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow

/**
 * The scope comes from rememberCoroutineScope, so it is cancelled when the caller leaves
 * composition. The remember has no keys, so one Typewriter, bound to the first scope, is kept
 * across recompositions.
 */
@Composable
fun rememberTypewriter(): Typewriter { val sc = rememberCoroutineScope(); return remember { Typewriter(sc) } }

// Test hooks, read from the environment on every access.
val thinkingOpenTest: String?
    get() = System.getenv("VANTAGE_THINKING_OPEN")
/**
 * True whenever the variable is set, whatever its value.
 */
val thinkMenuTest: Boolean
    get() = System.getenv("VANTAGE_THINK_MENU") != null

/**
 * A non-null past picks the finished summary, and label is then unused. canOpen gates both the
 * press handling and the chevron, while open only sets the chevron's angle.
 */
@Composable
fun ThinkingLine(label: String, since: Double? = null, past: Thinking? = null, canOpen: Boolean, open: Boolean, toggle: () -> Unit) {
    // The chevron turns 180 degrees while open; under calm it jumps straight to the new angle.
    val turn by animateFloatAsState(if (open) 180f else 0f,
        if (Motion.calm) snap() else tween(300, easing = LinearOutSlowInEasing))
    Row(Modifier.press(press = canOpen, onClick = toggle).padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (past != null) {
            // tag can be null, and then only the duration is shown.
            val tag = ThinkLevel.of(past.level).tag
            val live = Look.liveInk
            // Finished turn: how long it thought, plus the level tag in the live colour.
            BasicText(buildAnnotatedString {
                    append("Thought for ${past.secs}s")
                    if (tag != null) {
                        withStyle(SpanStyle(color = live, fontWeight = FontWeight.W500)) { append(" \u00b7 $tag") }
                    }
                },
                style = Look.inter(12f).copy(color = Look.ink3), softWrap = false, maxLines = 1)
        } else {
            LiveDots()
            // slideInVertically takes a pixel offset, so 5dp is converted here; each new label
            // rises from 5dp below its place.
            val rise = with(LocalDensity.current) { 5.dp.roundToPx() }
            // Each label change fades and slides the new text in over 300ms while the old one
            // fades out in 80ms. The unclipped SizeTransform lets both overlap during the swap.
            // weight(1f) gives the label the spare width, so the counter and chevron sit at the
            // row's end.
            AnimatedContent(targetState = label, modifier = Modifier.weight(1f), transitionSpec = {
                if (Motion.calm) EnterTransition.None togetherWith ExitTransition.None
                else ((fadeIn(tween(300, easing = LinearOutSlowInEasing)) + slideInVertically(tween(300, easing = LinearOutSlowInEasing)) { rise }
                        ) togetherWith fadeOut(tween(80)))
                    .using(SizeTransform(clip = false))
            }) {
                Shine(it)
            }
            if (since != null) {
                // Running seconds counter, ticking once a second.
                var now by remember { mutableStateOf(System.currentTimeMillis()) }
                // Keyed on since, so a new start time restarts the ticker; the loop ends when the
                // effect is cancelled.
                LaunchedEffect(since) { while (isActive) { now = System.currentTimeMillis(); delay(1000) } }
                // since is in milliseconds on the same clock as currentTimeMillis, and both are
                // floored to whole seconds before subtracting. With since = 12500.0 and now =
                // 15200, this gives 15 - 12 = 3s. max holds it at 0 if since lies ahead of now.
                T("${max(0L, now / 1000 - (since / 1000).toLong())}s",
                    Look.inter(11f, bold = true), Look.ink3, maxLines = 1, softWrap = false)
            }
        }
        if (canOpen) {
            SF("chevron.down", 10.5f * s, Look.ink3, Modifier.rotate(turn))
        }
    }
}

// Live thoughts as a fold under the thinking line.
@Composable
fun ThoughtsFold(visible: Boolean, notes: List<String>, live: Boolean) {
    // Shown only when it is asked for and there is at least one note. It grows downward from the
    // top edge, and shrinks back to it on exit.
    AnimatedVisibility(visible = visible && notes.isNotEmpty(),
        enter = if (Motion.calm) EnterTransition.None else fadeIn(tween(300, easing = LinearOutSlowInEasing)) + expandVertically(tween(300, easing = LinearOutSlowInEasing), Alignment.Top),
        exit = if (Motion.calm) ExitTransition.None else fadeOut(tween(350, easing = LinearOutSlowInEasing)) + shrinkVertically(tween(350, easing = LinearOutSlowInEasing), Alignment.Top)) {
        FadedThoughts(notes, live)
    }
}

@Composable
fun FadedThoughts(notes: List<String>, live: Boolean = true) {
    // While live, the notes are typed out; otherwise they show in full.
    val typer = rememberTypewriter()
    // Keyed on notes and live, so every change hands show the whole joined text again. Nothing is
    // sent once live is false, because the full text is read directly below.
    LaunchedEffect(notes, live) { if (live) typer.show(notes.joinToString("\n\n")) }
    val text = if (live) typer.text else notes.joinToString("\n\n")
    // Notes are joined and split on the same blank-line separator, so ["A", "B"] gives two
    // paragraphs. A note that itself holds a blank line splits into more, and empty notes are
    // dropped.
    val paragraphs = text.split("\n\n").filter { it.isNotEmpty() }
    // The top fade only applies while typing live with more than one paragraph.
    val masked = live && paragraphs.size > 1
    val rule2 = Look.rule2
    // A thin rule on the left, then the thoughts indented beside it.
    Box(Modifier
        .padding(start = 2.dp, top = 4.dp, bottom = 3.dp)
        .drawBehind { drawRect(rule2, size = Size(2.dp.toPx(), size.height)) }
        .padding(start = 14.dp)) {
        // The height cap applies only while live; finished thoughts show at full height.
        Box(Modifier.widthIn(max = 620.dp)
            .then(if (live) Modifier.heightIn(max = (165f * s).dp) else Modifier)
            .clipToBounds()
            // Offscreen so the fixed alpha and the DstIn mask apply to the block as a whole.
            .graphicsLayer(alpha = 0.8f, compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent {
                // Content is drawn before the mask. DstIn keeps the drawn pixels only as far as
                // the gradient is opaque: they vanish at the top and reach full strength 38% of
                // the way down.
                drawContent()
                if (masked) {
                    // Fades the top of the block out.
                    drawRect(Brush.verticalGradient(0f to Color.Transparent, 0.38f to Color.Black),
                        blendMode = BlendMode.DstIn)
                }
            },
            contentAlignment = Alignment.BottomStart
        ) {
            // Bottom-aligned so the newest paragraph stays in view under the height cap.
            Column(Modifier.wrapContentHeight(Alignment.Bottom, unbounded = true),
                verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // The line height scales with s; at s = 1 it is 13 × 1.21 + 4 = 19.73sp.
                val style = Look.inter(13f).copy(lineHeight = (13f * s * 1.21f + 4f).sp)
                paragraphs.forEach { T(it, style, Look.ink3) }
            }
        }
    }
}

// The reply typing out as it lands, with a blinking caret at its end.
// Under [Motion.calm] the caret stays on.
@Composable
fun TypedReply(typer: Typewriter, modifier: Modifier = Modifier) {
    // Flips every 500ms, so the caret blinks once a second. It keeps running under calm but is
    // then ignored.
    var on by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { while (isActive) { delay(500); on = !on } }
    val caret = Motion.calm || on
    // The caret is appended inline, so it always sits at the end of the text.
    val ink = Look.ink
    BasicText(buildAnnotatedString {
            // The marks are removed and their text styled by inline, so the caret follows the
            // visible text, not the raw source.
            append(inline(typer.text))
            withStyle(SpanStyle(color = ink)) {
                // When the caret is off, a space still ends the text.
                append(if (caret) "\u258d" else " ")
            }
        },
        modifier = modifier.padding(vertical = 4.dp).widthIn(max = 620.dp),
        style = Look.inter(14f).copy(color = ink, lineHeight = (14f * s * 1.21f + 3f).sp))
}

@Composable
fun LiveDots() {
    // The three dots share one transition. Each dot goes from 0.25 to full alpha and back, 600ms
    // each way, and starts 150ms after the one before it (0, 150 and 300ms), which gives a ripple.
    // Under calm the alpha is fixed at 1.
    val t = rememberInfiniteTransition()
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            val a by t.animateFloat(0.25f, 1f, infiniteRepeatable(tween(600, easing = FastOutSlowInEasing),
                RepeatMode.Reverse, StartOffset(i * 150)))
            Box(Modifier.size((4.5f * s).dp).alpha(if (Motion.calm) 1f else a).background(Look.liveInk, CircleShape))
        }
    }
}

@Composable
internal fun Shine(text: String) {
    // p runs from 0 to 1 every 2400ms and then restarts. Under calm it stays at 0, which leaves
    // the band still, past the text's right edge.
    val p = if (Motion.calm) 0f else rememberInfiniteTransition()
        .animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart)).value
    val dim = Look.ink2
    val hi = Look.ink3
    // The band is placed from the measured width, so it sweeps across the whole text.
    val brush = remember(p, dim, hi) {
        object : ShaderBrush() {
            override fun createShader(size: Size): Shader {
                // The gradient spans 2.5 text widths, with the highlight at its midpoint. The
                // highlight therefore sits at (2.25 - 2.5p) × width: 2.25w at p = 0, w at p = 0.5,
                // 0 at p = 0.9 and -0.25w at p = 1. This sweeps it right to left, and it fades to
                // dim within a quarter width either side.
                return LinearGradientShader(
                    from = Offset((1f - 2.5f * p) * size.width, 0f),
                    to = Offset((3.5f - 2.5f * p) * size.width, 0f),
                    colors = listOf(dim, dim, hi, dim, dim),
                    colorStops = listOf(0f, 0.40f, 0.50f, 0.60f, 1f))
            }
        }
    }
    // Kept to one line, and long labels end in an ellipsis.
    BasicText(text, style = Look.inter(13f, W.Medium).copy(brush = brush),
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}

// Thinking-level button: at Normal a round brain glyph; at any other
// level it widens to the brain plus the level title in the live colour.
@OptIn(ExperimentalFoundationApi::class)
@Composable fun ThinkButton(level: ThinkLevel, open: Boolean, toggle: () -> Unit) {
    val live = Look.liveInk
    // The tooltip appears after the pointer rests for 500ms, 16dp below the cursor.
    TooltipArea(tooltip = { ThinkTooltipContent() }, delayMillis = 500,
        tooltipPlacement = TooltipPlacement.CursorPoint(
            offset = DpOffset(0.dp, 16.dp))) {
    // A level change swaps the button. The new one fades in and rises a tenth of its height, and
    // SizeTransform animates the width between the round and the wide shape.
    AnimatedContent(targetState = level, transitionSpec = {
                if (Motion.calm) EnterTransition.None togetherWith ExitTransition.None
                else (fadeIn(tween(260, easing = LinearOutSlowInEasing)) +
                    slideInVertically(tween(260, easing = LinearOutSlowInEasing)) { it / 10 })
                    .togetherWith(fadeOut(tween(90)))
                    .using(SizeTransform(clip = false)) }) { l ->
        if (l == ThinkLevel.Normal) {
            // At Normal the button is a fixed 40 sdp circle. Opening it lightens the fill, adds an
            // ink border and darkens the glyph.
            Box(Modifier.size(sdp(40f)).press(onClick = toggle)
                .background(if (open) Look.sheet else Look.sunk, CircleShape)
                .then(if (open) Modifier.border(1.5.dp, Look.ink, CircleShape) else Modifier)
                .semantics { contentDescription = "How hard it thinks" },
                contentAlignment = Alignment.Center) {
                SF("brain", 15f * s, if (open) Look.ink else Look.ink2)
            }
        } else {
            // Other levels: live-coloured glyph and title; the border shows only while open.
            Row(Modifier.height(sdp(40f)).press(onClick = toggle)
                .background(Look.sunk, CircleShape)
                .then(if (open) Modifier.border(1.5.dp, live, CircleShape) else Modifier)
                .semantics { contentDescription = "How hard it thinks: ${l.title}" }
                .padding(start = sdp(11f), end = sdp(13f)),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(6f))) {
                SF("brain", 13.5f * s, live)
                T(l.title, Look.inter(13f, W.Semibold), live, maxLines = 1, softWrap = false)
            }
        }
    }
    }
}

// Picker for the chat's thinking level: title and detail for each level,
// a checkmark on the current one, and a note that the choice sticks.
@Composable fun ThinkMenu(who: String, level: ThinkLevel, pick: (ThinkLevel) -> Unit) {
    // Width, shadow strength and corners are fixed here; the shadow is heavier in dark mode.
    val sh = RoundedCornerShape(12.dp)
    Column(Modifier.width(sdp(300f))
        .softShadow(if (AppSettings.dark) 0.5f else 0.13f, 28f, 10f, 12.dp)
        .background(Look.sheet, sh)
        .border(1.dp, Look.rule, sh)
        .padding(7.dp)) {
        T("How hard $who thinks in this chat", Look.inter(11.5f, W.Semibold),
            Look.ink3, Modifier.padding(start = 9.dp, top = 5.dp, end = 9.dp, bottom = 5.dp))
        // One row per level, in the order the entries are declared. The row matching level gets
        // the sunk background and the checkmark, and a click passes that row's level to pick.
        // Closing the menu is left to the caller.
        ThinkLevel.entries.forEach { l ->
            val on = l == level
            Row(Modifier.fillMaxWidth()
                .background(if (on) Look.sunk else Color.Transparent, RoundedCornerShape(9.dp))
                .hoverRow(9f) { pick(l) }
                .semantics { contentDescription = l.title; selected = on }
                .padding(9.dp),
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The checkmark column keeps its 16dp width even when empty, so titles line up on
                // every row.
                Box(Modifier.width(16.dp).padding(top = 2.dp)) {
                    if (on) SF("checkmark", 12f * s, Look.ink)
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    T(l.title, Look.inter(13.5f, W.Semibold), Look.ink)
                    T(l.detail, Look.inter(12f), Look.ink3)
                }
            }
        }
        T("Stays this way for this chat until you change it.", Look.inter(11f), Look.ink3,
            Modifier.padding(start = 9.dp, top = 5.dp, end = 9.dp, bottom = 3.dp))
    }
}

/** A reply's inline marks as styles: **bold**, *italic* and `code`; the marks themselves go. */
internal fun inline(text: String): AnnotatedString = buildAnnotatedString {
    // i walks the raw text. Each step either copies one character or emits a whole marked span and
    // jumps past its closing mark.
    var i = 0
    while (i < text.length) {
        // "**" is tested before the single '*', so a double star is read as bold, not as two
        // italic marks. '_' marks italic just as '*' does.
        val mark = when {
            text.startsWith("**", i) -> "**"
            text[i] == '`' -> "`"
            text[i] == '*' || text[i] == '_' -> text[i].toString()
            else -> null
        }
        // The closing mark is searched for only after the opening one, and -1 means there is none.
        val end = mark?.let { text.indexOf(it, i + it.length) } ?: -1
        // A mark with no closing match, or with nothing between opener and closer, is copied as
        // plain text one character at a time. "`a" stays literal, and "****" gives four literal
        // stars.
        if (mark == null || end <= i + mark.length) {
            append(text[i]); i++; continue
        }
        val style = when (mark) {
            "**" -> SpanStyle(fontWeight = FontWeight.Bold)
            "`" -> SpanStyle(fontFamily = FontFamily.Monospace)
            else -> SpanStyle(fontStyle = FontStyle.Italic)
        }
        // The inner text is appended as it stands, so marks nested inside a span stay as literal
        // characters. For "**x**": end = 3, "x" goes in bold, and i moves to 5.
        withStyle(style) { append(text.substring(i + mark.length, end)) }
        i = end + mark.length
    }
}

/** What the thinking button does, shown while the pointer rests on it. */
@Composable
private fun ThinkTooltipContent() {
    // Uses the same sheet background and rule border as the menu, at a smaller radius.
    Box(Modifier.background(Look.sheet, RoundedCornerShape(8.dp)).border(1.dp, Look.rule, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 6.dp)) {
        T("How hard the agent thinks before it answers", Look.inter(12f), Look.ink2)
    }
}

