package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press

// Draws the library list of the speaker console: a heading, then one tappable row per
// collection, with an icon, its title and a subtitle. Tapping a row opens that
// collection's page.
@Composable
private fun SpeakerConsoleLibrary(
    stateDelegate: MutableState<SpeakerState?>,
    draggingVolumeDelegate: MutableState<Boolean>,
    volumeDelegate: MutableState<Double>,
    problemDelegate: MutableState<String?>,
    st: SpeakerState,
) {
    val state by stateDelegate
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SpeakerConsoleHeading("Library", null)
        st.collections.forEachIndexed { i, c ->
            if (i > 0) BHairline()
            val col = c
            // Ids starting with "quran" get the book icon and the "surahs" label.
            val isQuran = col.id.startsWith("quran")
            // Keyed on the collection so each row keeps one click lambda across recompositions and
            // gets a new one only when its collection changes.
            val onSelect = remember(col) {
                {
                    PageStack.push("Reciter") {
                        // Read while the pushed page composes, so the title follows the current
                        // speaker state rather than the one at the time of the tap.
                        val playingT = state?.title
                        val act: suspend (String, SpeakerState.Entry) -> Unit = remember {
                            { _, _ -> }
                        }
                        CollectionPage(col, playingT, act)
                    }
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .press(onClick = onSelect)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(Look.sunk, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    SF(if (isQuran) "book.closed" else "bell", size = 15f, color = Look.ink2)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    T(col.title, Look.inter(15f, W.Semibold), Look.ink)
                    val parts = listOfNotNull(
                        col.by,
                        "${col.count ?: col.items.size} ${if (isQuran) "surahs" else "recordings"}"
                    )
                    T(
                        parts.joinToString(" \u00B7 "),
                        Look.inter(12.5f),
                        Look.ink3
                    )
                }
                SF("chevron.right", size = 11f, color = Look.ink3)
            }
        }
    }
}
