package au.ixterio.vantage.shell

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.data.AgentWatch
import au.ixterio.vantage.data.Businesses
import au.ixterio.vantage.data.Pulse
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.time.LocalDateTime
import kotlinx.coroutines.delay

@Composable
fun Lobby() {
    // The time, kept current so the greeting follows the day (tick each minute).
    val now = remember { mutableStateOf(LocalDateTime.now()) }
    // Runs once per entry into composition and is cancelled when Lobby leaves. The greeting can
    // lag by up to a minute.
    LaunchedEffect(Unit) { while (true) { now.value = LocalDateTime.now(); delay(60_000) } }

    val areaH = remember { mutableStateOf(0) }
    val density = LocalDensity.current
    // Drag a business card to reorder.
    val dragging = remember { mutableStateOf<String?>(null) }
    val live = remember { mutableStateOf<List<String>?>(null) }          // live order (id list)
    val grab = remember { mutableStateOf(Offset.Zero) }                   // grab offset within the card
    val pointerRoot = remember { mutableStateOf(Offset.Zero) }            // pointer, lobby coords
    val cardRects = remember { mutableStateMapOf<String, Rect>() }        // each card's bounds
    val rootOffset = remember { mutableStateOf(Offset.Zero) }             // lobby origin in the window
    val gridRoot = remember { mutableStateOf(Offset.Zero) }               // grid top-left in the window

    // Adding a business — swap the lobby for the add-a-business page.
    val adding = remember { mutableStateOf(false) }
    // Every remember above sits before this return, so drag state and the clock effect survive
    // while the add page is shown.
    if (adding.value) {
        AddBusinessPage { adding.value = false }
        return
    }

    val businesses = Businesses.all
    // Ids in the live order that no longer match a business are dropped, not shown as blanks.
    val shownList = live.value.let { order ->
        if (order != null) order.mapNotNull { id -> businesses.firstOrNull { it.id == id } } else businesses
    }

    // Fill the lobby page; its position is the origin for the drag coordinates.
    Box(
        Modifier.fillMaxSize().onGloballyPositioned { rootOffset.value = it.positionInRoot() }
    ) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Look.paper)
            .onSizeChanged { areaH.value = it.height }
            .verticalScroll(rememberScrollState())
    ) {
     // Inside verticalScroll the height is unbounded, so the weighted spacers only share the space
     // up to this minimum (the viewport height from areaH). Taller content scrolls.
     Column(
        Modifier.fillMaxWidth()
            .heightIn(min = with(density) { areaH.value.toDp() })
            .padding(horizontal = sdp(64f))
    ) {
        // Top bar — just the wordmark and Settings (no business context yet).
        Row(Modifier.padding(top = 32.dp + sdp(34f)), verticalAlignment = Alignment.CenterVertically) {
            T("Vantage", Look.inter(22f, W.Black), Look.ink)
            Spacer(Modifier.weight(1f))
            Box(Modifier.size(30.dp, 28.dp).press { Nav.settingsFromLobby = true }, contentAlignment = Alignment.Center) {
                SF("gearshape", 15f * s, Look.ink2)
            }
        }

        // Greeting — takes all the space above the grid, its text pinned to the bottom.
        Spacer(Modifier.weight(1f).heightIn(min = sdp(40f)))
        T(bDateLine(now.value), Look.inter(14f, W.Medium), Look.ink3)
        // One line, no wrap, so a long name never pushes the grid down.
        T(if (firstName.isEmpty()) "${greeting(now.value)}." else "${greeting(now.value)}, $firstName.", Look.inter(60f, W.Black, -1.8f), Look.ink,
            modifier = Modifier.padding(top = sdp(8f)), maxLines = 1, softWrap = false)
        T(line(shownList), Look.inter(24f, W.Medium), Look.ink2, modifier = Modifier.padding(top = sdp(10f)))

        // The grid of business summary cards, right under the summary line —
        // tracked so a drag can hit-test which tile is under the pointer.
        val perRow = maxOf(1, minOf(4, shownList.size))
        Column(
            Modifier.padding(top = sdp(54f))
                .onGloballyPositioned { gridRoot.value = it.positionInRoot() }
                .pointerInput(Unit) {
                    // Pick up the card under the pointer, move it over the card it is dragged onto,
                    // and keep the new order when it is dropped.
                    detectDragGestures(
                        onDragStart = { start ->
                            val at = gridRoot.value + start
                            val hit = cardRects.entries.firstOrNull { it.value.contains(at) }
                            if (hit != null) {
                                dragging.value = hit.key
                                // Snapshot the full order at pick-up. From here until drop or
                                // cancel, shownList follows live instead of Businesses.all.
                                live.value = Businesses.all.map { it.id }
                                // The drag start is relative to the grid, so adding gridRoot puts
                                // it in the same window space as cardRects. grab keeps the point
                                // within the card that was grabbed.
                                grab.value = at - hit.value.topLeft
                                // Stored relative to the lobby Box, because the floating copy
                                // below is offset inside that Box.
                                pointerRoot.value = at - rootOffset.value
                            }
                        },
                        onDrag = { change, amount ->
                            val id = dragging.value
                            val order = live.value
                            if (id != null && order != null) {
                                // Marks the move as used, so other pointer handlers, such as the
                                // enclosing scroll, can see it was taken.
                                change.consume()
                                pointerRoot.value += amount
                                // Convert back to window space to hit-test against cardRects.
                                val at = pointerRoot.value + rootOffset.value
                                // Skip the dragged card's own rect, so hovering its own slot never
                                // reorders.
                                val over = cardRects.entries.firstOrNull { it.key != id && it.value.contains(at) }?.key
                                val to = if (over != null) order.indexOf(over) else -1
                                // Remove-then-insert at the hovered card's old index. With
                                // [a,b,c,d], dragging a over c gives [b,c,a,d], so a lands after
                                // c; dragging d over b gives [a,d,b,c], so d lands before b.
                                if (to >= 0) live.value = order.toMutableList().apply { remove(id); add(to, id) }
                            }
                        },
                        onDragEnd = {
                            live.value?.forEach { Businesses.moveToEnd(it) }
                            dragging.value = null
                            live.value = null
                        },
                        onDragCancel = {
                            dragging.value = null
                            live.value = null
                        }
                    )
                },
            verticalArrangement = Arrangement.spacedBy(sdp(20f))
        ) {
            for (row in shownList.chunked(perRow)) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(20f)), verticalAlignment = Alignment.Top) {
                    for (biz in row) {
                        val isDragging = dragging.value == biz.id
                        Box(
                            Modifier
                                .weight(1f)
                                .onGloballyPositioned { cardRects[biz.id] = it.boundsInRoot() }
                                .then(
                                    if (isDragging) Modifier.drawWithContent {
                                        drawContent()
                                        drawRoundRect(
                                            color = Look.accent,
                                            cornerRadius = CornerRadius(24.dp.toPx()),
                                            style = Stroke(
                                                width = 2.dp.toPx(),
                                                pathEffect = PathEffect.dashPathEffect(
                                                    floatArrayOf(7.dp.toPx(), 5.dp.toPx())
                                                )
                                            )
                                        )
                                    } else Modifier
                                )
                                .graphicsLayer {
                                    // The card left in the grid is a faded, shrunken placeholder
                                    // with a dashed outline. The copy that follows the pointer is
                                    // drawn separately.
                                    alpha = if (isDragging) 0.28f else 1f
                                    scaleX = if (isDragging) 0.96f else 1f
                                    scaleY = if (isDragging) 0.96f else 1f
                                }
                        ) {
                            ContextMenuArea(items = {
                                listOf(
                                    ContextMenuItem("Move to the front") { Businesses.moveToFront(biz.id) },
                                    ContextMenuItem("Move to the end") { Businesses.moveToEnd(biz.id) },
                                    ContextMenuItem("Reset order") { Businesses.resetOrder() }
                                )
                            }) {
                                // Businesses with no entry in AgentWatch show 0 waiting and 0
                                // unread.
                                BLobbyCard(biz, facts(biz),
                                    AgentWatch.waiting[biz.id] ?: 0, AgentWatch.unread[biz.id] ?: 0) { Nav.open(biz) }
                            }
                        }
                    }
                    // With 6 businesses the second row gets 2 empty weighted spacers, so its cards
                    // keep the width of the cards above.
                    repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }   // keep columns aligned
                }
            }
        }

        // Balance the greeting block above so the grid sits mid-page, with a gap
        // between the grid and the trouble notice / footer below.
        Spacer(Modifier.weight(1f).heightIn(min = sdp(40f)))

        Pulse.trouble?.let {
            T(it, Look.inter(12.5f, W.Semibold), Look.bad, modifier = Modifier.padding(bottom = 10.dp))
        }

        // Footer
        Row(Modifier.padding(bottom = sdp(26f)), verticalAlignment = Alignment.CenterVertically) {
            T("Powered by Brightline", Look.inter(12.5f), Look.ink3)
            Spacer(Modifier.weight(1f))
            T("Add a business", Look.inter(13f, W.Medium), Look.ink2, modifier = Modifier.press { adding.value = true })
        }
    }
    }

        // The dragged business follows the pointer, lifted with a shadow.
        val dragId = dragging.value
        // Drawn last in the outer Box, so it sits above the scrolling content. It needs the card's
        // measured rect, which exists only after that card has been laid out.
        if (dragId != null) {
            val card = businesses.firstOrNull { it.id == dragId }
            val cb = cardRects[dragId]
            if (card != null && cb != null) {
                val d = LocalDensity.current
                Box(
                    Modifier
                        .offset {
                            // Pointer minus grab offset, so the grabbed point stays under the
                            // pointer.
                            IntOffset(
                                (pointerRoot.value.x - grab.value.x).toInt(),
                                (pointerRoot.value.y - grab.value.y).toInt()
                            )
                        }
                        .size(with(d) { cb.width.toDp() }, with(d) { cb.height.toDp() })
                        .graphicsLayer { alpha = 0.92f; shadowElevation = 18f }
                ) {
                    // Empty click handler, so the floating copy never opens the business.
                    BLobbyCard(card, facts(card),
                        AgentWatch.waiting[card.id] ?: 0, AgentWatch.unread[card.id] ?: 0) { }
                }
            }
        }
    }
}
