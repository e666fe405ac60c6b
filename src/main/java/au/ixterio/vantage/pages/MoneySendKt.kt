/*
 * Draws and drives a multi-step send-money page. The user picks one of their payees or own
 * accounts, or adds a payee by BSB and account number with a name check or by PayID, then enters
 * an amount and source account, confirms, and watches the payment settle; further tabs list
 * scheduled payments and past transfers. MoneySendPage remembers every piece of state as a
 * MutableState and hands those holders to top-level handlers, which change them in place, while
 * the step string chooses which section is drawn. Every change of step goes through go, which
 * cancels the transfer job and clears every open prompt before setting the step. The network
 * handlers shown here return early while the shared busy flag is set, and the payee book is always
 * read from the tool that saveToolNow picks.
 */
@file:JvmName("MoneySendKt")
@file:JvmMultifileClass

package au.ixterio.vantage.pages

import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.remember
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp
import au.ixterio.vantage.ui.softShadow
import androidx.compose.foundation.layout.width
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.s
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.text.style.TextDecoration
import au.ixterio.vantage.ui.press
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import au.ixterio.vantage.pages.MoneyAccounts.Tool
import au.ixterio.vantage.pages.MoneySend.Acct
import au.ixterio.vantage.pages.MoneySend.Leftover
import au.ixterio.vantage.pages.MoneySend.Payees
import au.ixterio.vantage.pages.MoneySend.To
import au.ixterio.vantage.pages.MoneySend.Transfer
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import java.time.YearMonth
import androidx.compose.foundation.layout.ColumnScope
import java.time.LocalDate
import java.util.Date

/** The details for one transfer: the payee, the amount large, the status pill,
 *  and a read of why when a reason is given. */
@Composable
private fun TransferPane(tr: MoneySend.Transfer, live: Boolean) {
    // The short bank name. With a kind, it goes through MoneySend.short with the tool name, or
    // with the kind itself when the tool name is null. Without a kind, it is the tool name, and
    // with neither it is the literal "the bank". It feeds the live line and is the fallback for
    // the From row below.
    val bank = tr.kind?.let { MoneySend.short(it, tr.toolName ?: it) } ?: tr.toolName ?: "the bank"
    Column(Modifier.widthIn(max = sdp(600f)).fillMaxWidth().padding(top = sdp(10f))) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(13f))) {
            Box {
                // The face gets an empty name when the transfer has none. The connector logo is
                // laid over its bottom-right corner, pushed 4 scaled units outward on both axes,
                // and only when the transfer carries a kind.
                PayeeFace(tr.name ?: "", 58f)
                tr.kind?.let {
                    Box(Modifier.align(Alignment.BottomEnd).offset(sdp(4f), sdp(4f))) { ConnectorLogo(it, sdp(24f)) }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(sdp(2f))) {
                T("To ${tr.name ?: "them"}", Look.inter(16f), Look.ink2, maxLines = 1)
                // A missing amount is formatted as zero and a missing currency as AUD, so a sparse
                // transfer still shows a money line instead of failing to draw.
                T(MoneyAccounts.money(tr.amount ?: 0.0, tr.currency ?: "AUD"),
                    Look.inter(40f, W.Black, -1.2f, true), Look.ink, maxLines = 1)
            }
        }
        Row(Modifier.padding(top = sdp(16f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(sdp(10f))) {
            StatusPill(tr, big = true)
            // The live hint needs both conditions: the transfer is not final and the caller passed
            // live. A final transfer never shows it, whatever live says.
            if (!tr.final && live) T("Live from $bank", Look.inter(12.5f), Look.ink3)
        }
        Column(Modifier.padding(top = sdp(20f)).fillMaxWidth()
            .softShadow(0.10f, 36f, 10f, sdp(18f))
            .background(Look.sheet, RoundedCornerShape(sdp(18f)))
            .padding(horizontal = sdp(22f), vertical = sdp(6f))) {
            // The words come from the transfer's own text, while the colour comes from
            // MoneySend.tint of the raw status, so the two can be changed independently.
            Kv("Status") { KvText(tr.words, MoneySend.tint(tr.status)) }
            // The Why row is skipped for a null, empty or whitespace-only reason. When it is
            // shown, the reason takes all remaining width and is right-aligned, so a long reason
            // wraps in its own column rather than under the label.
            tr.reason?.takeIf { it.isNotBlank() }?.let {
                Row(Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
                    verticalAlignment = Alignment.Top) {
                    T("Why", Look.inter(14f), Look.ink2)
                    T(it, lined(14.5f, W.Bold), Look.ink,
                        Modifier.weight(1f), textAlign = TextAlign.End)
                }
            }
            // Reference also needs non-blank text. When is added only when the transfer has a
            // timestamp, which MoneySend.stamp formats.
            tr.reference?.takeIf { it.isNotBlank() }?.let { Kv("Reference") { KvText(it) } }
            // From prefers the tool's full name and falls back to the short bank name worked out
            // at the top of this pane.
            Kv("From") { KvText(tr.toolName ?: bank) }
            tr.at?.let { Kv("When") { KvText(MoneySend.stamp(it)) } }
        }
    }
}

/**
 * Bank-account half of the new-payee form: BSB and account fields, a bank hint for a complete BSB,
 * then one of three states chosen by c, the check result. With no result, it shows the Check
 * button. With a result saying the check could not run, it asks for consent before saving. With
 * any other result, it shows the check card and the matching save choices. Raw typing goes back
 * through onBsb and onAccount, while check and save receive digit-only copies.
 */
@Composable
private fun BankPart(
    newBsb: String,
    newAccount: String,
    onBsb: (String) -> Unit,
    onAccount: (String) -> Unit,
    bankFor: Pair<String, MoneySend.Bank?>?,
    said: String?,
    tool: MoneyAccounts.Tool,
    c: MoneySend.Done?,
    typed: String,
    ok: Boolean,
    busy: Boolean,
    noCheckOK: Boolean,
    flip: () -> Unit,
    check: (String, String) -> Unit,
    useName: (String) -> Unit,
    save: (String, String, String?, Boolean) -> Unit
) {
    // These digit-only copies, not the typed text, are sent to check and save and compared with
    // bankFor: "062-000" becomes "062000".
    val bsb = newBsb.filter { it.isDigit() }
    val acct = newAccount.filter { it.isDigit() }
    Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
        Column(Modifier.width(sdp(140f))) {
            MLab("BSB")
            // Typed input keeps digits, dashes and spaces, up to the "000-000" length.
            MField(
                "000-000",
                newBsb,
                { onBsb(it.filter { ch -> ch.isDigit() || ch == '-' || ch == ' ' }.take(7)) },
                Modifier.fillMaxWidth(),
                numeric = true
            )
        }
        Column(Modifier.width(sdp(272f))) {
            MLab("Account number")
            // Account input keeps only digits and spaces, capped at 12 characters counting the
            // spaces, so "1234 5678 9012" is cut to "1234 5678 90".
            MField(
                "",
                newAccount,
                { onAccount(it.filter { ch -> ch.isDigit() || ch == ' ' }.take(12)) },
                Modifier.fillMaxWidth(),
                numeric = true
            )
        }
    }
    // The warning appears once anything is typed and the digit count is not exactly six. With the
    // 7-character cap, typing "062-00 01" is stored as "062-00 ", which holds five digits and
    // triggers it. An empty field shows no warning.
    if (newBsb.isNotEmpty() && bsb.length !in 6..6) T(
        "A BSB is six digits.",
        Look.inter(12.5f),
        Look.warn,
        Modifier.padding(top = sdp(6f))
    )
    else {
        // The bank hint appears only when the stored pair belongs to the six digits now in the
        // field. A lookup for an earlier BSB is therefore never shown against a new one.
        val v = bankFor?.takeIf { bsb.length == 6 && it.first == bsb }
        if (v != null) {
            // bankWords turns the found bank, which is null while the lookup is still running,
            // into a tone string and a line of text. The tones "good", "warn" and "looking" steer
            // the icon and colours below; any other tone gets the muted ink.
            val (tone, words) = MoneySend.bankWords(v.second)
            Row(
                Modifier
                    .widthIn(max = sdp(420f))
                    .padding(top = sdp(8f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(7f)),
                verticalAlignment = Alignment.Top
            ) {
                // The columns icon is used for "good" and "looking" and a warning icon for
                // anything else. Only "good" and "warn" get their own tint.
                SF(
                    if (tone == "good" || tone == "looking") "building.columns" else "exclamationmark.circle",
                    12f * s,
                    if (tone == "good") Look.good else if (tone == "warn") Look.warn else Look.ink3,
                    Modifier.padding(top = sdp(2f))
                )
                T(
                    words,
                    Look.inter(12.5f, W.Medium),
                    if (tone == "good") Look.ink2 else if (tone == "warn") Look.warn else Look.ink3
                )
            }
        }
    }
    // An error from the last action is shown under the fields, branded with the saving tool's
    // logo.
    said?.let { Note(tool, it, Look.bad, Modifier.padding(top = sdp(12f))) }
    // These two results mean no name check took place, so saving needs consent through
    // NoCheckCard. The button stays disabled until flip sets noCheckOK, and save is called with no
    // check id and noCheck true.
    if (c != null && c.result in setOf("temporarily_unavailable", "cannot_be_checked")) {
        NoCheckCard(typed, noCheckOK, flip)
        Box(Modifier.padding(top = sdp(14f)), contentAlignment = Alignment.TopStart) {
            MBtn(
                if (busy) "Saving…" else "Save without a check",
                disabled = busy || !noCheckOK
            ) { save(bsb, acct, null, true) }
        }
        T(
            "Nothing is paid yet.",
            Look.inter(12.5f),
            Look.ink3,
            Modifier.padding(start = sdp(4f), top = sdp(8f))
        )
    } else if (c != null) {
        // A finished check: the card sets the result against the typed name for the saving tool.
        CheckCard(
            c,
            typed,
            Modifier.padding(top = sdp(14f)),
            kind = tool.kind,
            name = tool.name
        )
        // CheckedBy is added only when the result names a kind that differs from the saving tool,
        // meaning another tool did the checking.
        c.by?.takeIf { it != tool.kind }
            ?.let { CheckedBy(it, c.byName) }
        Column(Modifier.padding(top = sdp(14f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            // close_match offers two saves carrying the same check id: adopt the bank's name when
            // the result has one, or keep the typed name. not_matched offers no save at all, only
            // advice. Every other result saves directly.
            when (c.result) {
                "close_match" -> {
                    // useName runs before save, so the form's name already holds the bank's
                    // version when save is called.
                    c.name?.let { real ->
                        MBtn(
                            if (busy) "Saving…" else "Use ${real}",
                            big = true,
                            disabled = busy
                        ) { useName(real); save(bsb, acct, c.id, false) }
                    }
                    MBtn(
                        "Keep $typed",
                        disabled = busy
                    ) { save(bsb, acct, c.id, false) }
                }

                "not_matched" -> T(
                    "Check the BSB and account number with them, then try again.",
                    lined(13.5f),
                    Look.ink2
                )

                else -> MBtn(
                    if (busy) "Saving…" else "Save and continue",
                    big = true,
                    disabled = busy
                ) { save(bsb, acct, c.id, false) }
            }
        }
        T("Nothing is paid yet.", Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f)))
    } else {
        // No result yet. The button needs ok, which the caller sets from a non-blank name, and it
        // passes the digit-only BSB and account to check.
        Box(Modifier.padding(top = sdp(18f)), contentAlignment = Alignment.TopStart) {
            MBtn(
                if (busy) "Checking the name…" else "Check the name",
                big = true,
                disabled = !ok || busy
            ) { check(bsb, acct) }
        }
        // For a kind listed in noNameCheck, the line names the tool by the first word of its name.
        // A tool named "Sample Pay" reads "Sample can't check the name…".
        T(
            if (MoneySend.noNameCheck.contains(tool.kind))
                "${tool.name.substringBefore(" ")} can't check the name, so check the BSB and account number with them."
            else "Their bank checks the name against the account before anything is saved or paid.",
            Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f))
        )
    }
}

