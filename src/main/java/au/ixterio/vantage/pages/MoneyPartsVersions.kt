/*
 * Provides small money-screen building blocks: a cursor-anchored popup menu over MItem entries,
 * empty, offline, partial and unverified notices, a labelled mini figure tile, and the status
 * lozenge that reads its colours from statusFill. MMenu keeps a measured size in state, so its
 * placement is a two-pass loop. The first frame draws at the cursor, onSizeChanged records the
 * height, and the next placement shifts the menu up if it would pass the window bottom. Every
 * entry closes the menu after its action, and so does any click on the backdrop.
 */
package au.ixterio.vantage.pages

// Other versions of parts of MoneyParts: a menu over entries with a colour dot, and a few
// parts drawn from another program. The built parts stand in MoneyParts.kt.

/** A popup menu drawn in the tree at the right-clicked row. It anchors from the top-left
 *  and the *window* clips the part that runs off, so opening one near the bottom edge
 *  would lose the bottom entries.
 *
 *  The menu anchors on the cursor and the whole surface is shifted up by however much
 *  runs off the bottom. Clamped too, for a menu taller than the viewport. */
@Composable
internal fun MMenu(items: List<MItem>, at: IntOffset, close: () -> Unit) {
    // Density converts the pixel cursor offset and the measured pixel height into dp, so both can
    // be compared with the window height, which is in dp.
    val density = LocalDensity.current
    // The window size in dp gives the bottom edge that the shift keeps the menu above.
    val win = currentWindowDpSize()
    // Starts at zero, so the first frame places the menu at the cursor unshifted. onSizeChanged
    // then stores the real size and the next pass applies the shift.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Stays 0dp until onSizeChanged has run, which is what the needDp > 0 test below relies on.
    val needDp = with(density) { size.height.toDp() }
    // Only y is adjusted; x is used as given, so a menu opened near the right edge is not moved
    // left.
    val x = with(density) { at.x.toDp().value }
    val y = with(density) {
        val wouldEnd = at.y.toDp().value + needDp.value
        // Shift up only once the menu has been measured. Example: a click at 700dp with a 150dp
        // menu in an 800dp window would end at 850, so y becomes 650. A 900dp menu clamps to 0.
        if (needDp.value > 0 && wouldEnd > win.height.value) {
            // maxOf keeps the top at 0 or below it on screen, so a menu taller than the window
            // starts at the top and only its lower part is cut.
            maxOf(0f, win.height.value - needDp.value)
        } else {
            // Without a shift the menu's top-left corner sits exactly on the click point.
            at.y.toDp().value
        }
    }

    // A full-size layer over the rows: a click anywhere on it closes the menu.
    Box(
        Modifier
            .fillMaxSize()
            .background(MS.app)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) { close() },
    ) {
        // The lambda offset re-reads x and y at placement, so a new measured size moves the menu
        // without a new layout.
        Box(
            Modifier.offset { IntOffset(x.sdp.roundToPx(), y.sdp.roundToPx()) }
                .onSizeChanged { size = it }
                .background(MS.editorial, RoundedCornerShape(8.sdp))
                .padding(5.sdp),
        ) {
            // The width is a fixed 170dp, so every menu is the same width whatever its labels, and
            // long labels are cut rather than widening the menu.
            Column(modifier = Modifier.width(170.dp)) {
                // Rows keep the order of items; each row runs its entry's action first and then
                // close, so the action runs while the menu is still composed.
                items.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { item.run { action() }; close() }
                            .padding(horizontal = 9.sdp, vertical = 6.sdp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.sdp),
                    ) {
                        // Entries without a dot start their label flush left, since spacedBy only
                        // adds a gap between children that are present.
                        item.dot?.let { Box(Modifier.size(6.sdp).background(it, CircleShape)) }
                        // One line with an ellipsis keeps every row the same height inside the
                        // fixed width.
                        Text(
                            item.label, color = MS.text2, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** One context-menu entry: a label, an optional status-colour dot and its action. */
internal data class MItem(val label: String, val dot: Color? = null, val action: () -> Unit)

/**
 * Shows a featured empty state: a semibold title, body text in the second ink, and a filled button
 * that calls onCta.
 */
@Composable fun MEmpty(title: String, body: String, cta: String, onCta: () -> Unit) = Featured {
    T(title, Look.inter(15f, Boldness.SEMI), Look.ink)
    T(body, Look.inter(13.5f), Look.ink2)
    Go(cta, filled = true, onClick = onCta)
}

/**
 * A full-width placeholder block h dp tall on the plate colour, drawn where content has not
 * arrived yet.
 */
@Composable fun MShimmer(h: Int) =
    Box(Modifier.fillMaxWidth().height(h.dp).br(18f).background(MS.plate))

/**
 * Uses the same featured layout as MEmpty, with fixed offline wording and an outlined (unfilled)
 * Retry button that calls onRetry.
 */
@Composable fun MOffline(onRetry: () -> Unit) = Featured {
    T("You're offline", Look.inter(15f, Boldness.SEMI), Look.ink)
    T("Payroll data can't be read without a connection. Cached figures are unavailable.", Look.inter(13.5f), Look.ink2)
    Go("Retry", filled = false, onClick = onRetry)
}

/**
 * what is placed at the start of the sentence, so pass a capitalised noun phrase.
 */
@Composable fun MPartial(what: String, flag: () -> Unit) =
    PB("$what couldn't load — the rest is shown.", "Report", onClick = flag)

/**
 * Unlike MPartial, this banner is given no action label or handler, so it offers nothing to press.
 */
@Composable fun MUnverified() = PB("We couldn't verify these figures with Ledgerline Services. Served anyway — confirm before transferring funds.")

/**
 * Both colours come from Look, so the tile follows that theme rather than MS.
 */
@Composable
fun Mini(label: String, value: String, positive: Boolean = false, modifier: Modifier = Modifier) {
    // Fill and border share one corner radius so the outline follows the background edge.
    Column(modifier.background(Look.card, RoundedCornerShape(sdp(10f))).border(1.px, Look.line, RoundedCornerShape(sdp(10f))).padding(sdp(11f))) {
        // The small-caps label sits above the value in the third, faintest ink.
        SmallCaps(label, color = Look.ink3)
        // A fixed 4-unit gap separates the label from the value.
        Spacer(Modifier.height(sdp(4f)))
        // Only positive values take the gain color; zero and negative values render in the normal
        // ink color.
        T(value, Look.inter(15f, W.Bold), color = if (positive) Look.gain else Look.ink)
    }
}

/** Invoice status → lozenge colour. The one status palette the whole money area shares. */
@Composable
internal fun statusFill(status: String): Triple<Color, Color, String> = when (status) {
    "Draft"     -> Triple(MS.text4.copy(0.18f), MS.text4, "Draft")
    "Submitted" -> Triple(MS.gold.copy(0.18f), MS.gold, "Submitted")
    "Partial"   -> Triple(MS.sky.copy(0.18f), MS.sky, "Part-paid")
    "Paid"      -> Triple(Color(0xFF4a7a5a).copy(0.18f), Color(0xFF7FD8A8), "Paid")
    "Cancelled" -> Triple(MS.editorial.copy(0.18f), MS.editorial, "Cancelled")
    else        -> Triple(MS.btnFill, MS.text2, status)
}

/**
 * small picks tighter padding (8 by 2 against 10 by 3) and a 10sp label against 11sp; the colours
 * are the same in both sizes.
 */
@Composable
internal fun StatusLozenge(status: String, small: Boolean = false) {
    // An unknown status keeps its raw text as the label, on the neutral button fill.
    val (fill, text, label) = statusFill(status)
    // A 99-unit corner radius exceeds half of any lozenge's height, so the ends are drawn fully
    // round as a pill.
    Box(
        Modifier.background(fill, RoundedCornerShape(99.sdp))
            .padding(horizontal = (if (small) 8 else 10).sdp, vertical = (if (small) 2 else 3).sdp),
    ) { Text(label, color = text, fontSize = (if (small) 10 else 11).sp, fontWeight = FontWeight.SemiBold) }
}

/** A document reference in a column's accent colour. */
@Composable
internal fun DocRef(text: String, weight: Float) {
    // Size grows with weight, so a weight of 1 gives 13sp.
    Text(
        text, color = MS.gold, fontSize = (12 + weight).sp, fontWeight = FontWeight.SemiBold,
        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 5.sdp),
    )
}

