/*
 * Shared Compose building blocks for the money screens: buttons, chips, fields, status rows,
 * cards, a column grid with header and rows, a right-click menu, a stage that slides a detail page
 * over a list, and a page scaffold with a sticky bar. Most parts are stateless and draw from their
 * arguments, with hover flags coming from rememberHover. MHead and MRow both lay their cells out
 * through MCols, so a header and its rows line up only when they are given the same widths list.
 * MStage is the one part that writes outside itself: while a screen is open it installs an Escape
 * handler in MoneyBack.back and removes it again on close.
 */
package au.ixterio.vantage.pages

import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.rememberHover
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.SF
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import au.ixterio.vantage.ui.softShadow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import au.ixterio.vantage.ui.CountUp
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.max
import kotlin.math.roundToInt
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import au.ixterio.vantage.theme.AppSettings
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import au.ixterio.vantage.ui.Motion
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.input.pointer.pointerInput
import au.ixterio.vantage.ui.BSheetFrame
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration

/**
 * Button with one merged set of looks. Several parameter spellings feed each look, so callers can
 * use whichever word their screen uses.
 */
@Composable
fun MBtn(title: String = "", icon: String? = null, main: Boolean = false, small: Boolean = false,
         bad: Boolean = false, onSheet: Boolean = false, off: Boolean = false,
         modifier: Modifier = Modifier,
         // The other words the money screens use for the same looks: a primary or dark button is
         // main, a danger one bad, a compact one small, a quiet, plain or ghost one sits on the
         // sheet, and busy, loading, disabled or state hold it off.
         primary: Boolean = false, dark: Boolean = false, danger: Boolean = false, compact: Boolean = false,
         quiet: Boolean = false, plain: Boolean = false, ghost: Boolean = false,
         busy: Boolean = false, loading: Boolean = false, busyNow: Boolean = false, disabled: Boolean = false,
         state: Boolean = false, big: Boolean = false, label: String? = null, onTapped: (() -> Unit)? = null,
         onClick: () -> Unit = {}) {
  // Each merged flag is true when any of its spellings is set, so passing primary = true alone
  // gives the accent look. These local vals shadow the parameters, so everything below reads only
  // the merged values.
  val main = main || primary || dark || big
  val bad = bad || danger
  val small = small || compact
  val onSheet = onSheet || quiet || plain || ghost
  val off = off || busy || loading || busyNow || disabled || state
  // label and onTapped win over title and onClick whenever they are non-null. A caller that passes
  // both onTapped and onClick gets only onTapped run.
  val title = label ?: title
  val onClick = onTapped ?: onClick
  val (src, h) = rememberHover()
  // The order of the cases sets the fill. A main button keeps the accent fill even while hovered.
  // The hover wash appears only when the button is not off. Example: a disabled, quiet, hovered
  // button falls through to the sheet fill.
  val bg = when { main -> Look.accent; h && !off -> Look.rule2; onSheet -> Look.sheet; else -> MS.plate }
  // main is checked before bad, so a button that is both main and bad shows onAccent text. The bad
  // colour therefore shows only on buttons that are not main.
  val col = when { main -> Look.onAccent; bad -> Look.bad; else -> Look.ink }
  // Off wins over hover in the alpha: an off button is always drawn at 0.45, and only a hovered
  // main button dims to 0.86. press receives !off together with the hover source, so the off state
  // is passed to the press handling.
  Row(modifier.height(if (small) sdp(30f) else sdp(36f))
        .alpha(if (off) 0.45f else if (main && h) 0.86f else 1f)
        .background(bg, RoundedCornerShape(sdp(10f)))
        .press(!off, src, onClick)
        .padding(horizontal = if (small) sdp(11f) else if (main) sdp(14f) else sdp(13f)),
      horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
    // The icon is optional and its size is multiplied by s: 11.5 for small buttons and 12.5 for
    // the rest.
    icon?.let { SF(it, (if (small) 11.5f else 12.5f) * s, col) }
    T(title, Look.inter(if (small) 12.5f else 13.5f, W.Semibold), col, maxLines = 1, softWrap = false)
  }
}

// Status chip: tinted background (neutral plate for Mute) with single-line bold text.
@Composable fun MSt(text: String, kind: MKind) {
    // Each kind picks its own text colour. Mute pairs ink3 text with the plain background. Every
    // other kind uses the same colour as a translucent fill, 0.14 alpha for Bad and 0.16 for the
    // others.
    val c = when (kind) { MKind.Good -> Look.good; MKind.Warn -> Look.warn; MKind.Blue -> MS.blue; MKind.Bad -> Look.bad; MKind.Mute -> Look.ink3 }
    Box(Modifier.height(sdp(22f)).background(if (kind == MKind.Mute) MS.plate else c.copy(alpha = if (kind == MKind.Bad) 0.14f else 0.16f), RoundedCornerShape(sdp(6f))).padding(horizontal = sdp(8f)), contentAlignment = Alignment.Center) {
        T(text, Look.inter(12f, W.Bold), c, maxLines = 1, softWrap = false)
    }
}

// Up to two uppercase initials from the words of a name ("?" when the name is null).
fun mInitials(n: String?): String = (n ?: "?").replace("&", "").split(" ").filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().toString() }.uppercase()

// Round avatar: shows `icon` when given, otherwise the initials of `name`.
@Composable fun MAv(name: String?, size: Float = 30f, onSheet: Boolean = false, icon: String? = null) {
    // The circle takes the sheet colour when the avatar sits on a sheet, and the plate colour
    // everywhere else.
    Box(Modifier.size(sdp(size)).background(if (onSheet) Look.sheet else MS.plate, CircleShape), contentAlignment = Alignment.Center) {
        // A given icon always wins over the name. Without an icon, the initials' font size depends
        // on the avatar size: the default 30 gives 11.5, and 40 gives 13.
        if (icon != null) SF(icon, 11f * s, Look.ink2)
        else T(mInitials(name), Look.inter(if (size > 34f) 13f else 11.5f, W.Bold), Look.ink2, maxLines = 1)
    }
}

/**
 * Checkbox row. A press anywhere on the row calls flip, and the caller owns the on state and must
 * flip it itself.
 */
