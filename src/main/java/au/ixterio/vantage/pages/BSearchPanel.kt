/*
 * Drives the search overlay from three pieces of local state: the typed text, the ranked result
 * for settled text, and the one text hit that is expanded. SearchIndex is shared and loaded at
 * most once. Its local search answers on every keystroke. A delayed effect then asks
 * SearchRoutes.rank for an order over SearchIndex.shortlist. The list on screen is the ranked one
 * only while it matches the current text; otherwise it is the local matches. Picking a hit goes
 * through openHit, which navigates, opens a link or toggles the hit's expanded detail.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.model.Business
import au.ixterio.vantage.model.PanelSection
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.Eyebrow
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.hoverRow
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp
import java.awt.Desktop
import java.net.URI
import kotlinx.coroutines.delay

/**
 * The search panel, over the page: type, and what matches shows at once, grouped by kind; once the
 * typing settles the house ranks a shortlist, and its order takes over. A hit opens where it lives.
 * Escape or a tap outside closes it.
 */
@Composable
fun BSearchPanel(b: Business) {
    // Starts from SearchPanel.testQuery when that is set, so the panel can open with text already
    // in the field; otherwise it starts blank.
    val text = remember { mutableStateOf(SearchPanel.testQuery ?: "") }
    // Holds the house's ranking for the last settled text; it is null until one arrives and while
    // a new one is pending.
    val sorted = remember { mutableStateOf<Sorted?>(null) }
    // Holds the one Text hit whose detail is expanded; it is cleared on every edit, so an
    // expansion never outlives its text.
    val shown = remember { mutableStateOf<SRecord?>(null) }
    val focus = remember { FocusRequester() }

    // Runs once each time the panel is shown. The load starts only if the index has never loaded
    // and is not loading now, so reopening the panel never starts a second read.
    LaunchedEffect(Unit) {
        focus.requestFocus()
        if (SearchIndex.loadedAt == null && !SearchIndex.loading) SearchIndex.load()
    }

    // Rebuilt whenever the text or the index records change; q.isEmpty and q.isQuestion come from
    // SQuery.
    val q = remember(text.value, SearchIndex.records) { SQuery(text.value) }
    // These local matches show at once; anyWord is passed as true only when q reads as a question.
    val found = remember(q, SearchIndex.records) { SearchIndex.search(q, anyWord = q.isQuestion) }

    // Once the typing settles, the house ranks the shortlist for this text.
    LaunchedEffect(text.value, SearchIndex.loadedAt) {
        // Cleared first, so a ranking for older text never shows while the new one is awaited.
        sorted.value = null
        if (q.isEmpty) return@LaunchedEffect
        // The effect is keyed on the text, so each keystroke cancels this coroutine during the 450
        // ms wait; only text left alone that long reaches the house.
        delay(450)
        val list = SearchIndex.shortlist(q)
        // When rank returns null, sorted stays null and the local matches remain on screen.
        val read = SearchRoutes.rank(b.id, q.text, list) ?: return@LaunchedEffect
        val scores = read.scores.orEmpty()
        // Keeps only hits the house scored above zero; an id missing from scores, or scored 0,
        // drops out. For example, scores {a: 0.9, b: 0, c: 0.4} over [a, b, c] leave a and c,
        // ordered by SearchPairThenDateDescending.
        val ranked = list.mapNotNull { r -> scores[r.id]?.takeIf { it > 0 }?.let { r to it } }
            .sortedWith(SearchPairThenDateDescending(SearchPairDescending<Double>()))
            .map { it.first }
        // Stamped with q.text, so the result can later be checked against the text now typed.
        sorted.value = Sorted(q.text, read, ranked)
    }
    // The ranked list wins only if it was made for the current text and has at least one hit;
    // otherwise the local matches show.
    val list = sorted.value?.takeIf { it.text == q.text && it.list.isNotEmpty() }?.list ?: found

    // A click on the dimmed full-screen backdrop closes the panel; its indication is null, so the
    // click draws no ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.22f))
            .clickable(MutableInteractionSource(), null) { SearchPanel.open = false },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The card's own clickable has an empty handler, so clicks inside it stop there and never
        // reach the backdrop.
        Column(
            Modifier.padding(top = sdp(72f)).widthIn(max = sdp(720f)).fillMaxWidth()
                .background(Look.paper, RoundedCornerShape(16.dp))
                .clickable(MutableInteractionSource(), null) { }
                .padding(sdp(18f)),
            verticalArrangement = Arrangement.spacedBy(sdp(12f)),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(10f)), verticalAlignment = Alignment.CenterVertically) {
                SF("magnifyingglass", 14f * s, Look.ink3)
                Box(Modifier.weight(1f)) {
                    // The placeholder sits under the field in the same Box and shows only while
                    // the text is empty.
                    if (text.value.isEmpty()) T("Search clients, invoices, mail, chats, work…", Look.inter(16f), Look.ink3, maxLines = 1)
                    // Every edit also clears the expanded hit.
                    BasicTextField(
                        value = text.value, onValueChange = { text.value = it; shown.value = null }, singleLine = true,
                        textStyle = Look.inter(16f, color = Look.ink),
                        cursorBrush = SolidColor(Look.accent2),
                        modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent {
                            // Preview handling sees keys before the field does. Only key-down
                            // events act, so a key press fires once and not again on release.
                            when {
                                it.type != KeyEventType.KeyDown -> false
                                it.key == Key.Escape -> { SearchPanel.open = false; true }
                                // Enter opens the first hit of whichever list is showing, ranked
                                // or local; with no hits it does nothing but still consumes the
                                // key.
                                it.key == Key.Enter -> { list.firstOrNull()?.let { r -> openHit(r, shown) }; true }
                                else -> false
                            }
                        },
                    )
                }
                if (SearchIndex.loading) T("Reading…", Look.inter(12.5f), Look.ink3, maxLines = 1)
            }
            // Lists the sources the index could not read, so the results are marked as partial.
            if (SearchIndex.missing.isNotEmpty()) {
                T("Not read: ${SearchIndex.missing.joinToString(", ")}.", Look.inter(12.5f), Look.ink3)
            }
            Column(Modifier.heightIn(max = sdp(520f)).verticalScroll(rememberScrollState())) {
                // Shown only for non-empty text, so an empty query never shows a message; which
                // words appear depends on whether the index is still loading.
                if (!q.isEmpty && list.isEmpty()) {
                    T(if (SearchIndex.loading) "Still reading everything…" else "Nothing matches.", Look.inter(14f), Look.ink3)
                }
                // Grouped by kind, the groups in the order their best hit came.
                list.groupBy { it.kind }.forEach { (kind, hits) ->
                    Box(Modifier.padding(top = sdp(10f), bottom = sdp(4f))) { Eyebrow(kind.group) }
                    // At most eight hits per kind are drawn; the rest stay out of view until the
                    // text narrows them.
                    hits.take(8).forEach { r ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = sdp(44f)).hoverRow(onClick = { openHit(r, shown) }),
                            horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SF(kind.icon, 12f * s, Look.ink3)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                                T(r.title, Look.inter(14f, W.Medium), Look.ink, maxLines = 1)
                                // The expanded Text hit shows up to twelve lines of detail; every
                                // other row shows one line.
                                T(r.detail, Look.inter(12.5f), Look.ink3, maxLines = if (shown.value == r) 12 else 1)
                            }
                            // The day column appears only for hits that carry a date.
                            r.date?.let { T(SearchIndex.day(it), Look.inter(12.5f), Look.ink3, maxLines = 1) }
                        }
                    }
                }
            }
        }
    }
}

/** Open a hit where it lives; text that lives nowhere else opens in place. */
internal fun openHit(r: SRecord, shown: MutableState<SRecord?>) {
    // Section, Client, Room and Email hits navigate and then close the panel; Client first stores
    // its id in SearchPanel.openClient. A Url hit opens in the desktop browser with any failure
    // swallowed by runCatching, and the panel stays open.
    when (val o = r.open) {
        is SOpen.Section -> { Nav.go(o.s); SearchPanel.open = false }
        is SOpen.Client -> { SearchPanel.openClient = o.id; Nav.go(PanelSection.Clients); SearchPanel.open = false }
        is SOpen.Room -> { Nav.go(PanelSection.Agents); SearchPanel.open = false }
        is SOpen.Email -> { Nav.go(PanelSection.Inbox); SearchPanel.open = false }
        is SOpen.Url -> runCatching { Desktop.getDesktop().browse(URI(o.url)) }
        // A second open of the same Text hit collapses it again.
        SOpen.Text -> shown.value = if (shown.value == r) null else r
    }
}