/**
 * Two-way switch between paying a bank account and a PayID; pick receives true only for the PayID
 * side. When PayID is on and elsewhere is set, a line under it shows, by logo and name, the
 * connector that PayID payments leave from.
 */
@Composable
private fun PayIDSwitch(on: Boolean, elsewhere: Boolean, pick: (Boolean) -> Unit) {
    Box(Modifier.padding(top = sdp(8f))) {
        MSeg(listOf("bank" to "Bank account", "payid" to "PayID"), if (on) "payid" else "bank") { pick(it == "payid") }
    }
    if (on && elsewhere) Row(Modifier.padding(start = sdp(4f), top = sdp(8f)), horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
        ConnectorLogo("airwallex", sdp(18f))
        T("PayID payments go from Airwallex", Look.inter(12.5f, W.Semibold), Look.ink2)
    }
}

/** PayID entry field, with a hint line under it once something is typed and a link to
 *  switch between the client's phone and email PayIDs. */
@Composable
private fun PayIDField(pid: PayIDNew, onText: (String) -> Unit) {
    // r is the reading of the typed text, null when it is not a phone number, email or ABN. ph and
    // em are the phone and email PayIDs of pid.fromClient, when that is set.
    val r = pid.read
    val ph = pid.fromClient?.byPhone
    val em = pid.fromClient?.byEmail
    // Offer a swap only when the client has both a phone and an email PayID and the
    // current read is one of them: "use email instead" / "use phone instead".
    val swap: Pair<String, String>? = if (r == null || ph == null || em == null) null
        else when {
            // Matching is done on value, but the swap carries the other PayID's shown text.
            // Tapping the link sends that text through the same onText as typing.
            r.value == ph.value -> "Use email instead" to em.shown
            r.value == em.value -> "Use phone instead" to ph.shown
            else -> null
        }
    // Only speak about it once there's something typed.
    val show = pid.text.isNotBlank()
    MLab("Phone, email or ABN")
    MField("", pid.text, onText, Modifier.widthIn(max = sdp(420f)).fillMaxWidth())
    // The row appears when there is text to judge or a swap to offer. The weighted spacer keeps
    // the swap link at the right edge even when the hint is hidden.
    if (show || swap != null) {
        Row(Modifier.widthIn(max = sdp(420f)).fillMaxWidth()
                .padding(top = sdp(6f), start = sdp(4f), end = sdp(4f)),
            verticalAlignment = Alignment.CenterVertically) {
            // A null read turns the hint into the fixed warning in the warning colour. Otherwise
            // the read's own words are shown in muted ink.
            if (show) T(r?.words ?: "Not a phone number, email or ABN",
                Look.inter(12.5f), if (r == null) Look.warn else Look.ink3, maxLines = 1)
            Spacer(Modifier.weight(1f))
            swap?.let { (w, v) ->
                T(w, Look.inter(12.5f, W.Semibold).copy(textDecoration = TextDecoration.Underline), Look.ink,
                    Modifier.press { onText(v) }, 1)
            }
        }
    }
}

/**
 * Client picker with three states, following pid.clients and pid.unread. Loaded clients are
 * listed, filtered by the search text. A failed load, marked by unread, shows a warning note.
 * While neither is known, a grey box holds the space.
 */
@Composable
private fun ClientPick(pid: PayIDNew, tool: MoneyAccounts.Tool, pick: (MoneySend.Client) -> Unit) {
    /* The payee picker: a search box over the list of your clients who have a phone
     * number or an email. Tapping one hands it to [pick]. */
    T(
        "Clients with a phone number or email. Pick one to pay them by PayID.",
        lined(13.5f), Look.ink2, Modifier.padding(top = sdp(12f)),
    )
    // The search box writes straight into pid.search, the same field that handleBack clears when
    // the picker is closed.
    MSearch("Search clients", pid.search, { pid.search = it }, Modifier.padding(top = sdp(14f)).fillMaxWidth())
    val clients = pid.clients
    if (clients != null) {
        // MoneySend.matching narrows the list by the search text. An empty result is told apart:
        // no clients at all, or a search that matched none, in which case the search text is
        // quoted back.
        val shown = MoneySend.matching(clients, pid.search)
        if (shown.isNotEmpty()) Column(
            Modifier.padding(top = sdp(12f)).fillMaxWidth().background(Look.paper, RoundedCornerShape(sdp(18f))).padding(sdp(6f)),
            verticalArrangement = Arrangement.spacedBy(sdp(2f)),
        ) {
            // Each row hands the whole client to pick; this composable keeps no selection of its
            // own.
            shown.forEach { c -> WhoRow(null, c.title, c.reach, face = { PayeeFace(name = c.title, size = 46f) }, pick = { pick(c) }) }
        }
        else T(
            if (clients.isEmpty()) "None of your clients has a phone number or email yet."
            else "No client called ${pid.search}.",
            Look.inter(14f), Look.ink3, Modifier.padding(top = sdp(16f), start = sdp(4f)),
        )
    } else if (pid.unread) {
        Note(tool, "Your clients couldn't be read just now. Type their phone number or email instead.", Look.warn, Modifier.padding(top = sdp(12f)))
    } else Box(
        // Placeholder while the clients are still loading.
        Modifier.padding(top = sdp(12f)).fillMaxWidth().height(sdp(180f))
            .background(Look.paper.copy(alpha = 0.6f), RoundedCornerShape(sdp(18f)))
    )
}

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

        // A null list is treated as empty, so the "No scheduled payments." line also shows while
        // nothing has been read.
        val list = schedules.orEmpty()
        if (list.isEmpty()) {
            T("No scheduled payments.", Look.inter(14f), Look.ink3, Modifier.padding(top = sdp(8f)))
        }

        for (sc in list) {
            // Each schedule's money line is formatted once and reused in the confirmation text. A
            // missing amount reads as zero and a missing currency as AUD.
            val money = MoneyAccounts.money(sc.amount ?: 0.0, sc.currency ?: "AUD")
            val who = sc.name ?: "them"
            // While busy, every card is dimmed to 70% and all its buttons show loading, not just
            // the card being acted on.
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
                        // The From line joins the source account name and the short bank name,
                        // skipping whichever is null. The bank part comes from the kind through
                        // MoneySend.short, or from the tool name when there is no kind. With
                        // neither part it is just "From ".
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
                        // Paused takes precedence: a paused schedule shows only its Paused tag,
                        // even if a skip date is also set.
                        if (sc.paused) Tag("Paused", Look.warn)
                        else sc.skipping?.let { Tag("Skipping ${MoneySend.day(it)}", Look.ink2) }
                    }
                }

                Row(
                    Modifier.padding(start = sdp(59f)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(8f)),
                ) {
                    // A schedule with every set repeats and gets Pause or Resume, Skip next and
                    // Stop repeating; a one-off gets only Stop. Each button only records the
                    // schedule id and a verb through setAsk. Nothing is sent until the
                    // confirmation below is accepted.
                    if (sc.every != null) {
                        if (sc.paused) MBtn("Resume", "play.fill", compact = true, loading = busy, onClick = { setAsk(sc.id to "resume") })
                        else MBtn("Pause", "pause.fill", compact = true, loading = busy, onClick = { setAsk(sc.id to "pause") })
                        // Skip next is hidden while paused or while a skip is already pending, so
                        // at most one skip is asked for at a time.
                        if (!sc.paused && sc.skipping == null)
                            MBtn("Skip next", "forward.fill", compact = true, loading = busy, onClick = { setAsk(sc.id to "skip") })
                        MBtn("Stop repeating", "xmark", compact = true, loading = busy, onClick = { setAsk(sc.id to "cancel") })
                    } else {
                        MBtn("Stop", "xmark", compact = true, loading = busy, onClick = { setAsk(sc.id to "cancel") })
                    }
                }

                // Confirmation for the action picked on this schedule
                val pid = askSched?.takeIf { it.first == sc.id }
                // The confirmation opens only under the card whose id matches the pending pair. A
                // cancel uses the panel's bad style and a danger button, and the other verbs use
                // the primary style.
                if (pid != null) {
                    val verb = pid.second
                    MPanel(bad = verb == "cancel") {
                        // The final plural "s" is added only for repeating schedules. A one-off
                        // reads "Stop the … payment to …".
                        T(
                            when (verb) {
                                "resume" -> "Resume the $money payments to $who?"
                                "skip" -> "Skip the next $money payment to $who?"
                                "pause" -> "Pause the $money payments to $who?"
                                else -> "Stop the $money payment${if (sc.every != null) "s" else ""} to $who?"
                            }, Look.inter(15f, W.Bold), Look.ink)
                        // The skip explanation names the date from sc.next, the payment that would
                        // be dropped.
                        T(
                            when (verb) {
                                "resume" -> "Missed days aren't paid. The next one goes on its next day."
                                "skip" -> "Only ${MoneySend.day(sc.next)} is skipped. The one after keeps its date."
                                "pause" -> "Nothing is paid until you resume it."
                                else -> "Nothing more is paid. Payments already made stay as they are."
                            }, lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)))
                        Row(Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                            // Accepting hands the id, verb, payee name and formatted money to act.
                            // "Not yet" just clears the pair, which closes the prompt.
                            MBtn(
                                if (busy) "Working…" else "Yes, ${when (verb) {
                                    "resume" -> "resume"; "skip" -> "skip next"; "pause" -> "pause"; else -> "stop"
                                }}",
                                "checkmark", primary = verb != "cancel", danger = verb == "cancel",
                                loading = busy, onClick = { act(sc.id, verb, who, money, sc) },
                            )
                            MBtn("Not yet", quiet = true, loading = busy, onClick = { setAsk(null) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped option. When set, the pill is filled with the accent colour and the icon and label
 * switch to the on-accent colour. The label never wraps.
 */
@Composable private fun Op(icon: String, title: String, set: Boolean, onClick: () -> Unit) {
    Row(Modifier.height(sdp(38f)).background(if (set) Look.accent else Look.paper, CircleShape).press(onClick = onClick).padding(horizontal = sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(7f)), verticalAlignment = Alignment.CenterVertically) {
        SF(icon, 13f * s, if (set) Look.onAccent else Look.ink2)
        T(title, Look.inter(13.5f, W.Bold), if (set) Look.onAccent else Look.ink2, maxLines = 1, softWrap = false)
    }
}

/**
 * Large button. off fades it to 40% and disables the press; quiet swaps the accent background for
 * the plate colour. The label is size 16 at height 56 or more and size 15 below that, so height 48
 * gives 15.
 */
@Composable private fun BigBtn(title: String, off: Boolean = false, quiet: Boolean = false,
                                height: Float = 56f, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.height(sdp(height)).alpha(if (off) .4f else 1f)
        .background(if (quiet) Look.plate else Look.accent, RoundedCornerShape(sdp(14f))).press(enabled = !off, onClick = onClick),
        contentAlignment = Alignment.Center) {
        T(title, Look.inter(if (height >= 56f) 16f else 15f, W.Bold),
            if (quiet) Look.ink else Look.onAccent, maxLines = 1, softWrap = false)
    }
}

/** A full-width row with a label on the left and the given content pushed to the right. */
@Composable
internal fun Kv(key: String, content: @Composable () -> Unit) {
    // The weighted spacer lets the label keep its natural width and pushes short content to the
    // far right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = sdp(12f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        T(text = key, style = Look.inter(14f), color = Look.ink2, maxLines = 1)
        Spacer(Modifier.weight(1f))
        content()
    }
}