@Composable fun MTick(title: String, on: Boolean, sub: String? = null, flip: () -> Unit) =
    Row(
        Modifier.press(flip = flip),
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
        verticalAlignment = Alignment.Top
    ) {
        // The row aligns to Top, so the 1-unit top padding drops the 18-unit box to sit level with
        // the first line of the title.
        Box(
            Modifier.padding(top = sdp(1f)).size(sdp(18f))
                .background(if (on) Look.ink else MS.plate, RoundedCornerShape(sdp(6f))),
            contentAlignment = Alignment.Center
        ) {
            // The checkmark is drawn only when on, in the sheet colour over the ink fill. When
            // off, the box is just an empty plate square.
            if (on) SF("checkmark", 8.5f * s, Look.sheet)
        }
        Column(verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
            T(title, Look.inter(13.5f), Look.ink)
            // The sub line is drawn only when given, 2 units below the title.
            if (sub != null) T(sub, Look.inter(12.5f), Look.ink3)
        }
    }


/** Segmented control: one choice per (key, label) pair; reports the picked key. */
@Composable
fun MSeg(items: List<Pair<String, String>>, on: String, pick: (String) -> Unit) {
    // The plate-coloured track with 3 units of padding forms the rail that the chosen segment's
    // pill sits inside.
    Row(Modifier.background(MS.plate, RoundedCornerShape(sdp(11f)))
        .padding(sdp(3f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(2f))) {
        // A segment counts as chosen by comparing its key with on, so two items sharing a key are
        // both highlighted. pick is called on every press, including a press on the segment that
        // is already chosen.
        items.forEach { (k, l) ->
            val chosen = on == k
            // Only the chosen segment gets softShadow and the sheet fill. The other segments stay
            // transparent over the track.
            Box(Modifier
                .then(if (chosen) Modifier.softShadow(0.14f, 3f, 1f, sdp(8f)) else Modifier)
                .background(if (chosen) Look.sheet else Color.Transparent, RoundedCornerShape(sdp(8f)))
                .press(onClick = { pick(k) })
                .padding(horizontal = sdp(16f), vertical = sdp(7f))) {
                // Labels are kept to one line with no wrapping, so each segment is as wide as its
                // label plus 16 units on each side.
                T(l, Look.inter(13.5f, W.Semibold),
                    if (chosen) Look.ink else Look.ink2,
                    maxLines = 1, softWrap = false)
            }
        }
    }
}

// ─── Shared parts ─────────────────────────────────────────────────────────────

@Composable
fun MChip(title: String, on: Boolean, onSheet: Boolean = false, onClick: () -> Unit) {
    // The hover source goes to press and the hover flag picks the fill.
    val (src, hover) = rememberHover()
    Box(
        modifier = Modifier
            .height(sdp(32f))
            .background(
                when {
                    // A chip that is on keeps the accent fill while hovered. The hover wash only
                    // replaces the sheet or plate fill of chips that are off.
                    on -> Look.accent
                    hover -> Look.rule2
                    onSheet -> Look.sheet
                    else -> MS.plate
                }, RoundedCornerShape(sdp(9f))
            )
            .press(
                interactionSource = src,
                onClick = onClick,
            )
            .padding(horizontal = sdp(11f)),
        contentAlignment = Alignment.Center,
    ) {
        // Text is onAccent on the accent fill and ink2 otherwise. It is a single line with no
        // wrapping, so the chip grows with its title.
        T(
            title,
            Look.inter(12.5f, W.Semibold),
            color = if (on) Look.onAccent else Look.ink2,
            maxLines = 1,
            softWrap = false
        )
    }
}


/**
 * Single-line text field with optional prefix, placeholder, code styling, digit filtering and
 * masking. The caller holds the text and gets every change through onChange.
 */
@Composable
fun MField(
    placeholder: String = "", text: String, onChange: (String) -> Unit,
    modifier: Modifier = Modifier, onSheet: Boolean = false, big: Boolean = false, prefix: String? = null,
    code: Boolean = false, digits: Boolean = false, secret: Boolean = false,
    // Other names the screens use: what for the placeholder, sub for a prefix, mono or caps for
    // the code style, numeric, number or money for digits.
    what: String? = null, sub: String? = null, mono: Boolean = false, caps: Boolean = false,
    numeric: Boolean = false, number: Boolean = false, money: Boolean = false,
) {
    // Here the explicit names win: what replaces placeholder, but prefix is tried before sub, so
    // sub is used only when prefix is null.
    val placeholder = what ?: placeholder
    val prefix = prefix ?: sub
    val code = code || mono || caps
    val digits = digits || numeric || number || money
    // big is checked first, so a big field is drawn at 20 Black even when code is also set.
    // Otherwise a code field uses Bold with a third argument of 0.8 instead of 0.
    val style = if (big) Look.inter(20f, W.Black) else Look.inter(
        13.5f, if (code) W.Bold else W.Regular, if (code) 0.8f else 0f
    )
    // Big fields are 48 units tall and the others 40. A prefix adds one unit of side padding: 14
    // instead of 13.
    Row(
        modifier.height(sdp(if (big) 48f else 40f))
            .background(if (onSheet) Look.sheet else MS.field, RoundedCornerShape(sdp(10f)))
            .padding(horizontal = sdp(if (prefix != null) 14f else 13f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(4f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The prefix always uses the 20 Black style in ink3, whether or not the field is big.
        if (prefix != null) T(prefix, Look.inter(20f, W.Black), color = Look.ink3)
        // The weighted box takes the width left after the prefix and stacks the placeholder and
        // the field at the start.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits in the same Box beneath the text field and is drawn only while
            // text is empty, so it stays visible until the first character arrives.
            if (text.isEmpty()) T(placeholder, style, color = Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // In digits mode every character other than a digit or '.' is removed before onChange.
            // Examples: "1,250.50" becomes "1250.50", "$12" becomes "12", and "-5" becomes "5".
            BasicTextField(
                value = text,
                onValueChange = {
                    // numeric fields keep only digits and the decimal point
                    onChange(if (digits) {it.filter { it.isDigit() || it == '.' }} else {it})
                },
                singleLine = true,
                textStyle = style.copy(color = Look.ink),
                cursorBrush = SolidColor(Look.ink),
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions.Default,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/* Multiline, vertically scrolling text box on a rounded background. */
@Composable
fun MEditor(text: String, onChange: (String) -> Unit,
            onSheet: Boolean = true, height: Float = 112f) {
    // Fixed-height editor, 112 units by default, that fills the width. It uses the sheet colour on
    // a sheet and the field colour otherwise.
    Box(Modifier.fillMaxWidth().height(height.sdp())
        .background(if (onSheet) Look.sheet else MS.field, RoundedCornerShape(10f.sdp()))
        .padding(horizontal = 12f.sdp(), vertical = 10f.sdp())) {
        // The scroll state is remembered inside this call, so each editor scrolls on its own. The
        // line height 19.575 is 13.5 × 1.45, the same ratio that lined uses.
        BasicTextField(text, onChange,
            Modifier.fillMaxSize()
                .verticalScroll(androidx.compose.foundation.rememberScrollState()),
            textStyle = Look.inter(13.5f).copy(color = Look.ink, lineHeight = (19.575f * s).sp),
            cursorBrush = SolidColor(Look.ink))
    }
}

/**
 * Small hint line placed 6 units below whatever precedes it, with the warn colour for both icon
 * and text when warn is set.
 */
@Composable fun MHint(text: String, warn: Boolean = false) {
    Row(modifier = Modifier.padding(top = sdp(6f)), horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.Top) {
        // The icon is pushed down 2 units so it lines up with the first line of text in the
        // Top-aligned row.
        SF("info.circle", 10.5f * s, if (warn) Look.warn else Look.ink3, Modifier.padding(top = sdp(2f)))
        T(text, Look.inter(12.5f), if (warn) Look.warn else Look.ink3)
    }
}

/**
 * The first label in a group skips the 14-unit top gap so it sits flush with its container. Every
 * label keeps 6 units below it.
 */
@Composable fun MLab(text: String, first: Boolean = false) {
    T(text, Look.inter(12.5f, W.Semibold), Look.ink2, Modifier.padding(top = if (first) 0.dp else sdp(14f), bottom = sdp(6f)))
}

/**
 * Compact figure with a mono label and value and a minimum width of 84 units. The caption is drawn
 * only when it is not empty, and valueSize changes only the value's size.
 */
@Composable private fun MFig(label: String, value: String, valueColor: Color = Look.ink, valueSize: Float = 16f, caption: String = "", captionColor: Color = Look.ink3) {
    Column(Modifier.widthIn(min = sdp(84f))) {
        T(label, Look.mono(9.5f), Look.ink3)
        T(value, Look.mono(valueSize, W.Bold), valueColor, Modifier.padding(top = sdp(1f)))
        if (caption.isNotEmpty()) T(caption, Look.inter(11.5f), captionColor, Modifier.padding(top = sdp(2f)))
    }
}

/** Selectable option row with a title, an optional line and a check mark when on. */
@Composable
fun MOpt(title: String, line: String?, on: Boolean, onClick: () -> Unit) {
    // The hover flag drives the fill, and the same source is given to press.
    val (src, hover) = rememberHover()
    // The 48-unit end padding keeps the text clear of the check badge, which is placed inside that
    // gutter.
    Box(
        Modifier.fillMaxWidth().padding(top = sdp(10f))
            .background(if (on || hover) MS.plate else MS.field, RoundedCornerShape(sdp(14f)))
            .press(src = src, onClick = onClick)
            .padding(start = sdp(18f), top = sdp(15f), end = sdp(48f), bottom = sdp(15f))
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(sdp(4f)),
        ) {
            T(title, Look.inter(14.5f, W.Bold), Look.ink)
            // The second line appears only when line is non-null. An empty string still adds a
            // blank line and its 4-unit gap.
            if (line != null) T(line, Look.inter(12.5f), Look.ink3)
        }
        if (on) {
            // The badge aligns to the top end of the padded content area and is then shifted 32
            // units right into the 48-unit gutter. Its 20-unit width therefore ends 16 units from
            // the card's outer right edge.
            Box(
                Modifier.align(Alignment.TopEnd).offset(x = sdp(32f)).size(sdp(20f))
                    .background(Look.ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) { SF("checkmark", 8.5f * s, Look.sheet) }
        }
    }
}

/** A search field. */
@Composable
fun MSearch(placeholder: String, text: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Fixed 36-unit-high search bar on the field colour, with a magnifier icon before the text.
    Row(
        modifier
            .height(sdp(36f))
            .background(MS.field, RoundedCornerShape(sdp(10f)))
            .padding(horizontal = sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
    ) {
        SF("magnifyingglass", 10.5f * s, Look.ink3)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // As in MField, the placeholder sits under the field and shows only while text is
            // empty.
            if (text.isEmpty()) T(placeholder, Look.inter(13f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicTextField(
                value = text, onValueChange = onChange,
                textStyle = Look.inter(13f).copy(color = Look.ink),
                singleLine = true,
                cursorBrush = SolidColor(Look.ink),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// Lays out an eyebrow, a title, an optional extra line and a row of actions.
@Composable
fun MTop(
    eyebrow: String,
    title: String,
    line: (@Composable () -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Bottom alignment keeps the actions level with the bottom of the title block, however tall
    // the eyebrow and the extra line make it.
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        // The weighted column takes all width not used by the actions, which keep their natural
        // size.
        Column(Modifier.weight(1f)) {
            T(eyebrow, Look.inter(12.5f, W.Medium), Look.ink3, Modifier.padding(bottom = sdp(4f)), 1)
            T(title, Look.inter(30f, W.Black, -0.9f), Look.ink, maxLines = 1)
            // The extra line is wrapped in a padded Box only when it is given, so without it no
            // 6-unit gap is added.
            line?.let { Box(Modifier.padding(top = sdp(6f))) { it() } }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
            actions()
        }
    }
}

// One source row: connector logo, name, status dot (good when ok, warn otherwise) and a one-line description.
@Composable
fun MSrcLine(kind: String, name: String, words: String, ok: Boolean = true, modifier: Modifier = Modifier) = Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) { ConnectorLogo(kind, sdp(18f)); T(name, Look.inter(12.5f, W.Semibold), Look.ink2, maxLines = 1); Box(Modifier.size(sdp(6f)).background(if (ok) Look.good else Look.warn, CircleShape)); T(words, Look.inter(12.5f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis) }

/** An underlined set of money-centre tabs — ink + 3dp underline for the chosen one, a count beside the title. */
@Composable
fun MTabs(tabs: List<MTab>, on: String, modifier: Modifier = Modifier, pick: (String) -> Unit) {
    // Tabs laid out in a row, 26 apart, aligned to the top.
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(sdp(26f)), verticalAlignment = Alignment.Top) {
        // The chosen tab is found by comparing each tab's id with on, so two tabs with the same id
        // are both drawn as chosen.
        for (t in tabs) {
            val isOn = on == t.id
            // Each tab: padding 6 top / 10 bottom, items 7 apart; the chosen one gets a 3dp ink bar,
            // rounded at 2dp, along its full width at the bottom edge.
            val ink = Look.ink
            // drawBehind comes before the padding, so the bar is drawn across the whole tab
            // including its padding. The bar therefore runs along the very bottom edge, below the
            // 10-unit bottom padding.
            Row(
                Modifier.press { pick(t.id) }
                    .drawBehind {
                        // The bar is 3.dp multiplied by s tall and starts that far above the
                        // bottom. Example: at s = 1 and density 2, an 80-pixel tall tab gets a bar
                        // from y 74 to 80. The corner radius is not multiplied by s.
                        if (isOn) drawRoundRect(
                            ink,
                            Offset(0f, size.height - 3.dp.toPx() * s),
                            Size(size.width, 3.dp.toPx() * s),
                            CornerRadius(2.dp.toPx()),
                        )
                    }
                    .padding(top = sdp(6f), bottom = sdp(10f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(7f)),
                verticalAlignment = Alignment.Top,
            ) {
                T(t.title, Look.inter(14.5f, W.Semibold),
                    if (isOn) Look.ink else Look.ink3, maxLines = 1, softWrap = false)
                // Optional count beside the title, in the warn colour when the tab is flagged.
                if (t.count != null) {
                    // The count is shown through a string template next to the title. Its colour
                    // is warn when the tab is flagged, whatever the count's value.
                    T("${t.count}", Look.inter(14.5f, W.Semibold),
                        if (t.warn) Look.warn else Look.ink3, maxLines = 1, softWrap = false)
                }
            }
        }
    }
}

// A labelled money figure with an optional context line below it.
@Composable
fun MFig(label: String, value: String, context: String?, contextColor: Color? = null) =
    Column(Modifier.widthIn(min = sdp(140f))) {
        // Public figure: the label is capped to one line and the value goes through CountUp at 24
        // Black rather than plain text.
        T(label, Look.inter(12.5f, W.Medium), Look.ink3, maxLines = 1)
        CountUp(value, Look.inter(24f, W.Black, ls = -0.6f, tnum = true), Look.ink,
            Modifier.padding(top = sdp(2f)))
        // The context line is drawn only when context is non-null, in contextColor or ink3 by
        // default.
        if (context != null) {
            T(context, Look.inter(12.5f), contextColor ?: Look.ink3,
                Modifier.padding(top = sdp(3f)), maxLines = 1)
        }
    }

// Lays out a row of cells whose widths are fitted to the available width;
// a null width marks a flexible column that shares the remaining space.
@Composable
fun MCols(widths: List<Float?>, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // s is read during composition into sc so the measure code can use it. Both sc and widths are
    // remember keys: a new scale or a list with different contents builds a new policy, and an
    // equal list keeps the old one.
    val sc = s
    val policy = remember(sc, widths) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                // Converts a width in units to pixels. Example: 100 at s = 1 and density 2 gives
                // 200 px.
                fun px(dp: Float) = dp * sc * density
                // Each declared width gets 24 added, matching MCol's 12 units of padding on each
                // side, so the declared number is the width left for the cell's content.
                val wsPx = widths.map { w -> w?.let { px(it + 24f) } }
                val minColPx = px(170f)
                // With no width bound, the row's width is its natural width: the sum of the fixed
                // columns plus 170 units for each flexible column.
                val containerWidth = if (constraints.hasBoundedWidth) constraints.maxWidth.toFloat()
                else wsPx.sumOf { (it ?: minColPx).toDouble() }.toFloat()
                val fixedSum = wsPx.filterNotNull().sum()
                val flexCount = wsPx.count { it == null }
                val flexSpace = containerWidth - fixedSum
                // Three cases, traced at s = 1 and density 1. Widths [100, 100] in 496 px: no
                // flexible column, so both widths are scaled by 2 to 248 px. Widths [100, null] in
                // 500 px: the flexible column gets 376. Widths [100, null] in 250 px: the flexible
                // column is pinned at 170 and the fixed one shrinks to 80.
                val adjusted: List<Float> = when {
                    flexCount == 0 -> {
                        // The check on fixedSum keeps an empty widths list from dividing by zero;
                        // in that case the scale is 1.
                        val scale = if (fixedSum > 0f) containerWidth / fixedSum else 1f
                        wsPx.map { (it ?: 0f) * scale }
                    }
                    // When the leftover space gives every flexible column at least 170 px, that
                    // space is split evenly among the flexible columns.
                    flexSpace >= minColPx * flexCount ->
                        wsPx.map { it ?: (flexSpace / flexCount) }
                    else -> {
                        // Flexible columns are held at their 170 minimum and the fixed columns
                        // share what remains, keeping their proportions. If the container is
                        // narrower than 170 px per flexible column, the fixed columns shrink to 0.
                        val shrinkSpace = max(0f, containerWidth - minColPx * flexCount)
                        // The divisor is at least 1, so a row made only of flexible columns still
                        // gets a finite scale.
                        val scale = shrinkSpace / max(fixedSum, 1f)
                        wsPx.map { if (it != null) it * scale else minColPx }
                    }
                }
                // Each width is rounded on its own, so the sum of the cells can differ from the
                // container width by a pixel or two.
                val colWidthsPx = adjusted.map { it.roundToInt() }
                // Cell i is measured to exactly the width of column i. Any cell beyond the end of
                // the widths list gets a width of 0.
                val placeables = measurables.mapIndexed { i, m ->
                    val w = colWidthsPx.getOrElse(i) { 0 }
                    m.measure(Constraints(minWidth = w, maxWidth = w))
                }
                // The row is as tall as its tallest cell, and 0 tall when it has no cells.
                val height = placeables.maxOfOrNull { it.height } ?: 0
                // Cells are placed left to right at their column widths, each centred vertically
                // within the row height.
                return layout(containerWidth.roundToInt(), height) {
                    var x = 0
                    placeables.forEachIndexed { i, p ->
                        p.place(x, (height - p.height) / 2)
                        x += colWidthsPx.getOrElse(i) { 0 }
                    }
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

@Composable
fun MCol(right: Boolean = false, content: @Composable () -> Unit) {
    // The 12 units of padding on each side match the 24 that MCols adds to every declared width.
    // right only changes the alignment inside the cell.
    Box(
      Modifier.padding(horizontal = sdp(12f)),
      contentAlignment = if (right) Alignment.CenterEnd else Alignment.CenterStart
    ) { content() }
  }

/** Header: (label, width, right-aligned). */
@Composable
fun MHead(cols: List<Triple<String, Float?, Boolean>>) {
  // The header passes the width from each triple to MCols. Rows must pass the same list for their
  // cells to sit under these labels.
  MCols(widths = cols.map { it.second },
    Modifier.fillMaxWidth().padding(vertical = sdp(8f))
  ) {
    // Each label goes into its own MCol cell, aligned to the right when the triple's third value
    // is true.
    for ((t, _, right) in cols) MCol(right) {
      T(t, Look.inter(12f, W.Semibold), Look.ink3, maxLines = 1, softWrap = false)
    }
  }
}

/** One list row on the shared column grid. A row given `open` gets a press and a hover
 *  wash; the wash also shows while the row's menu is open. */
@Composable
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal fun MRow(
    cols: List<Float?>,
    open: (() -> Unit)? = null,
    menu: List<MItem> = emptyList(),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Some rows name their tap onClick.
    val open = open ?: onClick
    // The pointer writes `at`; the menu draws in the tree via MMenu below.
    val (src, hover) = rememberHover()
    // Where the row was right-clicked; null while no menu is open.
    var at by remember { mutableStateOf<Offset?>(null) }
    // The menu is composed next to the grid inside this Box, so the popup is placed relative to
    // the row.
    Box {
        MCols(
            cols,
            Modifier
                .fillMaxWidth()
                .background(
                    if ((hover && open != null) || at != null) MS.field else Color.Transparent,
                    RoundedCornerShape(sdp(12f)),
                )
                .onPointerEvent(PointerEventType.Press) {
                    // Only a press with the secondary button on a row that has menu items opens
                    // the menu. The position of the first pointer change, in the row's own
                    // coordinates, is stored and later used as the popup offset.
                    if (menu.isNotEmpty() && it.buttons.isSecondaryPressed) {
                        at = it.changes.first().position
                    }
                }
                .then(if (open != null) Modifier.press(source = src, onTap = open) else Modifier)
                .padding(vertical = sdp(11f)),
            content,
        )
        // The menu exists only while at is non-null. Its close callback clears at, which also
        // removes the row's wash.
        at?.let { pos ->
            MMenu(menu, IntOffset(pos.x.roundToInt(), pos.y.roundToInt()), { at = null })
        }
    }
}


// Popup menu listing the given items, each with an optional icon and title;
// tapping an item closes the menu and runs its action. Items without an action show as a gap.
@Composable
fun MMenu(items: List<MItem>, at: IntOffset, close: () -> Unit) {
    // The popup is offset by the press position, and onDismissRequest runs close.
    Popup(
        offset = at,
        onDismissRequest = close,
        properties = PopupProperties(focusable = true)
    ) {
        // Two shadows are layered, and the larger one is stronger in the dark theme. The dark
        // theme also uses a fixed fill colour. IntrinsicSize.Max makes every item row as wide as
        // the widest one, with a minimum of 200 units.
        Column(
            Modifier.padding(12.dp).softShadow(if (AppSettings.dark) 0.60f else 0.22f, 40f, 16f, sdp(14f))
                .softShadow(0.06f, 6f, 2f, sdp(14f))
                .background(if (AppSettings.dark) Color(0xFF232420) else Color.White, RoundedCornerShape(sdp(14f)))
                .padding(sdp(6f)).width(IntrinsicSize.Max)
        ) {
            items.forEach { m ->
                val run = m.run
                // An item with no action becomes a 6-unit gap and is skipped, so it gets no hover
                // state and no press.
                if (run == null) {
                    Spacer(Modifier.height(sdp(6f)))
                    return@forEach
                }
                // Each item has its own hover source and flag, which drive that item's plate wash.
                val (hs, hv) = rememberHover()
                    // close runs before the item's action, so the menu is gone before the action
                    // starts.
                    Row(
                        Modifier.fillMaxWidth().widthIn(min = sdp(200f))
                            .background(if (hv) MS.plate else Color.Transparent, RoundedCornerShape(sdp(8f)))
                            .press(source = hs) { close(); run() }.padding(horizontal = sdp(10f), vertical = sdp(8f)),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(sdp(10f))
                    ) {
                        // The icon is optional. Both the icon and the title switch to the bad
                        // colour for items flagged bad.
                        if (m.icon != null) SF(
                            m.icon,
                            11.5f * s,
                            if (m.bad) Look.bad else Look.ink2
                        )
                        T(m.title, Look.inter(13.5f), if (m.bad) Look.bad else Look.ink, maxLines = 1, softWrap = false)
                    }
                
            }
        }
    }
}

// The whole sheet while a money page loads.
@Composable
fun MoneyLoading() {
    // The loading state is a plain MState row centred in the whole sheet.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { MState("Loading…", plain = true) }
}

@Composable
fun MEmpty(title: String, line: String) {
    // The 40 units of vertical padding and centred text keep the empty state in the middle of the
    // list area.
    Column(Modifier.fillMaxWidth().padding(vertical = sdp(40f)),
        verticalArrangement = Arrangement.spacedBy(sdp(4f)), horizontalAlignment = Alignment.CenterHorizontally) {
        T(title, Look.inter(14f, W.Semibold), Look.ink2)
        T(line, Look.inter(13f), Look.ink3, textAlign = TextAlign.Center)
    }
}

// ---------- MStage : list + sheet over it ------------------------------------

/**
 * Slide-over stage: the list sits underneath; an open [screen] slides in as a
 * sheet from the right over a light scrim, and a [toast] pill shows at the bottom.
 * While a screen is open, Escape is routed through [MoneyBack] to [back].
 */
@Composable
fun <K> MStage(
    screen: K?,
    back: () -> Unit,
    toast: String?,
    list: @Composable () -> Unit,
    page: @Composable (K) -> Unit,
) {
    // Hold the LAST open key so the page stays composed through the exit.
    var last by remember { mutableStateOf(screen) }
    // last is updated during composition whenever a screen is open. When screen becomes null, last
    // keeps the previous key, so the page can still be drawn while progress runs back to 0.
    if (screen != null) last = screen
    // The target is 1 while a screen is open and 0 when it is closed. Every offset, the scrim and
    // the shadow below follow the animated progress.
    val targetProgress = if (screen != null) 1f else 0f
    val progress by animateFloatAsState(
        targetValue = targetProgress,
        // Calm: snap straight to the target, no slide.
        animationSpec = if (Motion.calm) snap() else tween(380, easing = MS.slide),
    )
    // Escape closes this layer while a screen is open. rememberUpdatedState so the
    // handler never reads a stale `back`.
    val currentBack by rememberUpdatedState(back)
    // The effect is keyed on whether a screen is open, not on which one. Switching directly
    // between two screens therefore keeps the same handler, and currentBack always calls the
    // newest back.
    DisposableEffect(screen != null) {
        // The handler returns true after calling back. When no screen is open, null is installed
        // instead.
        val handler = if (screen != null) ({ currentBack(); true }) else null
        MoneyBack.back = handler
        // The handler is cleared only if MoneyBack.back still holds this exact handler. If another
        // layer installed its own meanwhile, that one is left in place.
        onDispose { if (handler != null && MoneyBack.back === handler) MoneyBack.back = null }
    }
    // The stage's pixel width is stored on every size change and used to push the sheet off to the
    // right.
    var width by remember { mutableStateOf(0) }
    Box(Modifier.fillMaxSize().clipToBounds().onSizeChanged { width = it.width }) {
        // The list, pushed back a little as the sheet comes in.
        Box(Modifier.fillMaxSize().graphicsLayer { translationX = -48.dp.toPx() * s * progress }) {
            // While the sheet shows, the scrim darkens up to 5% with progress, and blockAll stops
            // taps from reaching the list underneath.
            list()
            if (progress > 0f) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.05f * progress)).blockAll())
        }
        // The sheet itself, sliding in from the right edge.
        val shown = last
        // The sheet is shifted right by width × (1 − progress). For example, a 1200-pixel stage at
        // progress 0.25 puts it 900 px right. key(shown) gives each screen key its own remembered
        // state, so moving straight from one screen to another starts the new page fresh.
        if (progress > 0f && shown != null) Box(
            Modifier.fillMaxSize().graphicsLayer { translationX = width * (1f - progress) }
                .softShadow(0.22f * progress, 34f, 0f, 0.dp).background(Look.sheet).blockAll(),
        ) { key(shown) { page(shown) } }
        // A toast — accent pill at the bottom.
        var said by remember { mutableStateOf("") }
        // said keeps the last non-null toast, so the pill still shows its text while the exit
        // animation runs after toast becomes null.
        if (toast != null) said = toast
        // The pill sits 92 units above the bottom. The slide lambdas return the full height, so
        // the pill moves in from and out to one pill-height below its resting place.
        AnimatedVisibility(toast != null, Modifier.align(Alignment.BottomCenter).padding(bottom = sdp(92f)),
            // Calm: cut in and out without sliding.
            enter = if (Motion.calm) fadeIn(tween(0)) else fadeIn(tween(220)) + slideInVertically(tween(300)) { it },
            exit  = if (Motion.calm) fadeOut(tween(0)) else fadeOut(tween(200)) + slideOutVertically(tween(250)) { it }) {
            T(said, Look.inter(13f, W.Medium), Look.onAccent,
                Modifier.softShadow(0.18f, 12f, 6f, 12.dp)
                    .background(Look.accent, RoundedCornerShape(12.dp))
                    .padding(horizontal = sdp(16f), vertical = sdp(10f)))
        }
    }
}

/**
 * The empty tap detector takes taps on this layer and does nothing with them, so they do not reach
 * what is drawn beneath.
 */
private fun Modifier.blockAll() =
    pointerInput(Unit) { detectTapGestures { _ -> } }

/**
 * Passes the content straight to BSheetFrame.
 */
@Composable
fun MSheet(content: @Composable BoxScope.() -> Unit) { BSheetFrame(content) }

// Tappable back link: chevron followed by a single-line label.
@Composable
fun MBack(word: String, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The whole row, chevron and label together, is the press target, with 2 units between the
    // two.
    Row(modifier.press(onTap = onBack), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2f.sdp())) {
        SF("chevron.left", 10.5f * s, Look.ink2)
        T(word, Look.inter(13f, W.Semibold), Look.ink2, maxLines = 1)
    }
}

// Lays out the page's back bar, title, actions, main and side content, and the header bar
// shown once the page has scrolled past the title.
@Composable
fun MPage(
    backWord: String,
    onBack: () -> Unit,
    eyebrow: String,
    title: @Composable () -> Unit,
    barTitle: @Composable RowScope.() -> Unit,
    small: String = "",
    actions: @Composable RowScope.() -> Unit = {},
    foot: (@Composable RowScope.() -> Unit)? = null,
    scroll: ScrollState = rememberScrollState(),
    above: @Composable ColumnScope.() -> Unit = {},
    main: @Composable ColumnScope.() -> Unit,
    side: @Composable ColumnScope.() -> Unit,
) {
    // The scroll distance after which the bar takes over is 78 units in pixels. At s = 1 and
    // density 2 that is 156 px.
    val stuckAt = with(LocalDensity.current) { (78f * s).dp.toPx() }
    // stuck is worked out from scroll.value on each recomposition, so the bar follows the scroll
    // position both ways.
    val stuck = scroll.value > stuckAt
    // bar animates from 0 to 1 as the page sticks and back when it unsticks, and snaps in calm
    // motion. The in-page header fades by 1 − bar.
    val bar by animateFloatAsState(
        if (stuck) 1f else 0f,
        if (Motion.calm) snap() else tween(280, easing = CubicBezierEasing(0.22f, 0.90f, 0.24f, 1f))
    )
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(scroll)
                    .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f), bottom = sdp(40f))
            ) {
                // The in-page back link and header fade out as the bar fades in, but they keep
                // their place in the scrolling column.
                MBack(backWord, onBack, Modifier.padding(bottom = sdp(10f)).alpha(1f - bar))
                Row(
                    Modifier.fillMaxWidth().alpha(1f - bar),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
                        T(
                            eyebrow, Look.inter(12.5f, W.Medium), Look.ink3,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                        title()
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                        verticalAlignment = Alignment.CenterVertically
                    ) { actions() }
                }
                // above is placed between the header and the two columns, inside the scrolling
                // area.
                above()
                Row(
                    Modifier.fillMaxWidth().padding(top = sdp(22f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(44f)),
                    verticalAlignment = Alignment.Top
                ) {
                    // main takes the width left after the fixed 376-unit side column and the
                    // 44-unit gap between them.
                    Column(Modifier.weight(1f), content = main)
                    Column(Modifier.width(sdp(376f)), verticalArrangement = Arrangement.spacedBy(sdp(10f)), content = side)
                }
            }
            // The bar overlays the top of the scrolling column in the same Box and is composed
            // only while bar is above 0.
            if (bar > 0f) {
                // The bar slides down from −10 units (multiplied by s) to 0 as bar goes from 0 to
                // 1. At bar 0.5 it sits 5 units high.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(sdp(60f))
                        .graphicsLayer { alpha = bar; translationY = -10.dp.toPx() * s * (1f - bar) }
                        .softShadow(0.14f, 24f, 8f, 0.dp)
                        .background(Look.sheet)
                        .padding(horizontal = sdp(30f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MBack(backWord, onBack)
                    // The bar title rises into place from 9 units below at the same rate.
                    Row(
                        Modifier.graphicsLayer { translationY = 9.dp.toPx() * s * (1f - bar) },
                        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
                        verticalAlignment = Alignment.CenterVertically,
                        content = barTitle
                    )
                    // The small text follows the bar title and is cut to one line with an
                    // ellipsis.
                    T(
                        small, Look.inter(12.5f, W.Medium), Look.ink3,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // The foot lies outside the weighted Box, so it stays pinned under the scrolling content.
        // Its actions are packed to the end with 8 units between them.
        foot?.let { footContent ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .softShadow(0.10f, 20f, -6f, 0.dp)
                    .background(Look.sheet)
                    .padding(horizontal = sdp(30f), vertical = sdp(14f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8f), Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                content = footContent
            )
        }
    }
}

/** Section heading with an optional aside and a trailing slot, followed by the content. */
@Composable
fun MSection(
    title: String,
    aside: String? = null,
    top: Float = 36f,
    trailing: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The top gap is 36 units by default and is passed in as a plain number.
    Column(Modifier.fillMaxWidth().padding(top = top.sdp())) {
        Row(Modifier.fillMaxWidth().padding(bottom = 6f.sdp()), horizontalArrangement = Arrangement.spacedBy(8f.sdp()), verticalAlignment = Alignment.CenterVertically) {
            T(title, Look.inter(17f, W.Black, -0.2f), Look.ink, maxLines = 1)
            // The aside has weight 1 with fill set to false, so it takes no more than its share of
            // the leftover width and is cut with an ellipsis beyond that.
            if (aside != null) T(aside, Look.inter(12.5f), Look.ink3, Modifier.weight(1f, false), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The spacer takes the remaining weight, pushing trailing toward the end of the row.
            Spacer(Modifier.weight(1f))
            trailing()
        }
        content()
    }
}

// Draws a list of label/value rows in a column; each value may carry an optional sub-line.
@Composable
fun MKvs(rows: List<MKv>) {
    Column(Modifier.fillMaxWidth()) {
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = sdp(9f)), verticalAlignment = Alignment.Top) {
                // The fixed 150-unit label column keeps every value starting at the same x,
                // whatever the label's length.
                T(r.label, Look.inter(13.5f), Look.ink3, Modifier.width(sdp(150f)))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                    T(r.value, Look.inter(13.5f, W.Semibold), r.valueColor ?: Look.ink)
                    // The sub line appears only when sub is neither null nor empty. valueColor
                    // falls back to ink when null.
                    if (!r.sub.isNullOrEmpty()) T(r.sub, Look.inter(12f), Look.ink3)
                }
            }
        }
    }
}

// Side card: a small label, a value and an optional extra line.
@Composable
fun MSideCard(small: String, value: String, line: String = "", big: Boolean = true) {
    // The card fills the width of its column on the field colour. Its lines are 2 units apart.
    Column(
        Modifier.fillMaxWidth().background(MS.field, RoundedCornerShape(sdp(14f))).padding(horizontal = sdp(18f), vertical = sdp(14f)),
        verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
        T(small, Look.inter(12f), Look.ink3, maxLines = 1)
        // A big card draws its value at 22 Black with mono set; otherwise at 14 Bold. In both
        // cases the value is one line with an ellipsis.
        T(value, if (big) Look.inter(22f, W.Black, tracking = -0.5f, mono = true) else Look.inter(14f, W.Bold),
            Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The extra line is drawn only when it is not empty.
        if (line.isNotEmpty()) T(line, Look.inter(12.5f), Look.ink3)
    }
}

// A warning card: an icon badge beside a kind, a title, a note and optional extra content.
@Composable
fun MNeed(
    icon: String,
    kind: String,
    title: String,
    note: String,
    more: @Composable ColumnScope.() -> Unit = {},
) {
    // Two backgrounds are stacked: the opaque sheet colour first, then a 9% warn tint on top. The
    // card's tint therefore looks the same whatever surface it sits on.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = sdp(6f))
            .background(Look.sheet, RoundedCornerShape(sdp(14f)))
            .background(Look.warn.copy(0.09f), RoundedCornerShape(sdp(14f)))
            .padding(horizontal = sdp(18f), vertical = sdp(16f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(14f)),
        verticalAlignment = Alignment.Top,
    ) {
        // A 32-unit sheet-coloured badge holds the icon in the warn colour.
        Box(
            Modifier
                .size(sdp(32f))
                .background(Look.sheet, RoundedCornerShape(sdp(9f))), contentAlignment = Alignment.Center,
        ) { SF(icon, 12f * s, Look.warn) }
        Column(Modifier.weight(1f)) {
            T(kind, Look.inter(12f, W.Bold), Look.warn)
            T(title, Look.inter(15f, W.Bold), Look.ink, Modifier.padding(top = sdp(2f)))
            T(note, Look.inter(12.5f), Look.ink3, Modifier.padding(top = sdp(4f)))
            // more is placed directly after the note inside the same column and inherits its
            // width.
            more()
        }
    }
}

/** Status row: warning, plain info or success, each with its own icon and tint. */
@Composable
fun MState(text: String, plain: Boolean = false, warn: Boolean = false) {
    // warn is checked before plain, so passing both gives the warning look. Passing neither gives
    // the good look with a checkmark.
    val c = if (warn) Look.warn else if (plain) Look.ink3 else Look.good
    Row(
        Modifier.fillMaxWidth().padding(top = sdp(6f))
            .background(
                if (warn) Look.warn.copy(0.10f) else if (plain) MS.field else Look.good.copy(0.10f),
                RoundedCornerShape(sdp(12f)),
            )
            .padding(horizontal = sdp(14f), vertical = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(9f)),
        verticalAlignment = Alignment.Top,
    ) {
        SF(
            if (warn) "exclamationmark.triangle" else if (plain) "info.circle" else "checkmark",
            11f * s,
            c,
            Modifier.padding(top = sdp(2f)),
        )
        // The text takes all the width after the icon and may wrap onto several lines.
        T(text, Look.inter(13.5f), Look.ink2, Modifier.weight(1f))
    }
}

/** A rounded section around [content], tinted when [bad], with an optional [problem] line below. */
@Composable
fun MPanel(bad: Boolean = false, problem: String? = null, content: @Composable ColumnScope.() -> Unit) {
    // The tint switches from the field colour to a 9% bad wash when bad is set, whether or not a
    // problem line is given.
    Column(
        Modifier.fillMaxWidth().padding(top = sdp(18f))
            .background(if (bad) Look.bad.copy(0.09f) else MS.field, RoundedCornerShape(sdp(14f)))
            .padding(horizontal = sdp(20f), vertical = sdp(18f)),
    ) {
        content()
        // The problem line is drawn after the content, in the bad colour, even when the panel
        // itself is not tinted.
        if (problem != null) {
            T(problem, Look.inter(12.5f, W.Semibold), Look.bad, Modifier.padding(top = sdp(10f)))
        }
    }
}

@Composable fun MButtons(content: @Composable RowScope.() -> Unit) {
    // A row of actions placed 12 units below the content above, 8 units apart, centred vertically.
    Row(Modifier.padding(top = sdp(12f)), Arrangement.spacedBy(sdp(8f)), Alignment.CenterVertically) { content() }
}

/** Thin progress bar, clamped 0..1; switches to the warning colour from 80 %. */
@Composable fun MBar(fraction: Float, modifier: Modifier = Modifier) {
    // The fraction is clamped before use. Example: 1.3 draws as full and −0.2 as empty.
    val f = fraction.coerceIn(0f, 1f)
    // Anything from 0.8 up uses the warn colour. Example: 0.79 uses live and 0.8 uses warn.
    val fill = if (f >= 0.8f) Look.warn else Look.live
    Box(
        modifier.fillMaxWidth().height(sdp(5f)).background(MS.plate, RoundedCornerShape(sdp(3f))),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill is composed only when the fraction is above 0, and it covers that fraction of
        // the track's width.
        if (f > 0f) Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(fill, RoundedCornerShape(sdp(3f))))
    }
}

/**
 * Secondary 13.5 text in ink3, one line, cut with an ellipsis.
 */
@Composable fun MDim(t: String, modifier: Modifier = Modifier) =
    T(t, Look.inter(13.5f), Look.ink3, modifier, maxLines = 1, overflow = TextOverflow.Ellipsis)

/**
 * Emphasised 13.5 Semibold text in ink, one line, cut with an ellipsis.
 */
@Composable fun MBold(t: String, modifier: Modifier = Modifier) =
    T(t, Look.inter(13.5f, W.Semibold), Look.ink, modifier, maxLines = 1, ov = TextOverflow.Ellipsis)
// An amount that is switched off is struck through and drawn in the faint ink.
@Composable fun MAmt(t: String, off: Boolean = false) =
    T(t, Look.inter(13.5f, W.Semibold, digits = true).let { if (off) it.copy(textDecoration = TextDecoration.LineThrough) else it }, if (off) Look.ink3 else Look.ink, maxLines = 1, softWrap = false)

/**
 * Shorthand for Look.inter at the given size and weight, Regular by default.
 */
fun mStyle(size: Float, w: W = W.Regular): TextStyle = Look.inter(size, w)

// A money source's logo at [size] scaled units, faded when [dim]; [brandName] names it for screen
// readers.
@Composable
fun ServiceLogo(kind: String, size: Float, dim: Boolean = false, brandName: String? = null) {
    // The content description is set only when brandName is given. With dim set the logo is drawn
    // at 0.4 alpha.
    Box(Modifier.alpha(if (dim) 0.4f else 1f).semantics { brandName?.let { contentDescription = it } }) {
        ConnectorLogo(kind, sdp(size))
    }
}

// Reading text at [size]: Inter with room between its lines.
fun lined(size: Float, w: W = W.Regular): TextStyle =
    Look.inter(size, w).copy(lineHeight = (size * 1.45f * s).sp)
