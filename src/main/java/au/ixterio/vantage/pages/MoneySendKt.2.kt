package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.SF
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.s
import au.ixterio.vantage.ui.sdp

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
    // Dashes and spaces kept while typing are stripped here; only these digit strings go to check
    // and save.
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
            MField(
                "",
                newAccount,
                { onAccount(it.filter { ch -> ch.isDigit() || ch == ' ' }.take(12)) },
                Modifier.fillMaxWidth(),
                numeric = true
            )
        }
    }
    // An empty field shows no warning; it falls through to the lookup branch, which shows nothing
    // below six digits.
    if (newBsb.isNotEmpty() && bsb.length !in 6..6) T(
        "A BSB is six digits.",
        Look.inter(12.5f),
        Look.warn,
        Modifier.padding(top = sdp(6f))
    )
    else {
        // A lookup is shown only while its key equals the current six digits, so a result for an
        // earlier BSB never labels the new one.
        val v = bankFor?.takeIf { bsb.length == 6 && it.first == bsb }
        if (v != null) {
            val (tone, words) = MoneySend.bankWords(v.second)
            Row(
                Modifier
                    .widthIn(max = sdp(420f))
                    .padding(top = sdp(8f)),
                horizontalArrangement = Arrangement.spacedBy(sdp(7f)),
                verticalAlignment = Alignment.Top
            ) {
                // "looking" shares the bank icon with "good" but takes the muted colour; any other
                // tone gets the warning icon.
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
    // Any message is shown whatever state the check is in.
    said?.let { Note(tool, it, Look.bad, Modifier.padding(top = sdp(12f))) }
    // These results mean no check ran, so saving sends no check id, sets the last flag, and waits
    // until noCheckOK is set.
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
        CheckCard(
            c,
            typed,
            Modifier.padding(top = sdp(14f)),
            kind = tool.kind,
            name = tool.name
        )
        // Names a different checker only when the result's checker is set and differs from this
        // tool's kind.
        c.by?.takeIf { it != tool.kind }
            ?.let { CheckedBy(it, c.byName) }
        Column(Modifier.padding(top = sdp(14f)), verticalArrangement = Arrangement.spacedBy(sdp(8f))) {
            when (c.result) {
                "close_match" -> {
                    // The "Use" button appears only when the bank returned a name; "Keep" is
                    // always offered.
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
        Box(Modifier.padding(top = sdp(18f)), contentAlignment = Alignment.TopStart) {
            MBtn(
                if (busy) "Checking the name…" else "Check the name",
                big = true,
                disabled = !ok || busy
            ) { check(bsb, acct) }
        }
        // Only the text before the first space of the tool name is shown, or the whole name if it
        // has no space.
        T(
            if (MoneySend.noNameCheck.contains(tool.kind))
                "${tool.name.substringBefore(" ")} can't check the name, so check the BSB and account number with them."
            else "Their bank checks the name against the account before anything is saved or paid.",
            Look.inter(12.5f), Look.ink3, Modifier.padding(start = sdp(4f), top = sdp(8f))
        )
    }
}