/** Bold single-line value, ellipsized; falls back to the default ink colour when no tint is given. */
@Composable
internal fun KvText(text: String, tint: Color? = null) {
    // Width is capped at 420 scaled units, so a long value is cut with an ellipsis instead of
    // crowding out the label in Kv.
    T(
        text = text,
        style = Look.inter(14.5f, W.Bold),
        color = tint ?: Look.ink,
        modifier = Modifier.widthIn(max = sdp(420f)),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** One payee card — an initials avatar (or own-account code) beside the name
 *  and detail line. */
@Composable
private fun ToCard(to: MoneySend.To, own: Boolean, modifier: Modifier) {
    // own marks one of the user's own accounts, whose circle shows its currency code rather than
    // the name's initials. The name is cut to one line, while the detail may wrap to two.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(sdp(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(sdp(38f))
                .background(Look.plate, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            T(
                if (own) to.currency else MoneyAccounts.initials(to.name),
                Look.inter(12f, W.Bold),
                Look.ink2, maxLines = 1,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            T(to.name, Look.inter(16f, W.Bold), Look.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            T(to.detail, Look.inter(12.5f), Look.ink3, maxLines = 2)
        }
    }
}

/** A rounded note row: the tool's connector logo beside a tinted line of text. */
@Composable
internal fun Note(tool: MoneyAccounts.Tool, text: String, tint: Color,
                 modifier: Modifier) {
    // Top alignment keeps the logo beside the first line when the text wraps. The logo comes from
    // the tool passed in, whatever produced the message.
    Row(
        modifier = modifier.fillMaxWidth()
            .background(Look.paper, RoundedCornerShape(sdp(16f)))
            .padding(sdp(14f)),
        horizontalArrangement = Arrangement.spacedBy(sdp(10f)),
        verticalAlignment = Alignment.Top,
    ) {
        ConnectorLogo(tool.kind, sdp(20f))
        T(text, lined(13.5f), tint)
    }
}

/**
 * The fade state of one staggered column of the page: its opacity and its
 * vertical offset. When [calm] is set the stagger delay [d] is skipped.
 */
private fun pageFade(
    tm: Double,
    at: Double,
    calm: Boolean,
    d: Double,
): Pair<Float, Float> {
    // With calm set, the delay is dropped and calm is passed through to RingMath.fade. For
    // example, at 200 with d 80 calls fade with 280 when calm is false and with 200 when it is
    // true.
    return RingMath.fade(tm, at + (if (calm) 0.0 else d), calm)
}

/** A column of the page, offset by [y] plus its fade offset and faded in. */
private fun Modifier.pageFadeModifier(
    tm: Double,
    at: Double,
    calm: Boolean,
    y: Float,
    d: Double,
): Modifier {
    // The first value becomes the alpha, and the second is added to the column's own offset before
    // scaling. For example, y 10 with a fade offset of 6 places the column at sdp(16).
    val (a, dy) = pageFade(tm, at, calm, d)
    return offset(y = sdp(y + dy)).alpha(a)
}

// Segment bounds for the eased base value.
private const val SETTLE_MS: Double = 350.0
private const val D: Double = 1500.0
/**
 * The value of RingMath.eo over seg(x, SETTLE_MS, D), scaled by 0.8.
 */
private fun easedBase(x: Double): Double =
    0.8 * RingMath.eo(RingMath.seg(x, SETTLE_MS, D))

/**
 * Each helper in this run reads or writes exactly one MutableState. A write schedules
 * recomposition of whatever read that state, so setting one from a handler is enough to redraw the
 * page.
 */
private fun setTick(tick: MutableState<Double>, d: Double) {
    tick.value = d
}

private fun getPayState(payState: MutableState<String?>): String? = payState.value

private fun setPayState(payState: MutableState<String?>, s: String?) {
    payState.value = s
}

private fun getPaidAt(paidAt: MutableState<String?>): String? = paidAt.value

private fun setPaidAt(paidAt: MutableState<String?>, s: String?) {
    paidAt.value = s
}

private fun getPollJob(pollJob: MutableState<Job?>): Job? = pollJob.value

private fun setPollJob(pollJob: MutableState<Job?>, j: Job?) {
    pollJob.value = j
}

private fun getFailWords(failWords: MutableState<String?>): String? = failWords.value

private fun setFailWords(failWords: MutableState<String?>, s: String?) {
    failWords.value = s
}

private fun getAskSched(askSched: MutableState<Pair<String, String>?>): Pair<String, String>? = askSched.value

private fun setAskSched(askSched: MutableState<Pair<String, String>?>, p: Pair<String, String>?) {
    askSched.value = p
}

private fun getTransfers(transfers: MutableState<List<MoneySend.Transfer>?>): List<MoneySend.Transfer>? = transfers.value

private fun setTransfers(transfers: MutableState<List<MoneySend.Transfer>?>, t: List<MoneySend.Transfer>?) {
    transfers.value = t
}

private fun getOpened(opened: MutableState<MoneySend.Transfer?>): MoneySend.Transfer? = opened.value

private fun setOpened(opened: MutableState<MoneySend.Transfer?>, t: MoneySend.Transfer?) {
    opened.value = t
}

private fun getOpenedFrom(openedFrom: MutableState<String>): String = openedFrom.value

private fun setOpenedFrom(openedFrom: MutableState<String>, s: String) {
    openedFrom.value = s
}

private fun getTJob(tJob: MutableState<Job?>): Job? = tJob.value

private fun setTJob(tJob: MutableState<Job?>, j: Job?) {
    tJob.value = j
}

private fun getOpenedLive(openedLive: MutableState<Boolean>): Boolean = openedLive.value

private fun setOpenedLive(openedLive: MutableState<Boolean>, b: Boolean) {
    openedLive.value = b
}

private fun getLeftovers(leftovers: MutableState<List<MoneySend.Leftover>>): List<MoneySend.Leftover> = leftovers.value

private fun setLeftovers(leftovers: MutableState<List<MoneySend.Leftover>>, l: List<MoneySend.Leftover>) {
    leftovers.value = l
}

private fun getRemoving(removing: MutableState<MoneySend.Leftover?>): MoneySend.Leftover? = removing.value

private fun setRemoving(removing: MutableState<MoneySend.Leftover?>, l: MoneySend.Leftover?) {
    removing.value = l
}

private fun getNoCheckOK(noCheckOK: MutableState<Boolean>): Boolean = noCheckOK.value

private fun setNoCheckOK(noCheckOK: MutableState<Boolean>, b: Boolean) {
    noCheckOK.value = b
}

private fun getNoCheckPayee(noCheckPayee: MutableState<String?>): String? = noCheckPayee.value

internal fun setNoCheckPayee(noCheckPayee: MutableState<String?>, s: String?) {
    noCheckPayee.value = s
}

/** flatten the cached payees of every tool into sendable accounts */
private fun accountsNow(
    tools: List<Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
): List<Acct> = tools.flatMap { t -> (got.value[t.kind]?.accounts ?: emptyList())
    .map { Acct(t.kind, t.name, it) } }

/** the tool owning the AUD account with the highest balance, preferring
 *  kinds that are name-checked; falls back to the first tool */
private fun saveToolNow(
    tools: List<Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
): Tool {
    // Only AUD accounts count, and name-checked kinds win first. With AUD balances of 900 in a
    // noNameCheck kind and 500 in a checked kind, the 500 account's tool is chosen. The highest
    // balance overall wins only when every AUD account is in noNameCheck.
    val aud = accountsNow(tools, got).filter { it.own.currency == "AUD" }
    val k = (aud.filter { it.kind !in MoneySend.noNameCheck }.maxByOrNull { it.own.balance }
        ?: aud.maxByOrNull { it.own.balance })?.kind
    // With no AUD account k is null and the first tool is returned, so tools must not be empty.
    // loadBook and MoneySendPage both return early on an empty list before reaching this.
    return tools.firstOrNull { it.kind == k } ?: tools[0]
}

/** source accounts for a destination: another account of the same tool and
 *  currency for an own account, or same-currency accounts whose kind the
 *  payee's way accepts */
private fun choices(
    tools: List<Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    t: To,
): List<Acct> = when (t) {
    is To.ToOwn -> accountsNow(tools, got).filter { it.kind == t.own.kind && it.own.currency == t.own.own.currency && it.own.id != t.own.own.id }
    is To.ToPayee -> accountsNow(tools, got).filter { it.own.currency == t.way.currency && t.way.payable(it.kind) }
}

// Fetches the payees of every money tool, sorts them into payees and failures,
// then loads the book, schedules, transfers and, with an Airwallex tool, the clients.
private suspend fun moneySendPageLoad(
    airwallex: MoneyAccounts.Tool?,
    pid: PayIDNew,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    unread: MutableState<List<String>>,
    problem: MutableState<String?>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
    schedules: MutableState<List<MoneySend.Schedule>>,
    transfers: MutableState<List<MoneySend.Transfer>?>,
    loaded: MutableState<Boolean>
) {
    // every tool is asked at once, then the answers are awaited in order
    val answers = coroutineScope {
        // Every request starts before any is awaited, so the wait is as long as the slowest tool.
        // Each result stays paired with its tool in the list's order. Inside coroutineScope, an
        // exception thrown by one request cancels the others.
        tools.map { t -> t to async { loadPayees(t) } }
            .map { (t, answer) -> t to answer.await() }
    }

    // Kinds that answered map to their payees. miss collects the short names of tools that failed,
    // for the banner, and cause keeps only the first failure's words in tool order.
    val have = mutableMapOf<String, MoneySend.Payees>()
    val miss = mutableListOf<String>()
    var cause: String? = null
    for ((t, answer) in answers) {
        when (answer) {
            is MoneySend.Answer.Ok -> have[t.kind] = answer.value
            is MoneySend.Answer.No -> {
                miss.add(MoneySend.short(t.kind, t.name))
                if (cause == null) cause = answer.words
            }
        }
    }
    // got and unread are replaced wholesale. The failure words become the page problem only when
    // no tool answered at all; a partial failure shows only through unread.
    got.value = have
    unread.value = miss
    problem.value = if (have.isEmpty()) cause else null

    // A book failure is shown only when nothing else set a problem, so "no tool answered" wins
    // over it.
    val owed = loadBook(tools, got, book, leftovers)
    if (owed != null) { if (problem.value == null) problem.value = owed }
    // A null schedules answer keeps the previous list, while transfers is assigned even when the
    // read gives null.
    MoneySend.schedules()?.let { schedules.value = it }
    transfers.value = MoneySend.transfers()

    // without an Airwallex tool there are no clients to load
    if (airwallex == null) { loaded.value = true; return }

    // pid.unread is true exactly when the client read returns null, which ClientPick turns into
    // its warning note. loaded is set on both paths, so the reading message always clears.
    val clients = MoneySend.clients()
    pid.clients = clients
    pid.unread = clients == null
    loaded.value = true
}

private fun removeLeftover(scope: CoroutineScope,
    busy: MutableState<Boolean>, said: MutableState<String?>, told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>, leftovers: MutableState<List<MoneySend.Leftover>>,
    tools: List<MoneyAccounts.Tool>, got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>, l: MoneySend.Leftover
) {
    // Taps are dropped while any guarded action runs. said and told are cleared so only this
    // removal's outcome is shown.
    if (busy.value) return
    busy.value = true; said.value = null; told.value = null
    val bank = MoneySend.short(l.kind, l.toolName ?: l.kind)
    scope.launch {
        // NonCancellable lets the removal finish even if the page's scope is cancelled while it is
        // under way.
        val r = withContext(NonCancellable) { MoneySend.takeOut(l, bank) }
        // The confirmation closes whatever the answer. On success the leftover is first dropped
        // from the local list by id, so it disappears before the book reload, whose own result is
        // not used here.
        removing.value = null
        when (r) {
            is MoneySend.Answer.Ok -> {
                leftovers.value = leftovers.value.filter { x -> x.id != l.id }
                told.value = r.value.note ?: "Taken out of ${bank}."
                loadBook(tools, got, book, leftovers)
            }
            is MoneySend.Answer.No -> said.value = r.words
        }
        // busy is released only after the reload, on the failure path too, so the buttons stay
        // disabled until the whole action ends.
        busy.value = false
    }
}

private fun check(
    scope: CoroutineScope,
    busy: MutableState<Boolean>, said: MutableState<String?>,
    newName: MutableState<String>, newBsb: MutableState<String>,
    newAccount: MutableState<String>, newBusiness: MutableState<Boolean>,
    tools: List<MoneyAccounts.Tool>, got: MutableState<Map<String, MoneySend.Payees>>,
    checked: MutableState<MoneySend.Done?>, noCheckOK: MutableState<Boolean>,
    bsb: String, account: String
) {
    if (busy.value) return
    busy.value = true; said.value = null
    // The name is trimmed for the check. set snapshots the raw fields as strings, so the answer
    // can be matched against the form once it arrives.
    val name0 = newName.value.trim()
    val set = listOf(newName.value, newBsb.value, newAccount.value,
        newBusiness.value.toString())
    // The checking tool is fixed now, from the accounts known before the call.
    val t = saveToolNow(tools, got)
    scope.launch {
        val r = withContext(NonCancellable) {
            checkAccount(t, name0, bsb, account, newBusiness)
        }
        // busy is cleared before the answer is judged, even when the answer is then discarded.
        busy.value = false
        when (r) {
            is MoneySend.Answer.Ok ->
                // Accept only if the form still holds what was checked.
                if (set == listOf(newName.value, newBsb.value,
                        newAccount.value, newBusiness.value.toString())) {
                    // Storing a result resets noCheckOK, so consent given for an earlier unchecked
                    // result does not carry over. If the name, BSB, account or business type
                    // changed during the call, even by one digit, the result is dropped without a
                    // message.
                    checked.value = r.value; noCheckOK.value = false
                }
            is MoneySend.Answer.No -> said.value = r.words
        }
    }
}

// Stamps the answer time (at least 1100 ms) and its outcome on a running clock.
internal fun answered(clock: MutableState<RingClock>, outcome: String) {
    // A clock that never started is left alone. The floor means a 400 ms answer is recorded as
    // 1100, while 2500 stays 2500.
    if (clock.value.start == null) return
    clock.value = clock.value.copy(answer = max(clock.value.elapsed(), 1100.0), outcome = outcome)
}

private fun markPaid(clock: MutableState<RingClock>) {
    // Only the first paid time is kept, so later paid reports do not move it. An unstarted clock
    // is skipped.
    if (clock.value.start != null && clock.value.paid == null) {
        clock.value = clock.value.copy(paid = clock.value.elapsed())
    }
}

// Polls the payment every 2 seconds, at most 30 times, until it is paid or has failed.
internal fun startPoll(
    scope: CoroutineScope, pollJob: MutableState<Job?>,
    payState: MutableState<String?>, clock: MutableState<RingClock>, paidAt: MutableState<String?>,
    kind: String, id: String, state: String?
) {
    // Any earlier poll is cancelled first, so two polls never write the same state.
    pollJob.value?.cancel()
    // Both "arrived" and "paid" start as "paid"; anything else, null included, starts as "on its
    // way".
    payState.value = if (state == "arrived" || state == "paid") "paid" else "on its way"
    // Already paid: the clock is stamped and no poll starts, so pollJob keeps the earlier job it
    // just cancelled.
    if (payState.value == "paid") { markPaid(clock); return }
    pollJob.value = scope.launch {
        // At most 30 reads, two seconds apart, about a minute in all. If none settles, the state
        // stays "on its way". A null payment or null state just waits for the next round.
        repeat(30) {
            kotlinx.coroutines.delay(2000)
            val p = MoneySend.payment(kind, id)
            val s = p?.state
            if (p != null && s != null) {
                // "paid" records the time and stamps the clock. "didn't go" and "sent back" are
                // stored as they are and end the poll. Any other state keeps polling.
                when (s) {
                    "paid" -> { payState.value = "paid"; paidAt.value = p.at; markPaid(clock); return@launch }
                    "didn't go", "sent back" -> { payState.value = s; return@launch }
                }
            }
        }
    }
}

/**
 * The account to send from: one of the choices that can cover the amount and suits the payee,
 * else any that can cover it, else the one holding the most.
 */
private fun best(
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    t: MoneySend.To
): MoneySend.Acct? {
    // A null amount counts as 0, so every account with a non-negative balance is treated as
    // enough.
    val list = choices(tools, got, t)
    val n = number ?: 0.0
    // For example, with an amount of 100 over accounts holding 50, 200 and 300, where the payee is
    // held in the 300 account's kind, that account wins. If the payee is in none, the 200 account
    // wins as the first that covers the amount. At 1000 none covers it and the 300 account, the
    // largest, is returned. No choices gives null.
    val enough = list.filter { it.own.balance >= n }
    (t as? MoneySend.To.ToPayee)?.let { p ->
        enough.firstOrNull { p.payee.isIn(it.kind) }?.let { return it }
    }
    return enough.firstOrNull() ?: list.maxByOrNull { it.own.balance }
}

private fun inkSwitchK(k: State<Float>): Float = k.value

private fun dayPickOpen(open: MutableState<Boolean>): Boolean = open.value

private fun setDayPickOpen(open: MutableState<Boolean>, z: Boolean) {
    open.value = z
}

private fun dayPickMonth(month: MutableState<YearMonth>): YearMonth = month.value

private fun setDayPickMonth(monthState: MutableState<YearMonth>, month: YearMonth) {
    monthState.value = month
}

private fun whoRowAt(at: MutableState<Offset>): Offset = at.value

private fun setWhoRowAt(at: MutableState<Offset>, offset: Offset) {
    at.value = offset
}

private fun whoRowMore(more: MutableState<Boolean>): Boolean = more.value

private fun setWhoRowMore(more: MutableState<Boolean>, z: Boolean) {
    more.value = z
}

private fun onTabClick(k: String, tab: MutableState<String>) {
    setTab(tab, k)
}

/** Drops any payment in progress and opens the transfers step, reloading the transfers. */
private fun onTransfersClick(
    scope: CoroutineScope,
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    tJob: MutableState<Job?>,
    to: MutableState<MoneySend.To?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
    transfers: MutableState<List<MoneySend.Transfer>?>
) {
    // Order matters. The payment in progress is reset and the open transfer job cancelled before
    // the step changes. The reload runs in a new coroutine afterwards, so the list fills in once
    // the step has switched.
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    tJob.value?.cancel()
    to.value = null
    go(
        tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo,
        choosing, cancelling, step, "transfers"
    )
    scope.launch { loadTransfers(transfers) }
}

/**
 * This and the neighbouring on… helpers only forward their arguments, reordered to the callee's
 * signature, to startEdit, setDeleting, pick and removePayee.
 */
private fun onEditPayee(
    py: MoneySend.Payee,
    w: MoneySend.Way,
    pid: PayIDNew,
    editing: MutableState<MoneySend.Payee?>,
    deleting: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    newAccount: MutableState<String>,
    newBsb: MutableState<String>,
    checked: MutableState<MoneySend.Done?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>
) {
    startEdit(
        pid, editing, deleting, newName, newBusiness, newAccount, newBsb, checked, tJob, said,
        told, removing, asking, askingSave, adding, addTo, addAfterNo, choosing, cancelling, step, py, w
    )
}

private fun onDeletePayee(py: MoneySend.Payee, deleting: MutableState<MoneySend.Payee?>) {
    setDeleting(deleting, py)
}

private fun onPickPayee(
    py: MoneySend.Payee,
    w: MoneySend.Way,
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    panel: MutableState<String?>,
    to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    later: MutableState<Boolean>,
    repeatOn: MutableState<Boolean>,
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    from: MutableState<MoneySend.Acct?>,
    files: SnapshotStateList<MoneySend.Attach>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    fileNote: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>
) {
    pick(
        pollJob, clock, done, payState, paidAt, failWords, key, amount, reference, panel,
        to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files, remitEmail,
        remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave, deleting,
        adding, addTo, addAfterNo, cancelling, step, py, w
    )
}

private fun onConfirmRemove(
    d: MoneySend.Payee,
    saveTool: MoneyAccounts.Tool,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    deleting: MutableState<MoneySend.Payee?>,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>
) {
    removePayee(saveTool, scope, busy, said, told, deleting, tools, got, book, leftovers, d)
}

// Clears the current payment and makes one of the user's own accounts the destination.
private fun chooseOwnAccount(
    o: MoneySend.Acct,
    pollJob: MutableState<Job?>,
    clock: MutableState<RingClock>,
    done: MutableState<MoneySend.Done?>,
    payState: MutableState<String?>,
    paidAt: MutableState<String?>,
    failWords: MutableState<String?>,
    key: MutableState<String>,
    amount: MutableState<String>,
    reference: MutableState<String>,
    panel: MutableState<String?>,
    to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    later: MutableState<Boolean>,
    repeatOn: MutableState<Boolean>,
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    from: MutableState<MoneySend.Acct?>,
    files: SnapshotStateList<MoneySend.Attach>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    fileNote: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
) {
    // The old payment is reset and the amount and reference emptied before pickTo. pickTo sets the
    // destination, picks the source and moves to the amount step. It gets null for the payee, so
    // no remittance email is filled.
    resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
    amount.value = ""
    reference.value = ""
    setPanel(panel, null)
    pickTo(
        to, fromChosen, choosing, later, repeatOn, number, tools, got, from, files, remitEmail,
        remitOn, remitMessage, fileNote, tJob, said, told, removing, asking, askingSave, deleting,
        adding, addTo, addAfterNo, cancelling, step, MoneySend.To.ToOwn(o), null,
    )
}

// Back: closes the PayID picker first, otherwise steps back one page (nothing while busy).
private fun handleBack(
    pid: PayIDNew,
    busy: MutableState<Boolean>,
    step: MutableState<String>,
    editing: MutableState<MoneySend.Payee?>,
    newName: MutableState<String>,
    newBsb: MutableState<String>,
    newAccount: MutableState<String>,
    newBusiness: MutableState<Boolean>,
    checked: MutableState<MoneySend.Done?>,
    panel: MutableState<String?>,
    tJob: MutableState<Job?>,
    openedFrom: MutableState<String>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
) {
    // Back does nothing while busy. On the new step, an open client picker is closed and its
    // search cleared, and that uses up the press.
    if (busy.value) return
    if (step.value == "new" && pid.picking) {
        pid.picking = false
        pid.search = ""
        return
    }
    if (step.value == "new") {
        // Leaving the new-payee step drops any edit in progress through leaveEdit before the step
        // changes.
        leaveEdit(pid, editing, newName, newBsb, newAccount, newBusiness, checked)
    }
    setPanel(panel, null)
    // A transfer returns to wherever it was opened from, once its loading job is cancelled.
    if (step.value == "transfer") {
        tJob.value?.cancel()
        tJob.value = null
        go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, openedFrom.value)
        return
    }
    // Review steps back to amount; every other step goes to who.
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, if (step.value == "review") "amount" else "who")
}

private fun pickFromAccount(
    o: MoneySend.Acct,
    top: MoneySend.Acct?,
    from: MutableState<MoneySend.Acct?>,
    fromChosen: MutableState<Boolean>,
    panel: MutableState<String?>,
) {
    from.value = o
    // fromChosen marks a manual choice only when it differs from the automatic best account.
    // Picking the suggested account again sets it back to false.
    fromChosen.value = o.id != top?.id
    setPanel(panel, null)
}

@Composable
private fun laterStartText(startDay: LocalDate?, later: MutableState<Boolean>) {
    // With later set, the chosen start day is shown; otherwise the text says the first payment
    // goes today.
    KvText(if (later.value) MoneySend.day(startDay!!) else "Today, the first one goes now")
}

@Composable
private fun ColumnScope.deletePayeeSection(
    d: MoneySend.Payee,
    saveTool: MoneyAccounts.Tool,
    scope: CoroutineScope,
    tools: List<MoneyAccounts.Tool>,
    busy: MutableState<Boolean>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    deleting: MutableState<MoneySend.Payee?>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
) {
    T("Delete ${d.name}?", Look.inter(15f, W.Bold), Look.ink)
    T("They come off your payees in Vantage and in every bank that has them. Payments already made stay as they are.", lined(13f), Look.ink2, Modifier.padding(top = sdp(4f)))
    Row(modifier = Modifier.padding(top = sdp(14f)), horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
        // This is the same removal onConfirmRemove runs. busy disables both buttons, and Cancel
        // only clears deleting, which hides this section.
        MBtn(if (busy.value) "Deleting…" else "Delete", "trash", danger = true, busy = busy.value, onClick = { removePayee(saveTool, scope, busy, said, told, deleting, tools, got, book, leftovers, d) })
        MBtn("Cancel", quiet = true, busy = busy.value, onClick = { setDeleting(deleting, null) })
    }
}

// ── Moving between the send page's steps ─────────────────────────────────

/** Goes to [to] ("who", "new", "amount", "review", "done", "transfer"), dropping what the last step was asking. */
internal fun go(
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
    to: String,
) {
    // The transfer job is cancelled first, so a transfer still loading cannot write into the next
    // step. Every prompt and message is cleared so nothing asked on one step carries into another,
    // and step is set last.
    tJob.value?.cancel(); tJob.value = null
    said.value = null; told.value = null; removing.value = null
    asking.value = false; askingSave.value = false; deleting.value = null
    adding.value = null; addTo.value = false; addAfterNo.value = false
    choosing.value = false; cancelling.value = null
    step.value = to
}

/**
 * Sends to [t]: picks the account to pay from (the one that covers the amount, in a tool that
 * holds the payee), fills the remittance from the payee's email, and goes to the amount step.
 */
internal fun pickTo(
    to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    later: MutableState<Boolean>,
    repeatOn: MutableState<Boolean>,
    number: Double?,
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    from: MutableState<MoneySend.Acct?>,
    files: SnapshotStateList<MoneySend.Attach>,
    remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>,
    remitMessage: MutableState<String>,
    fileNote: MutableState<String?>,
    tJob: MutableState<Job?>,
    said: MutableState<String?>,
    told: MutableState<String?>,
    removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>,
    askingSave: MutableState<Boolean>,
    deleting: MutableState<MoneySend.Payee?>,
    adding: MutableState<String?>,
    addTo: MutableState<Boolean>,
    addAfterNo: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>,
    step: MutableState<String>,
    t: MoneySend.To,
    py: MoneySend.Payee?,
) {
    to.value = t
    // best runs against the amount already typed, so that amount steers which account is
    // preselected. fromChosen is reset to mark the choice as automatic.
    from.value = best(number, tools, got, t)
    fromChosen.value = false
    later.value = false; repeatOn.value = false
    // Attachments and scheduling options from the previous destination are cleared. The remittance
    // is switched on only when the payee has an email, which also fills the address. An
    // own-account destination passes null and gets it off and empty.
    files.clear(); fileNote.value = null
    remitEmail.value = py?.email.orEmpty()
    remitOn.value = py?.email != null
    remitMessage.value = ""
    go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "amount")
}

