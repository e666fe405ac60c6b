/*
 * Draws the Tables page inside Shell and picks one main panel from session state, in a fixed
 * priority order: a banner for locally held edits, a banner for rejected cloud writes, the editor
 * for the selected table, a card for a settings error, and otherwise the table list for the mapped
 * floor. The floor, the table settings and the settings error come from Session flows collected as
 * Compose state, while writeLog and bridge.pending are read directly. Tapping a row stores that
 * table's id in selected, which replaces the list with TableEditor, and each close action sets
 * selected back to null. While nothing is selected, a history card under the main panel summarises
 * the write log.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.press
import au.ixterio.vantage.ui.sdp

/**
 * rev is passed on to Shell with the two titles, and everything shown on the page is built inside
 * Shell's content lambda.
 */
@Composable
fun Tables(c: Int, scheme: ColorScheme, rev: Int) {
    Shell("Tables", "Tables", rev) {
        val floor by Session.floor.collectAsState()
        val settings by Session.tableSettings.collectAsState()
        val settingsErr by Session.tableSettingsError.collectAsState()
        val cloud by Session.bridge.cloudPlan.collectAsState()
        // Holds the id of the table being edited, or null when the list is shown; remember keeps
        // it across recompositions.
        var selected by remember { mutableStateOf<String?>(null) }

        // Any cloud write that came back rejected.
        val cloudTrouble = Session.writeLog.any { w ->
            !w.successful && (
                "409" in w.note ||
                    "conflict" in w.note.lowercase() ||
                    RestFailure.signalLoss(w.note)
                )
        }
        // Any nonzero count of pending bridge edits makes the held-edits banner win over every
        // later branch, including an open detail.
        val edits = Session.bridge.pending.size

        // The branches are checked in order, so selected can stay non-null while a banner is up;
        // the editor and the history card are then both hidden.
        if (edits > 0) {
            Banner(
                body = {
                    Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                        T(
                            "Edits held locally",
                            Look.inter(13.5F, W.Semibold),
                            Look.ink, null, maxLines = 1, softWrap = false,
                        )
                        // The second line is built by Floats.mapNotes from the pending-edit count
                        // alone.
                        T(
                            Floats.mapNotes(edits),
                            Look.inter(13F, W.Medium),
                            Look.ink, null, maxLines = 1, softWrap = false,
                        )
                    }
                },
                trailing = {
                    if (selected != null) {
                        // Offered only while a table is selected, because clearing selected is the
                        // only way to bring back the history card under this banner.
                        PillButton("Close detail", "chevron.right", false, blocked = false,
                            onClick = { selected = null })
                    }
                    PillButton("Exit", "arrow.right.circle.fill", false, blocked = false,
                        onClick = { Session.exitWorkingOffline() })
                },
            )
        } else if (cloudTrouble) {
            Banner(
                body = {
                    Column(verticalArrangement = Arrangement.spacedBy(sdp(3f))) {
                        T(
                            Floats.mapTitle,
                            Look.inter(13.5F, W.Semibold),
                            Look.ink, null, maxLines = 1, softWrap = false,
                        )
                        // This message is shown without a line limit, unlike the held-edits text,
                        // so it can wrap.
                        T(
                            "The backend has an unsynced plan \u2014 take Vantage offline " +
                                "to edit the floor safely.",
                            Look.inter(13F, W.Medium),
                            Look.ink, null,
                        )
                    }
                },
                trailing = {
                    if (selected != null) {
                        PillButton("Close detail", "chevron.right", false, blocked = false,
                            onClick = { selected = null })
                    }
                    PillButton(
                        "Take offline",
                        icon = "icloud.slash",
                        primary = true,
                        blocked = false,
                        onClick = { Session.enterWorkingOffline() },
                    )
                },
            )
        } else if (selected != null) {
            // Detail mode — the editor swaps in for the list and the
            // history card; "Close detail" returns to them.
            val settledIdx = settings?.tables?.indexOfFirst { it.id == selected }
            // indexOfFirst returns -1 when the selected id is no longer in settings.tables, so
            // that case goes to the warning card. Example: with table ids a, b, c and selected
            // "b", the index is 1, and tables[1] and i = 1 go to the editor.
            if (settings != null && settledIdx != null && settledIdx >= 0) {
                // The `!!` is needed because a delegated state property can't be smart-cast after
                // the null check. set passes each new settings object to
                // Session.applyTableSettings, and done clears the selection.
                TableEditor(
                    d = settings!!,
                    t = settings!!.tables[settledIdx],
                    set = { s -> Session.applyTableSettings(s) },
                    i = settledIdx,
                    done = { selected = null },
                )
            } else {
                val msg = "That table isn't in the plan any more."
                // Close detail is the only way out here, because the missing table can't be
                // edited.
                DetailCard(
                    trailing = {
                        PillButton("Close detail", "chevron.right", false, blocked = false,
                            onClick = { selected = null })
                    },
                    body = { FullWarning(msg) },
                )
            }
        } else if (settingsErr != null) {
            // No settings tree → no safe way to inspect the list.
            val msg = settingsErr!!.detail
            // The Open button calls Session.inspectTableSettings; the card body shows the error's
            // detail text.
            DetailCard(
                title = "Check the floor",
                trailing = {
                    PillButton("Open", "chevron.right", false, blocked = false,
                        onClick = { Session.inspectTableSettings() })
                },
                body = { FullWarning(msg) },
            )
        } else if (selected == null) {
            // Without a floor there are no rows to draw, so only a warning card appears.
            if (floor == null) {
                val msg = "No mapped floor is built yet."
                DetailCard(body = { FullWarning(msg) })
            } else {
                // Bound each notes cell to one row's line height.
                val textHeight = with(LocalDensity.current) {
                    // lineHeight is a TextUnit, so converting it to Dp needs the Density receiver
                    // supplied by with(LocalDensity.current); sdp(13f) is then added to the
                    // result.
                    Look.inter(15F, W.Semibold).lineHeight.toDp()
                } + sdp(13f)
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(Look.card, RoundedCornerShape(14.r))
                        .padding(horizontal = sdp(22f), vertical = sdp(13f)),
                ) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // These widths and weights must match the cells of each row below (118,
                        // 52, 58 and 76 sdp, then weights 1 and 1.6, each with 10 sdp end
                        // padding), or the headers fall out of line with the columns.
                        listOf<Pair<String, Modifier>>(
                            "Name" to Modifier.width(sdp(118f)),
                            "Seats" to Modifier.width(sdp(52f)),
                            "Shape" to Modifier.width(sdp(58f)),
                            "Status" to Modifier.width(sdp(76f)),
                            "Joins" to Modifier.weight(1f),
                            "Notes" to Modifier.weight(1.6f),
                        ).forEach { (h, w) ->
                            T(
                                h,
                                Look.inter(12F, W.Medium),
                                Look.faint, null, maxLines = 1, softWrap = false,
                                modifier = w.padding(end = sdp(10f)),
                            )
                        }
                    }
                    // Rows follow the order of floor.tables, and status and note are looked up per
                    // table id through Floats.
                    floor!!.tables.forEach { t ->
                        val status = Floats.tableStatus(f = floor!!, tableId = t.id)
                        val note = Floats.tableNote(f = floor!!, tableId = t.id)
                        // Example: joins [3, 4] gives "Tables 3, 4", and an empty list shows an em
                        // dash.
                        val joins = if (t.joins.isNotEmpty()) "Tables " + t.joins.joinToString(", ") else "\u2014"
                        // Nulls are dropped before joining with a middle dot. A note "By window"
                        // on a REVIEW table gives "By window · On review", and no note on a table
                        // that isn't on review gives an empty string.
                        val notes = listOf<String?>(
                            note,
                            if (status == Floats.TableStatus.REVIEW) "On review" else null,
                        ).filterNotNull().joinToString(" \u00b7 ")
                        // Only READY counts as ready, so every other status shows the cross glyph
                        // and the word "Blocked".
                        val ok = status == Floats.TableStatus.READY
                        Divider(color = Look.rule)
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .pointerInput(t.id) {
                                    // pointerInput is keyed on t.id, so the tap handler restarts
                                    // when a row is reused for a different table. A tap selects
                                    // that table.
                                    detectTapGestures { selected = t.id }
                                }
                                .heightIn(min = sdp(38f))
                                .padding(vertical = sdp(6f)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            T(
                                t.name,
                                Look.inter(15F, W.Semibold),
                                Look.ink, null, maxLines = 1, softWrap = false,
                                modifier = Modifier.width(sdp(118f)).padding(end = sdp(10f)),
                            )
                            T(
                                t.seats.toString(), Look.inter(14F), Look.ink, null,
                                maxLines = 1, softWrap = false,
                                modifier = Modifier.width(sdp(52f)).padding(end = sdp(10f)),
                            )
                            // The shape label comes from Tables.shape for each table.
                            T(
                                Tables.shape(t), Look.inter(14F), Look.ink, null,
                                maxLines = 1, softWrap = false,
                                modifier = Modifier.width(sdp(58f)).padding(end = sdp(10f)),
                            )
                            Row(
                                modifier = Modifier.width(sdp(76f)).padding(end = sdp(10f)),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The glyph and the label below use the same ok flag, so they
                                // always agree.
                                Glyph(
                                    if (ok) "checkmark.circle" else "xmark.circle",
                                    sz = 16f, color = Look.ink,
                                )
                                Spacer(Modifier.width(sdp(5f)))
                                T(
                                    if (ok) "Ready" else "Blocked",
                                    Look.inter(14F, W.Medium), Look.ink, null,
                                    maxLines = 1, softWrap = false,
                                )
                            }
                            // Joins have no line limit, so this cell can wrap and make the row
                            // taller.
                            T(
                                joins, Look.inter(14F), Look.muted, null,
                                modifier = Modifier.weight(1f).padding(end = sdp(10f)),
                            )
                            // Notes are drawn in ink only for BLOCKED tables and muted otherwise.
                            // The height cap from textHeight keeps long notes from growing the
                            // row.
                            T(
                                notes, Look.inter(14F),
                                if (status == Floats.TableStatus.BLOCKED) Look.ink else Look.muted,
                                null,
                                modifier = Modifier.weight(1.6f)
                                    .heightIn(max = textHeight),
                            )
                        }
                    }
                }
            }
        }

        // History is hidden whenever a table is selected, including while a banner covers the
        // editor.
        if (selected == null) {
            // History — the latest write this session attempted, and how it went.
            if (Session.writeLog.isEmpty()) {
                val msg = Floats.historyEmpty
                DetailCard(
                    title = Floats.historyTitle,
                    body = { T(msg, Look.inter(14F), Look.muted, null) },
                )
            } else {
                // The first entry is taken as the latest. With three entries, for example, the
                // summary is historyMoreLine with that entry's title and a count of 2.
                val w = Session.writeLog.first()
                val summary = if (Session.writeLog.size > 1) {
                    Floats.historyMoreLine(
                        first = w.title,
                        count = (Session.writeLog.size - 1).toLong(),
                    )
                } else {
                    w.title
                }
                // The trailing label reports whether that single write succeeded, not the state of
                // the other entries.
                DetailCard(
                    title = Floats.historyTitle,
                    trailing = {
                        T(
                            if (w.successful) Floats.historySent else Floats.historyFailed,
                            Look.inter(13F, W.Medium),
                            Look.muted, null, maxLines = 1, softWrap = false,
                        )
                    },
                    body = {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            T(
                                summary,
                                Look.inter(15F, W.Semibold),
                                Look.ink, null, maxLines = 1, softWrap = false,
                            )
                            // The note is capped at two lines but may wrap, unlike the one-line
                            // summary.
                            T(
                                w.note, Look.inter(13F), Look.muted, null, maxLines = 2,
                            )
                        }
                    },
                )
            }
        }
    }
}

