package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** Lists the scheduled payments, each with its controls, and asks before
 *  pausing, resuming, skipping or stopping one. */
@Composable
private fun ScheduledPane(
    tool: MoneyAccounts.Tool,
    schedules: List<MoneySend.Schedule>?,
    said: String?,
    told: String?,
    busy: Boolean,
    askSched: Pair<String, String>?, // schedule id to verb
    setAsk: (Pair<String, String>?) -> Unit,
    act: (scheduleId: String, verb: String, to: String, amount: String, sc: MoneySend.Schedule) -> Unit,
) {
    Column(Modifier.widthIn(max = sdp(760f)).fillMaxWidth().padding(top = sdp(10f))) {
        T("Scheduled payments", Look.inter(30f, W.Black, -0.9f), Look.ink)
        T(
            "They send themselves and tell you after. Pause one, skip the next, or stop it.",
            Look.inter(15f), Look.ink3, Modifier.padding(top = sdp(4f), bottom = sdp(18f)))
        said?.let { Note(tool, it, Look.bad, Modifier.padding(bottom = sdp(10f))) }
        told?.let { Note(tool, it, Look.ink2, Modifier.padding(bottom = sdp(10f))) }

        // A null list is treated as empty and shows the empty message.
        val list = schedules.orEmpty()
        if (list.isEmpty()) {
            T("No scheduled payments.", Look.inter(14f), Look.ink3, Modifier.padding(top = sdp(8f)))
        }

        for (sc in list) {
            // A missing amount shows as 0 and a missing currency as AUD.
            val money = MoneyAccounts.money(sc.amount ?: 0.0, sc.currency ?: "AUD")
            val who = sc.name ?: "them"
            // Busy dims every card, not only the one being acted on.
            Column(
                Modifier.padding(bottom = sdp(10f)).fillMaxWidth()
                    .background(Look.paper, RoundedCornerShape(sdp(18f))).padding(sdp(16f)).alpha(if (busy) 0.7f else 1f),
                verticalArrangement = Arrangement.spacedBy(sdp(12f)),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(sdp(13f)), verticalAlignment = Alignment.CenterVertically) {
                    PayeeFace(who, 46f)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        T(sc.name ?: "Payee", Look.inter(15.5f, W.Bold),
                            color = Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Nulls are dropped before joining. With no kind, the tool name is shown
                        // instead; if every part is null, the line reads "From " alone.
                        T(
                            "From " + listOfNotNull(sc.fromName, sc.kind?.let { k ->
                                MoneySend.short(k, sc.toolName ?: k)
                            } ?: sc.toolName).joinToString(", "),
                            Look.inter(12.5f), Look.ink3, maxLines = 1)
                        T(MoneySend.whenLine(sc), Look.inter(12.5f), Look.ink3, maxLines = 1)
                    }
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(sdp(4f))) {
                        T(money, Look.inter(16f, W.Black, mono = true),
                            color = if (sc.paused) Look.ink3 else Look.ink, maxLines = 1)
                        // A paused schedule shows only the Paused tag, even when a skip is also
                        // set.
                        if (sc.paused) Tag("Paused", Look.warn)
                        else sc.skipping?.let { Tag("Skipping ${MoneySend.day(it)}", Look.ink2) }
                    }
                }

                Row(
                    Modifier.padding(start = sdp(59f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                ) {
                    // A null every marks a one-off payment, which gets only Stop. Both Stop
                    // buttons send the "cancel" verb.
                    if (sc.every != null) {
                        if (sc.paused) MBtn("Resume", "play.fill", compact = true, loading = busy, onClick = { setAsk(sc.id to "resume") })
                        else MBtn("Pause", "pause.fill", compact = true, loading = busy, onClick = { setAsk(sc.id to "pause") })
                        // Skip is offered only on a running schedule with no skip already set, so
                        // only one skip can be pending.
                        if (!sc.paused && sc.skipping == null)
                            MBtn("Skip next", "forward.fill", compact = true, loading = busy, onClick = { setAsk(sc.id to "skip") })
                        MBtn("Stop repeating", "xmark", compact = true, loading = busy, onClick = { setAsk(sc.id to "cancel") })
                    } else {
                        MBtn("Stop", "xmark", compact = true, loading = busy, onClick = { setAsk(sc.id to "cancel") })
                    }
                }

                // Confirmation for the action picked on this schedule
                val pid = askSched?.takeIf { it.first == sc.id }
                // The ask holds one schedule id and verb, so at most one confirmation shows, and
                // only under the card whose id matches.
                if (pid != null) {
                    val verb = pid.second
                    // Only stopping is drawn as critical and gets the danger button below.
                    MPanel(critical = verb == "cancel") {
                        T(
                            when (verb) {
                                "resume" -> "Resume the $money payments to $who?"
                                "skip" -> "Skip the next $money payment to $who?"
                                "pause" -> "Pause the $money payments to $who?"
                                else -> "Stop the $money payment${if (sc.every != null) "s" else ""} to $who?"
                            }, Look.inter(15f, W.Bold), Look.ink)
                        // The else branch covers "cancel", matching the heading above.
                        T(
                            when (verb) {
                                "resume" -> "Missed days aren't paid. The next one goes on its next day."
                                "skip" -> "Only ${MoneySend.day(sc.next)} is skipped. The one after keeps its date."
                                "pause" -> "Nothing is paid until you resume it."
                                else -> "Nothing more is paid. Payments already made stay as they are."
                            }, lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)))
                        Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                            // The confirm hands act the already formatted amount and payee label,
                            // so a missing name arrives as "them".
                            MBtn(
                                if (busy) "Working…" else "Yes, ${when (verb) {
                                    "resume" -> "resume"; "skip" -> "skip next"; "pause" -> "pause"; else -> "stop"
                                }}",
                                "checkmark", primary = verb != "cancel", danger = verb == "cancel",
                                loading = busy, onClick = { act(sc.id, verb, who, money, sc) },
                            )
                            // Clearing the ask to null closes the panel without calling act.
                            MBtn("Not yet", quiet = true, loading = busy, onClick = { setAsk(null) })
                        }
                    }
                }
            }
        }
    }
}
