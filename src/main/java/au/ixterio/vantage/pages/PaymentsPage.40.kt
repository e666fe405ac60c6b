package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import au.ixterio.vantage.ui.sdp
import java.util.Locale
import kotlin.math.round

/**
 * The refund box.
 *
 * Two moves and nothing more: all of it, or part of it. A field only shows for "part of it".
 */
@Composable
internal fun RefundPanel(
    in_: StripePage.Pay,
    st: PS,
    left: Double,
    whys: List<String>,
) {
    // "All of it" is picked while the amount field holds exactly what's left.
    val all = st.amountText == PW.f2(left)
    // Text that doesn't parse counts as 0.0, which keeps the refund button disabled.
    val amount = if (all) left else (st.amountText.toDoubleOrNull() ?: 0.0)
    val other = st.reason == "Other"
    // For "Other" a blank custom reason trims to empty, which also disables the button.
    val why = if (other) st.custom.trim() else st.reason

    MPanel {
        val who = PW.first(in_.who)
        MLab("Refund to $who's ${in_.card ?: "card"}", first = true)
        Row(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalAlignment = Alignment.Top) {
            // The selection comes from the field text, so writing the exact two-decimal left is
            // what picks this chip.
            MChip("All of it · ${PW.money(left)}", all, true) { st.amountText = PW.f2(left) }
            // Tapping "Part of it" only pre-fills while "All of it" is picked, with half of what's
            // left rounded to whole dollars: 45.50 gives "23". kotlin.math.round rounds ties to
            // even, so a left of 1.00 gives "0", which disables the button.
            MChip("Part of it", !all, true) { if (all) st.amountText = String.format(Locale.ROOT, "%.0f", round(left / 2)) }
        }

        if (!all) {
            MField(
                "$0.00", st.amountText, { st.amountText = it },
                Modifier.width(sdp(160f)).padding(top = sdp(8f)), true, mono = true,
            )
        }

        MLab("Why")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(sdp(6f)), verticalArrangement = Arrangement.spacedBy(sdp(6f))) {
            whys.forEach { w -> MChip(w, st.reason == w, true) { st.reason = w } }
        }

        if (other) {
            MField(
                "Write the reason, for example: wrong colour sent", st.custom, { st.custom = it },
                Modifier.widthIn(max = sdp(420f)).fillMaxWidth().padding(top = sdp(8f)), true,
            )
        }

        Box(Modifier.padding(top = sdp(8f))) { MHint("Only the owner can refund.") }
        MHint(
            "A refund can't be taken back once it's sent. It reaches ${PW.first(in_.who)} in 5 to 10 " +
                "business days, and Stripe keeps its ${PW.money(in_.fee ?: MS.fee(in_.amount))} fee.",
            top = true,
        )

        MButtons {
            MBtn(
                if (st.busy) "Refunding…" else "Refund ${PW.money(amount)}",
                "arrow.uturn.backward", true,
                disabled = st.busy || amount <= 0.0 || why.isEmpty(),
            ) {
                st.run(
                    "refund",
                    mapOf("charge" to in_.id, "amount" to amount, "reason" to why),
                ) {
                    st.said[in_.id] = "Refunded ${PW.money(amount)} to ${PW.first(in_.who)}'s " +
                        "${in_.card ?: "card"}. It reaches them in 5 to 10 business days."
                    "Refunded ${PW.money(amount)}."
                }
            }
            MBtn("Cancel", quiet = true) { st.panel = null; st.problem = null }
        }
    }
}