/** Reads the payee book and the old payees left in the tools; the words of a failure, or null. */
internal suspend fun loadBook(
    tools: List<MoneyAccounts.Tool>,
    got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>,
    leftovers: MutableState<List<MoneySend.Leftover>>,
): String? {
    // No tools means no book to read; null here means no failure.
    if (tools.isEmpty()) return null
    val t = saveToolNow(tools, got)
    // The book comes from the tool that saveToolNow picks. On failure, book and leftovers keep
    // their previous values and the words are returned for the caller to show.
    return when (val a = MoneySend.book(t.kind, t.name)) {
        is MoneySend.Answer.Ok -> { book.value = a.value.payees; leftovers.value = a.value.leftovers; null }
        is MoneySend.Answer.No -> a.words
    }
}


// ── The send page ────────────────────────────────────────────────────────

/**
 * Send money: the payees and own accounts of every money tool, a new payee by BSB and account (its
 * name checked) or by PayID, paying now or later, scheduled payments and the transfers list. It
 * holds the page's state; the panes and handlers above draw and change it.
 */
@Composable
fun MoneySendPage(tools: List<MoneyAccounts.Tool>, back: () -> Unit) {
    // Every holder below is remembered, so it survives recomposition and can be passed by
    // reference to the handlers above, which change it in place.
    val scope = rememberCoroutineScope()
    val pid = remember { PayIDNew() }
    val got = remember { mutableStateOf<Map<String, MoneySend.Payees>>(emptyMap()) }
    val unread = remember { mutableStateOf<List<String>>(emptyList()) }
    val problem = remember { mutableStateOf<String?>(null) }
    val book = remember { mutableStateOf<List<MoneySend.Payee>>(emptyList()) }
    val leftovers = remember { mutableStateOf<List<MoneySend.Leftover>>(emptyList()) }
    val schedules = remember { mutableStateOf<List<MoneySend.Schedule>>(emptyList()) }
    val transfers = remember { mutableStateOf<List<MoneySend.Transfer>?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf("who") }
    val tab = remember { mutableStateOf("pay") }
    val to = remember { mutableStateOf<MoneySend.To?>(null) }
    val from = remember { mutableStateOf<MoneySend.Acct?>(null) }
    val fromChosen = remember { mutableStateOf(false) }
    val choosing = remember { mutableStateOf(false) }
    val later = remember { mutableStateOf(false) }
    val laterDay = remember { mutableStateOf(MoneySend.today().plusDays(1)) }
    val repeatOn = remember { mutableStateOf(false) }
    val every = remember { mutableStateOf("month") }
    val until = remember { mutableStateOf("never") }
    val untilDay = remember { mutableStateOf(MoneySend.today().plusMonths(6)) }
    val count = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val reference = remember { mutableStateOf("") }
    val key = remember { mutableStateOf(java.util.UUID.randomUUID().toString()) }
    val panel = remember { mutableStateOf<String?>(null) }
    val files = remember { mutableStateListOf<MoneySend.Attach>() }
    val remitEmail = remember { mutableStateOf("") }
    val remitOn = remember { mutableStateOf(false) }
    val remitMessage = remember { mutableStateOf("") }
    val fileNote = remember { mutableStateOf<String?>(null) }
    val tJob = remember { mutableStateOf<Job?>(null) }
    val said = remember { mutableStateOf<String?>(null) }
    val told = remember { mutableStateOf<String?>(null) }
    val removing = remember { mutableStateOf<MoneySend.Leftover?>(null) }
    val asking = remember { mutableStateOf(false) }
    val askingSave = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<MoneySend.Payee?>(null) }
    val adding = remember { mutableStateOf<String?>(null) }
    val addTo = remember { mutableStateOf(false) }
    val addAfterNo = remember { mutableStateOf(false) }
    val cancelling = remember { mutableStateOf<MoneySend.Schedule?>(null) }
    val busy = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<MoneySend.Payee?>(null) }
    val newName = remember { mutableStateOf("") }
    val newBsb = remember { mutableStateOf("") }
    val newAccount = remember { mutableStateOf("") }
    val newBusiness = remember { mutableStateOf(false) }
    val checked = remember { mutableStateOf<MoneySend.Done?>(null) }
    val noCheckOK = remember { mutableStateOf(false) }
    val checkId = remember { mutableStateOf<String?>(null) }
    val checkedPayee = remember { mutableStateOf<String?>(null) }
    val noCheckPayee = remember { mutableStateOf<String?>(null) }
    val bankFor = remember { mutableStateOf<Pair<String, MoneySend.Bank?>?>(null) }
    val opened = remember { mutableStateOf<MoneySend.Transfer?>(null) }
    val openedFrom = remember { mutableStateOf("who") }
    val openedLive = remember { mutableStateOf(false) }
    val sentWhen = remember { mutableStateOf("") }
    val pollJob = remember { mutableStateOf<Job?>(null) }
    val clock = remember { mutableStateOf(RingClock()) }
    val done = remember { mutableStateOf<MoneySend.Done?>(null) }
    val payState = remember { mutableStateOf<String?>(null) }
    val paidAt = remember { mutableStateOf<String?>(null) }
    val failWords = remember { mutableStateOf<String?>(null) }
    val askSched = remember { mutableStateOf<Pair<String, String>?>(null) }
    // When the page leaves the composition, the poll and transfer jobs are handed to
    // MoneySendPageDisposable.
    DisposableEffect(Unit) { MoneySendPageDisposable(pollJob, tJob) }
    val airwallex = tools.firstOrNull { it.kind == "airwallex" }
    // The load reruns whenever the tools list changes; an empty list loads nothing.
    LaunchedEffect(tools) {
        if (tools.isNotEmpty()) moneySendPageLoad(airwallex, pid, tools, got, unread, problem, book, leftovers, schedules, transfers, loaded)
    }
    // With no tools, only the back button and an empty message are drawn, and saveToolNow is never
    // reached.
    if (tools.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(start = sdp(30f), top = sdp(26f), end = sdp(30f))) {
            MBack("Money", back)
            MEmpty("No money tool can send yet", "Connect Airwallex, Revolut Business or Wise in Connected tools to pay from here.")
        }
        return
    }
    val saveTool = saveToolNow(tools, got)
    // The amount keeps only digits and dots before parsing. "$1,250.50" gives 1250.5, while
    // "1.2.3" or an empty field gives null.
    val number = amount.value.filter { it.isDigit() || it == '.' }.toDoubleOrNull()
    // sent is passed to the send flow. It increments MoneyAccounts.reloads and reloads the whole
    // page's data in the background.
    val sent = { MoneyAccounts.reloads++; scope.launch { moneySendPageLoad(airwallex, pid, tools, got, unread, problem, book, leftovers, schedules, transfers, loaded) }; Unit }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(start = sdp(30f), top = sdp(26f), end = sdp(30f), bottom = sdp(30f)),
        verticalArrangement = Arrangement.spacedBy(sdp(12f)),
    ) {
        // The top back button leaves the page from who and returns a transfer to openedFrom. Every
        // other step, review included, goes straight to who, unlike handleBack.
        MBack(if (step.value == "who") "Money" else "Back", {
            if (step.value == "who") back()
            else go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step,
                if (step.value == "transfer") openedFrom.value else "who")
        })
        problem.value?.let { MState(it, warn = true) }
        // Tools that failed to answer are named together in one plain line, separate from the
        // problem shown when none answered.
        if (unread.value.isNotEmpty()) MState("${MoneyAccounts.list(unread.value)} didn't answer just now.", plain = true)
        said.value?.let { MState(it, warn = true) }
        told.value?.let { MState(it) }
        when (step.value) {
            "new" -> NewPayeeStep(scope, pid, airwallex, saveTool, tools, got, book, leftovers, busy, noCheckOK, said, askingSave,
                newName, editing, newBusiness, newBsb, newAccount, checked, bankFor, tJob, told, removing, asking, deleting,
                adding, addTo, addAfterNo, choosing, cancelling, step, checkId, checkedPayee, noCheckPayee, to, fromChosen,
                later, repeatOn, number, from, files, remitEmail, remitOn, remitMessage, fileNote)
            "amount", "review" -> {
                val t = to.value
                // Reaching amount or review with no destination sends the page back to who and
                // stops drawing this pass; the state write brings the redraw.
                if (t == null) { step.value = "who"; return@Column }
                ToCard(t, t is MoneySend.To.ToOwn, Modifier.fillMaxWidth())
                MField("Amount", amount.value, { amount.value = it }, prefix = "$", digits = true, big = true)
                T("From", Look.inter(13f, W.Semibold), Look.ink2)
                // Each candidate account is a row. A tap passes best's current suggestion along,
                // so pickFromAccount can tell a manual choice from the automatic one.
                choices(tools, got, t).forEach { a ->
                    WhoRow(null, a.named, MoneyAccounts.money(a.own.balance, a.own.currency), on = from.value?.id == a.id) {
                        pickFromAccount(a, best(number, tools, got, t), from, fromChosen, panel)
                    }
                }
                MField("Reference", reference.value, { reference.value = it })
                MTick("Pay on a later day", later.value) { later.value = !later.value }
                // The quick choices are day counts: 1, 7 and 30 from today.
                if (later.value) DayPick(laterDay.value, MoneySend.today(), MoneySend.today().plusDays(1),
                    listOf("Tomorrow" to 1L, "In a week" to 7L, "In a month" to 30L)) { laterDay.value = it }
                MTick("Repeat it", repeatOn.value) { repeatOn.value = !repeatOn.value }
                if (repeatOn.value) {
                    MSeg(listOf("week" to "Weekly", "fortnight" to "Fortnightly", "month" to "Monthly"), every.value) { every.value = it }
                    MSeg(listOf("never" to "No end", "date" to "Until a day", "count" to "A number of times"), until.value) { until.value = it }
                    // A count is asked only for "count" and an end day only for "date"; "never"
                    // needs neither.
                    if (until.value == "count") MField("How many payments", count.value, { count.value = it }, digits = true)
                    if (until.value == "date") DayPick(untilDay.value, MoneySend.today(), laterDay.value,
                        listOf("In 3 months" to 91L, "In 6 months" to 182L, "In a year" to 365L)) { untilDay.value = it }
                }
                // Remittance options exist only for a payee, never for a move between own
                // accounts.
                if (t is MoneySend.To.ToPayee) {
                    MTick("Email a remittance", remitOn.value) { remitOn.value = !remitOn.value }
                    if (remitOn.value) {
                        MField("Their email", remitEmail.value, { remitEmail.value = it })
                        MField("A message (optional)", remitMessage.value, { remitMessage.value = it })
                        files.forEach { f -> Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                            T(f.name, Look.inter(13f), Look.ink2); MBtn("Remove", small = true) { files.remove(f) }
                        } }
                        fileNote.value?.let { MState(it, warn = true) }
                        // The attach button disappears once MAX_FILES files are attached. A picked
                        // file over MAX_BYTES is refused with the TOO_BIG note, while an accepted
                        // one is read fully into memory and clears any earlier note. A cancelled
                        // dialog changes nothing.
                        if (files.size < MoneySend.MAX_FILES) MBtn("Attach a file", "paperclip", small = true) {
                            pickRemitFile()?.let { f ->
                                if (f.length() > MoneySend.MAX_BYTES) fileNote.value = MoneySend.TOO_BIG
                                else { fileNote.value = null; files.add(MoneySend.Attach(f.name, f.readBytes())) }
                            }
                        }
                    }
                }
                val f = from.value
                // payTool is the tool owning the chosen source account. scheduling means either a
                // later day or a repeat, and startDay is today unless a later day is set.
                val payTool = f?.let { a -> tools.firstOrNull { it.kind == a.kind } }
                val scheduling = later.value || repeatOn.value
                val startDay = if (later.value) laterDay.value else MoneySend.today()
                if (step.value == "amount") Row {
                    // Review stays off until the amount parses to more than zero and a source
                    // account exists.
                    MBtn("Review", main = true, off = number == null || number <= 0.0 || f == null) {
                        continueToReview(key, panel, tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step)
                    }
                } else if (payTool != null && number != null) {
                    // For example, a payment to Sam reads "<money> to Sam, <day>" when scheduled
                    // and "<money> to Sam, now" otherwise.
                    val words = "${MoneyAccounts.money(number, t.currency)} to ${t.name}" +
                        if (scheduling) ", ${MoneySend.day(startDay)}" else ", now"
                    // Review has three states. With adding set and a payee destination, the
                    // add-to-tool confirmation is shown. With asking set, the final send prompt is
                    // shown. Otherwise Pay hands busy, the destination, the tool and the adding
                    // and asking holders to checkPayeeOnStart.
                    if (adding.value != null && t is MoneySend.To.ToPayee) Column {
                        confirmAddContent(t, adding.value ?: payTool.name, payTool, startDay, scope, scheduling, sent, tools, number,
                            busy, addAfterNo, adding, addTo, asking, to, from, said, clock, files, reference, key, noCheckPayee, checkId,
                            checkedPayee, remitEmail, remitOn, remitMessage, repeatOn, every, until, untilDay, count, failWords, done,
                            sentWhen, step, pollJob, payState, paidAt, got, book, leftovers, schedules)
                    } else if (asking.value) {
                        T("Send $words?", Look.inter(15f, W.Bold), Look.ink)
                        Row(horizontalArrangement = Arrangement.spacedBy(sdp(8f))) {
                            MBtn(if (busy.value) "Sending…" else "Yes, send it", "paperplane", main = true, off = busy.value) {
                                send(payTool, startDay, scope, to, from, busy, said, clock, files, scheduling, sent, reference, key, addTo,
                                    noCheckPayee, checkId, checkedPayee, remitEmail, remitOn, remitMessage, repeatOn, every, until,
                                    untilDay, count, failWords, done, sentWhen, step, pollJob, payState, paidAt, tools, got, book,
                                    leftovers, schedules, asking, adding, addAfterNo, number)
                            }
                            MBtn("Not yet", quiet = true) { asking.value = false }
                        }
                    } else Row {
                        MBtn("Pay $words", "paperplane", main = true) {
                            checkPayeeOnStart(busy.value, t, payTool, said, addTo, addAfterNo, adding, asking)
                        }
                    }
                }
            }
            "done" -> {
                val d = done.value
                // Title priority: a failure beats a scheduled result, which beats paid, and
                // anything else is still on its way.
                T(when {
                    failWords.value != null -> "It didn't go"
                    d?.done == "scheduled" -> "Scheduled"
                    payState.value == "paid" -> "Paid"
                    else -> "On its way"
                }, Look.inter(24f, W.Bold), Look.ink)
                failWords.value?.let { MState(it, warn = true) }
                d?.note?.let { MState(it, plain = true) }
                d?.next?.let { T("Next payment ${MoneySend.day(it)}", Look.inter(13.5f), Look.ink2) }
                MoneySend.doneRemit(d?.remitTo, d?.remitState)?.let { T(it, Look.inter(13.5f), Look.ink2) }
                paidAt.value?.let { T("Paid ${MoneySend.stamp(it)}", Look.inter(13.5f), Look.ink2) }
                Row {
                    MBtn("Done", main = true) {
                        // Done resets the payment, then clears the destination, amount and
                        // reference before returning to who.
                        resetPay(pollJob, clock, done, payState, paidAt, failWords, key)
                        to.value = null; amount.value = ""; reference.value = ""
                        go(tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo, choosing, cancelling, step, "who")
                    }
                }
            }
            "transfer" -> opened.value?.let { TransferPane(it, openedLive.value) }
            else -> {
                MTop(eyebrow = "Money", title = "Send money") {
                    MBtn("New payee", "plus", main = true) {
                        startNew(pollJob, clock, done, payState, paidAt, failWords, key, pid, editing, newName, newBsb, newAccount,
                            newBusiness, checked, to, tJob, said, told, removing, asking, askingSave, deleting, adding, addTo,
                            addAfterNo, choosing, cancelling, step)
                    }
                }
                // Each switch to the Transfers tab also reloads the transfers.
                MSeg(listOf("pay" to "Pay", "scheduled" to "Scheduled", "transfers" to "Transfers"), tab.value) { onTabClick(it, tab); if (it == "transfers") scope.launch { loadTransfers(transfers) } }
                if (!loaded.value) MState("Reading your payees…", plain = true)
                when (tab.value) {
                    "scheduled" -> ScheduledPane(saveTool, schedules.value, said.value, told.value, busy.value, askSched.value,
                        { askSched.value = it }) { id, verb, _, _, sc ->
                        scheduleVerb(scope, busy, said, told, askSched, schedules, saveTool, id, verb, sc)
                    }
                    "transfers" -> TransfersPane(transfers.value) { t ->
                        openTransfer(scope, tJob, opened, openedFrom, openedLive, said, told, step, transfers, t, "who")
                    }
                    else -> {
                        deleting.value?.let { d -> Column { deletePayeeSection(d, saveTool, scope, tools, busy, said, told, deleting, got, book, leftovers) } }
                        val own = accountsNow(tools, got)
                        // Moves between own accounts are offered only with at least two accounts,
                        // since a single account has nowhere to move to.
                        if (own.size > 1) {
                            T("Between your accounts", Look.inter(13f, W.Semibold), Look.ink2)
                            own.forEach { o ->
                                WhoRow(null, o.named, MoneyAccounts.money(o.own.balance, o.own.currency), icon = "arrow.left.arrow.right") {
                                    chooseOwnAccount(o, pollJob, clock, done, payState, paidAt, failWords, key, amount, reference, panel, to,
                                        fromChosen, choosing, later, repeatOn, number, tools, got, from, files, remitEmail, remitOn,
                                        remitMessage, fileNote, tJob, said, told, removing, asking, askingSave, deleting, adding, addTo,
                                        addAfterNo, cancelling, step)
                                }
                            }
                        }
                        T("Your payees", Look.inter(13f, W.Semibold), Look.ink2)
                        if (loaded.value && book.value.isEmpty()) MEmpty("No payees yet", "Add one with New payee.")
                        // There is one row per way of each payee, so a payee with a bank account
                        // and a PayID appears twice. Tapping a row pays by that way.
                        book.value.forEach { py ->
                            py.ways.forEach { w ->
                                WhoRow(mInitials(py.name), py.name, w.shown, menu = listOf(
                                    MItem("Edit", "pencil", onRun = {
                                        startEdit(pid, editing, deleting, newName, newBusiness, newAccount, newBsb, checked, tJob, said, told,
                                            removing, asking, askingSave, adding, addTo, addAfterNo, choosing, cancelling, step, py, w)
                                    }),
                                    MItem("Delete", "trash", bad = true, onRun = { deleting.value = py }),
                                )) {
                                    pick(pollJob, clock, done, payState, paidAt, failWords, key, amount, reference, panel, to, fromChosen,
                                        choosing, later, repeatOn, number, tools, got, from, files, remitEmail, remitOn, remitMessage,
                                        fileNote, tJob, said, told, removing, asking, askingSave, deleting, adding, addTo, addAfterNo,
                                        cancelling, step, py, w)
                                }
                            }
                        }
                        // The leftovers pane appears only when leftovers exist; removing holds the
                        // one awaiting confirmation.
                        if (leftovers.value.isNotEmpty()) LeftoversPane(saveTool, leftovers.value, said.value, told.value, busy.value,
                            removing.value, { removing.value = it }) { l ->
                            removeLeftover(scope, busy, said, told, removing, leftovers, tools, got, book, l)
                        }
                    }
                }
            }
        }
    }
}

