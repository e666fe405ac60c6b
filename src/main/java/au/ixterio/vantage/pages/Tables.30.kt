package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToLong

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.B3Toggle
import au.ixterio.vantage.ui.BCard
import au.ixterio.vantage.ui.DotWord
import au.ixterio.vantage.ui.PillButton
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

// Table booking setup: the room plan, how long tables are held and deposits,
// edited as one draft and saved together.
@Composable
private fun TablesSetupPage(b: Business) {
    var s0 by remember { mutableStateOf<Tables.Settings?>(null) }
    var draft by remember { mutableStateOf<Tables.Settings?>(null) }
    var selected by remember { mutableStateOf<String?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once. Tables with no stored position get one from Tables.positions, and a missing plan
    // is filled in. s0 keeps the settings as loaded, so when anything was filled in, draft differs
    // from s0 and Save is enabled straight away.
    LaunchedEffect(Unit) {
        Tables.day(Tables.now()).onSuccess { day ->
            val pos = Tables.positions(day.settings)
            var d = day.settings.copy(tables = day.settings.tables.map { t ->
                if (t.pos == null) t.copy(pos = pos[t.id]) else t
            })
            if (d.plan == null) d = d.copy(plan = Tables.plan(d))
            s0 = day.settings; draft = d
        }.onFailure { problem = it.message }
    }

    // Clears "Saved" only on a real change, so re-setting an equal draft keeps the mark.
    fun set(d: Tables.Settings) { if (draft != d) saved = false; draft = d }

    TPage(b, 22f) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            T("Set up tables", Look.inter(30f, W.Black, -0.9f), Look.ink)
            Spacer(Modifier.weight(1f))
            if (saved) DotWord("Saved", Look.good, true)
            // Save is live only once loaded, when the draft differs from the saved copy, and not
            // while a save is running.
            val can = draft != null && draft != s0 && !saving
            Box(Modifier.alpha(if (can) 1f else 0.6f)) {
                PillButton(if (saving) "Saving…" else "Save", "checkmark", can, true, {
                    // can and draft are checked again at click time; saving turns can off, so a
                    // second click during a save does nothing.
                    val cur = draft
                    if (can && cur != null) {
                        saving = true
                        // On success, both copies take the returned settings, so draft equals s0
                        // and Save goes dark until the next edit.
                        Tables.save(scope, cur, { s0 = it; draft = it; saved = true; saving = false }, {
                            saving = false
                            problem = it.message
                        })
                    }
                })
            }
        }

        problem?.let { T(it, Look.inter(13f, W.Medium), Look.bad) }
        val d = draft
        if (d == null) {
            Spinner()
            // Nothing below is drawn until the draft has loaded.
            return@TPage
        }

        BCard(pad = 20f) {
            Row(horizontalArrangement = Arrangement.spacedBy(sdp(16f)), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(sdp(5f))) {
                    T("Take bookings", Look.inter(16f, W.Bold), Look.ink)
                    T(
                        if (d.on) "Vee and staff can book tables."
                        else "Off: Vee tells callers it is walk-in only.",
                        Look.inter(13.5f), Look.ink2)
                }
                B3Toggle(on = d.on, onClick = { set(d.copy(on = !d.on)) })
            }
        }

        SectionTitle("The room")
        T("Drag things into place. Drag the room's edges to make it bigger or smaller. Click anything to resize, turn or edit it.",
            Look.inter(13.5f), Look.ink3)
        val p = Tables.plan(d)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(22f)), verticalAlignment = Alignment.CenterVertically) {
            T("Room ${p.w.toInt()} × ${p.h.toInt()}", Look.inter(15f, W.Bold), Look.ink)
            Spacer(Modifier.weight(1f))
            PillButton("Walkway layout", "rectangle.split.3x1", onClick = {
                val plan = Tables.Plan(w = 20.0, h = 10.0)
                val gap = 1.5; val origin = 1.5; val right = 17.5
                val shifted = d.tables.mapIndexed { i, t ->
                    t.copy(pos = Tables.Pos(origin + i * gap, 5.0),
                        w = (gap - 0.3).coerceAtLeast(0.7), h = 1.5)
                }
                set(d.copy(plan = plan,
                    tables = shifted,
                    features = (d.features ?: emptyList()).filter { it.kind == "window" } + listOf(
                        Tables.Feature("wall", "wall", "", 0.0, 4.0, 20.0, 2.0),
                        Tables.Feature("door", "entrance", "", right, 4.3, 1.5, 1.4))))
            })
        }
        // The plan's zoom follows the app's scale.
        val f = 560f * Look.scale
        FloorPlan(d, editable = true, selectedTable = selected, zoom = f,
            onSelect = { selected = if (selected == it) null else it },
            onMove = { id, at ->
                draft?.let { cur ->
                    set(
                        if (id.startsWith("f:"))
                            cur.copy(features = cur.features?.map {
                                // Feature keys carry an "f:" prefix so they cannot match a table
                                // id.
                                if ("f:${it.id}" == id) it.copy(x = at.x, y = at.y) else it
                            })
                        else
                            cur.copy(tables = cur.tables.map {
                                if (it.id == id) it.copy(pos = at) else it
                            })
                    )
                }
            },
            onResize = { id, at, w, h ->
                draft?.let { cur ->
                    set(
                        if (id.startsWith("f:"))
                            cur.copy(features = cur.features?.map {
                                if ("f:${it.id}" == id)
                                    it.copy(x = at.x, y = at.y, w = w, h = h) else it
                            })
                        else cur.copy(tables = cur.tables.map {
                            if (it.id == id)
                                // The new w and h arrive as drawn. For a table turned 90 they are
                                // swapped back, so the stored size stays unturned.
                                it.copy(pos = at, w = if (it.rot == 90) h else w,
                                    h = if (it.rot == 90) w else h)
                            else it
                        })
                    )
                }
            }, onPlan = { plan ->
                // Keeps a centre at least half a size away from both room edges.
                fun inside(v: Double, half: Double, size: Double): Double =
                    v.coerceIn(half, maxOf(half, size - half))
                draft?.let { cur ->
                    val at = Tables.positions(cur)
                    set(cur.copy(
                        plan = plan,
                        // Tables stay in the room, snapped to half a unit.
                        tables = cur.tables.map { t ->
                            val (tw, th) = Tables.size(t)
                            // A table with no known position is placed at the room's centre before
                            // clamping.
                            val pos = at[t.id] ?: Tables.Pos(plan.w / 2, plan.h / 2)
                            // The centre is clamped inside the room, then snapped to the nearest
                            // half: x 3.26 becomes 3.26 * 2 = 6.52, rounds to 7, then 3.5. If the
                            // room is narrower than the table, the centre stays at half the
                            // table's size.
                            t.copy(pos = Tables.Pos(
                                (inside(pos.x, tw / 2, plan.w) * 2).roundToLong() / 2.0,
                                (inside(pos.y, th / 2, plan.h) * 2).roundToLong() / 2.0))
                        },
                        features = cur.features?.map {
                            // A feature bigger than the room is cut to the room's size, then moved
                            // so it lies fully inside.
                            val bw = minOf(it.w, plan.w)
                            val bh = minOf(it.h, plan.h)
                            it.copy(x = it.x.coerceIn(0.0, plan.w - bw),
                                y = it.y.coerceIn(0.0, plan.h - bh),
                                w = bw, h = bh)
                        }
                    ))
                }
            })
        Spacer(Modifier.height(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.CenterVertically) {
            // Starts at the table count plus one and skips any number already used as an id ("t3")
            // or a name ("3").
            PillButton("Add a table", "plus", true, onClick = {
                var n = d.tables.size + 1
                while (d.tables.any { it.id == "t$n" || it.name == "$n" }) n++
                val taken = Tables.positions(d)
                var spot = Tables.Pos(p.w / 2, p.h / 2)
                var y = 2.5
                loop@ while (y < p.h - 1.5) {
                    var x = 2.5
                    while (x < p.w - 1.5) {
                        // Scans a grid from 2.5 in steps of 1 and takes the first point more than
                        // 3.5 from every table on x or y. If no point qualifies, the table goes to
                        // the room's centre.
                        if (taken.values.all { abs(it.x - x) > 3.5 || abs(it.y - y) > 3.5 }) {
                            spot = Tables.Pos(x, y); break@loop
                        }
                        x += 1.0
                    }
                    y += 1.0
                }
                set(d.copy(tables = d.tables + Tables.Table("t$n", "$n", 4, emptyList(), pos = spot)))
                selected = "t$n"
            })
            T("Add to the room", Look.inter(12.5f, W.Medium), Look.ink3,
                Modifier.padding(start = 10.dp))
            for (k in listOf("counter", "kitchen", "entrance", "window", "bar", "wall", "label")) {
                // Each default is w, h, x, y, placed relative to the room. For example, the
                // counter sits 0.5 from the right edge, since x = width - 8.5 and its width is 8.
                // A window is at least 4 tall.
                val (w, h, x, y) = when (k) {
                    "counter" -> listOf(8.0, 2.0, p.w - 8.5, 0.5)
                    "bar" -> listOf(6.0, 1.5, p.w / 2 - 3.0, 1.0)
                    "entrance" -> listOf(4.0, 0.8, p.w / 2 - 2.0, p.h - 0.8)
                    "kitchen" -> listOf(6.0, 3.0, p.w - 6.5, 0.5)
                    "window" -> listOf(0.6, maxOf(4.0, p.h - 4), 0.0, 2.0)
                    "wall" -> listOf(0.5, 6.0, p.w / 2, p.h / 2 - 3)
                    else -> listOf(4.0, 1.0, p.w / 2 - 2, p.h / 2)
                }
                // Numbering skips taken ids, and the new feature is selected with its "f:" key.
                PillButton(Tables.featureWords(k), onClick = {
                    var n = (d.features ?: emptyList()).size + 1
                    while ((d.features ?: emptyList()).any { it.id == "f$n" }) n++
                    set(d.copy(features = (d.features ?: emptyList()) + Tables.Feature(
                        "f$n", k, if (k == "label") "Label" else "", x, y, w, h)))
                    selected = "f:f$n"
                })
            }
        }
        // The key is tried against tables, then against features. A feature only matches when the
        // key has the "f:" prefix.
        selected?.let { key ->
            d.tables.indexOfFirst { it.id == key }.takeIf { it >= 0 }?.let { i ->
                TableEditor(d, i, { set(it) }, { selected = null })
            }
            (d.features ?: emptyList()).indexOfFirst { "f:${it.id}" == key }
                .takeIf { key.startsWith("f:") && it >= 0 }?.let { i ->
                FeatureEditor(d, i, { set(it) }, { selected = null })
            }
        }

        SectionTitle("How long a table is held")
        BCard(pad = 20f) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
                d.lengths.forEachIndexed { i, l ->
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.CenterVertically) {
                        // The last row is always "Bigger groups". A missing upTo reads as 2 on the
                        // first row and 4 on the others.
                        val last = i == d.lengths.lastIndex
                        T(
                            if (last) "Bigger groups" else if (i == 0) "Up to ${l.upTo ?: 2} people" else "Up to ${l.upTo ?: 4} people",
                            Look.inter(14f), Look.ink, Modifier.width(sdp(150f)))
                        // From 15 minutes to 8 hours, in steps of 15.
                        TCount(l.minutes, 15..480, " min", 15) { v ->
                            set(d.copy(lengths = d.lengths.mapIndexed { j, x ->
                                if (j == i) x.copy(minutes = v) else x
                            }))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(14f)), verticalAlignment = Alignment.CenterVertically) {
                    T("Reset between bookings", Look.inter(14f), Look.ink, Modifier.width(sdp(150f)))
                    TCount(d.turnover, 0..60, " min", 5) { set(d.copy(turnover = it)) }
                }
            }
        }

        SectionTitle("Deposits")
        BCard(pad = 20f) {
            Column(verticalArrangement = Arrangement.spacedBy(sdp(12f))) {
                val dep = d.deposit
                Row(verticalAlignment = Alignment.CenterVertically) {
                    T(
                        if (dep.on) "Bigger groups pay by text link. Unpaid in time, the table is let go."
                        else "No deposits.",
                        Look.inter(13.5f), Look.ink2, Modifier.weight(1f))
                    B3Toggle(dep.on, onClick = { set(d.copy(deposit = dep.copy(on = !dep.on))) })
                }
                if (dep.on) {
                    Row(horizontalArrangement = Arrangement.spacedBy(sdp(22f)), verticalAlignment = Alignment.Top) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Label("Per person")
                            // perPerson is held in cents and shown in whole dollars. 2550 shows as
                            // 25, and setting 25 stores 2500, so the cents are lost once this is
                            // changed.
                            TCount(dep.perPerson / 100, 1..200, " dollars", 5) {
                                set(d.copy(deposit = dep.copy(perPerson = it * 100)))
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Label("From a party of")
                            TCount(dep.fromSize, 1..40) {
                                set(d.copy(deposit = dep.copy(fromSize = it)))
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Label("Time to pay")
                            TCount(dep.payWithinMinutes, 5..240, " min", 5) {
                                set(d.copy(deposit = dep.copy(payWithinMinutes = it)))
                            }
                        }
                    }
                    // The total uses perPerson's own units: a party of 6 at 1000 passes 6000 to
                    // Tables.money.
                    T(
                        "A party of ${dep.fromSize} pays ${Tables.money((dep.fromSize * dep.perPerson).toDouble())}, " +
                            "within ${dep.payWithinMinutes} minutes.",
                        Look.inter(13f), Look.ink3)
                }
            }
        }
    }
}
