package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import kotlinx.coroutines.launch

// Lays out a collection's header, its search field and its list of entries.
@Composable
private fun CollectionPage(
    collection: SpeakerState.Collection,
    nowPlaying: String,
    act: suspend (String, SpeakerState.Entry) -> Unit,
) {
    var search by remember { mutableStateOf("") }
    var played by remember { mutableStateOf<String?>(null) }
    val queued = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    // The "quran" id prefix only changes the placeholder text.
    val quran = collection.id.startsWith("quran")
    // Blank or whitespace-only input counts as no search and shows every item. Matching ignores
    // case.
    val q = search.trim().lowercase()
    val shown = if (q.isEmpty()) collection.items else collection.items.filter {
        // Title and group match on any substring, but a number must match whole, so "2" finds
        // entry 2 and not entry 12.
        it.title.lowercase().contains(q) || it.number?.toString() == q ||
            (it.group ?: "").lowercase().contains(q)
    }
    Column(Modifier.fillMaxWidth().background(Look.paper)) {
        Row(
            Modifier.fillMaxWidth().padding(44.dp, 26.dp, 44.dp, 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            T(collection.title, Look.inter(28f, W.Bold), Look.ink, Modifier.alignByBaseline())
            collection.by?.let {
                T(it, Look.inter(15f), Look.ink3, Modifier.alignByBaseline())
            }
            Spacer(Modifier.weight(1f))
            Row(
                Modifier.width(260.dp).height(34.dp)
                    .background(Look.sunk, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SF("magnifyingglass", 12f, Look.ink3)
                Box(Modifier.weight(1f)) {
                    // The placeholder sits under the field in the same Box and shows only while
                    // the text is empty.
                    if (search.isEmpty()) {
                        T(if (quran) "Surah name or number" else "Search",
                            Look.inter(13.5f), Look.ink3)
                    }
                    BasicTextField(
                        value = search, onValueChange = { search = it },
                        textStyle = Look.inter(13.5f, color = Look.ink),
                        cursorBrush = SolidColor(Look.accent2),
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        BHairline(Modifier.padding(horizontal = 44.dp))

        Column(Modifier.widthIn(max = 820.dp).fillMaxWidth().padding(44.dp, 10.dp)) {
            shown.forEachIndexed { i, e ->
                if (e.group != null && (i == 0 || shown[i - 1].group != e.group)) T(
                    e.group, Look.inter(12.5f, W.Semibold), Look.ink3,
                    Modifier.padding(top = if (i == 0) 6.dp else 18.dp, bottom = 4.dp),
                )
                else if (i > 0) BHairline()
                val (title, sub) = SpeakerState.split(e.title)
                // The local `played` id marks a row as soon as it is tapped, without waiting for
                // `nowPlaying`. `nowPlaying` is compared with the full unsplit title.
                val playing = (played == e.id) || (nowPlaying == e.title)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    e.number?.let {
                        T(it.toString(), Look.inter(13f, W.Semibold, italic = true)
                            .copy(textAlign = TextAlign.End), Look.ink3, Modifier.width(30.dp))
                    }
                    Row(
                        Modifier.weight(1f).press {
                            played = e.id
                            // The launch runs in this composition's scope, so it is cancelled if
                            // the page leaves composition.
                            scope.launch { act("play", e) }
                        },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // When split gives no title part, the whole title is shown.
                            T(title ?: e.title,
                                Look.inter(15f, if (playing) W.Semibold else W.Medium).ltr(), Look.ink)
                            // Numbered entries show their number instead of the subtitle.
                            if (sub != null && e.number == null)
                                T(sub, Look.inter(12.5f), Look.ink3)
                        }
                        if (playing) SF("speaker.wave.2.fill", 12f, Look.ink2)
                    }
                    Box(
                        Modifier.size(30.dp).press {
                            // The id is added only once, so the checkmark stays, but every tap
                            // still sends "queue".
                            if (e.id !in queued) queued += e.id
                            scope.launch { act("queue", e) }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        SF(if (e.id in queued) "checkmark" else "text.badge.plus", 14f, Look.ink3)
                    }
                }
            }
            // This also shows when the collection has no items at all.
            if (shown.isEmpty()) T("Nothing called that.", Look.inter(14f), Look.ink3,
                Modifier.padding(top = 20.dp))
        }
    }
}