// The new payee step: a name, then a bank account by BSB with its name checked, or a PayID.
@Composable
private fun NewPayeeStep(
    scope: CoroutineScope, pid: PayIDNew, airwallex: MoneyAccounts.Tool?, saveTool: MoneyAccounts.Tool,
    tools: List<MoneyAccounts.Tool>, got: MutableState<Map<String, MoneySend.Payees>>,
    book: MutableState<List<MoneySend.Payee>>, leftovers: MutableState<List<MoneySend.Leftover>>,
    busy: MutableState<Boolean>, noCheckOK: MutableState<Boolean>, said: MutableState<String?>,
    askingSave: MutableState<Boolean>, newName: MutableState<String>, editing: MutableState<MoneySend.Payee?>,
    newBusiness: MutableState<Boolean>, newBsb: MutableState<String>, newAccount: MutableState<String>,
    checked: MutableState<MoneySend.Done?>, bankFor: MutableState<Pair<String, MoneySend.Bank?>?>,
    tJob: MutableState<Job?>, told: MutableState<String?>, removing: MutableState<MoneySend.Leftover?>,
    asking: MutableState<Boolean>, deleting: MutableState<MoneySend.Payee?>, adding: MutableState<String?>,
    addTo: MutableState<Boolean>, addAfterNo: MutableState<Boolean>, choosing: MutableState<Boolean>,
    cancelling: MutableState<MoneySend.Schedule?>, step: MutableState<String>, checkId: MutableState<String?>,
    checkedPayee: MutableState<String?>, noCheckPayee: MutableState<String?>, to: MutableState<MoneySend.To?>,
    fromChosen: MutableState<Boolean>, later: MutableState<Boolean>, repeatOn: MutableState<Boolean>, number: Double?,
    from: MutableState<MoneySend.Acct?>, files: SnapshotStateList<MoneySend.Attach>, remitEmail: MutableState<String>,
    remitOn: MutableState<Boolean>, remitMessage: MutableState<String>, fileNote: MutableState<String?>,
) {
    // The bank behind a full BSB is looked up as it is typed.
    LaunchedEffect(newBsb.value) {
        // Only a complete six-digit BSB is looked up, and only when it differs from the last one
        // stored. The pair is first set with a null bank so the hint can show the lookup is
        // pending, then replaced by the answer. Changing the field restarts this effect and
        // cancels a lookup that is still running.
        val b = newBsb.value.filter(Char::isDigit)
        if (b.length == 6 && bankFor.value?.first != b) { bankFor.value = b to null; bankFor.value = b to MoneySend.bank(b) }
    }
    // save forwards everything to addPayee. With PayID on, it also passes the trimmed PayID text;
    // otherwise it passes null.
    val save: (String, String, String?, Boolean) -> Unit = { bsb, account, check, noCheck ->
        addPayee(airwallex, saveTool, scope, busy, noCheckOK, said, askingSave, newName, editing, newBusiness, pid, tools, got,
            book, leftovers, newBsb, newAccount, checked, tJob, told, removing, asking, deleting, adding, addTo, addAfterNo,
            choosing, cancelling, step, checkId, checkedPayee, noCheckPayee, to, fromChosen, later, repeatOn, number, from,
            files, remitEmail, remitOn, remitMessage, fileNote, bsb, account, check, noCheck, if (pid.on) pid.text.trim() else null)
    }
    MTop(eyebrow = "Send money", title = if (editing.value != null) "Change ${editing.value?.name}" else "New payee")
    // Every field change goes through edited, together with the check result, busy, askingSave and
    // noCheckOK.
    MField("Their name, as their bank has it", newName.value, { newName.value = it; edited(checked, busy, askingSave, noCheckOK) })
    MSeg(listOf("person" to "A person", "business" to "A business"), if (newBusiness.value) "business" else "person") {
        newBusiness.value = it == "business"; edited(checked, busy, askingSave, noCheckOK)
    }
    // The PayID switch appears only when the airwallex parameter is non-null. Without it the bank
    // form is always used, even if pid.on was left true.
    if (airwallex != null) PayIDSwitch(pid.on, false) { pid.on = it; edited(checked, busy, askingSave, noCheckOK) }
    if (pid.on && airwallex != null) {
        PayIDField(pid) { pid.text = it; edited(checked, busy, askingSave, noCheckOK) }
        val c = checked.value
        // PayIDActions receives the trimmed name and whether it is non-blank, whether the PayID
        // reads, and whether an edited payee's PayID is unchanged and unchecked. It also gets
        // whether a check result exists, plus the consent flag and busy. A PayID save sends an
        // empty BSB and account.
        PayIDActions(newName.value.trim(), newName.value.isNotBlank(), pid.read != null,
            editing.value != null && c == null && pid.edited == pid.text, c != null, noCheckOK.value, busy.value,
            { noCheckOK.value = !noCheckOK.value },
            { checkPayID(airwallex, pid, scope, busy, said, newName, newBusiness, checked, noCheckOK) }) { noCheck ->
            save("", "", checked.value?.id, noCheck)
        }
    } else {
        BankPart(newBsb.value, newAccount.value, { newBsb.value = it; edited(checked, busy, askingSave, noCheckOK) },
            { newAccount.value = it; edited(checked, busy, askingSave, noCheckOK) }, bankFor.value, said.value, saveTool,
            checked.value, newName.value.trim(), newName.value.isNotBlank(), busy.value, noCheckOK.value,
            { noCheckOK.value = !noCheckOK.value },
            { bsb, account -> check(scope, busy, said, newName, newBsb, newAccount, newBusiness, tools, got, checked, noCheckOK, bsb, account) },
            { newName.value = it }, save)
    }
}

/** Pauses, resumes, skips or stops a scheduled payment, then reads the schedules again. */
private fun scheduleVerb(
    scope: CoroutineScope, busy: MutableState<Boolean>, said: MutableState<String?>, told: MutableState<String?>,
    askSched: MutableState<Pair<String, String>?>, schedules: MutableState<List<MoneySend.Schedule>>,
    tool: MoneyAccounts.Tool, id: String, verb: String, sc: MoneySend.Schedule,
) {
    // Guarded by busy like the other actions; said and told are cleared before the call.
    if (busy.value) return
    busy.value = true; said.value = null; told.value = null
    scope.launch {
        // The schedule's own kind and tool name are used when present, falling back to the pane's
        // tool. The verb is both the action and the last path part, as in schedules/<id>/pause.
        val r = MoneySend.act(sc.kind ?: tool.kind, sc.toolName ?: tool.name, verb, emptyMap(), "schedules/$id/$verb")
        // busy and the pending confirmation are cleared as soon as the answer arrives, before its
        // message is set.
        busy.value = false; askSched.value = null
        when (r) {
            is MoneySend.Answer.Ok -> told.value = r.value.note
            is MoneySend.Answer.No -> said.value = r.words
        }
        // The schedules are read again whatever the answer, so a failed action still refreshes the
        // list; a null read keeps the old one.
        MoneySend.schedules()?.let { schedules.value = it }
    }
}

// A file for the remittance, picked on this computer.
private fun pickRemitFile(): java.io.File? {
    // An AWT load dialog with no owner frame; making it visible blocks until the user closes it.
    val d = java.awt.FileDialog(null as java.awt.Frame?, "Pick a file to send with the remittance", java.awt.FileDialog.LOAD)
    d.isVisible = true
    // files is empty when the dialog is cancelled, which gives null; only the first picked file is
    // used.
    return d.files.firstOrNull()
}
