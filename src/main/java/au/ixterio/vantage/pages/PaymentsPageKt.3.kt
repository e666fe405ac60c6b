package au.ixterio.vantage.pages

import androidx.compose.runtime.Composable
import java.util.Locale

@Composable
private fun LinkDetail(st: PS, k: StripePage.Link) {
    val w = linkWord(k)
    // With no amount the heading falls back to "Pay link".
    val amount = k.amount?.let { PW.money(it) } ?: "Pay link"
    // A null reusable is treated as single-use.
    val reach = if (k.reusable == true) "for anyone" else "for one " + st.clientWord.lowercase(Locale.ROOT)
    Detail(
        st,
        StripePage.Page(),
        "Pay link · " + reach,
        amount,
        w,
        listOfNotNull(k.who ?: "Anyone", k.what).joinToString(" · "),
        false,
        null,
        {
            k.url?.let { u ->
                MBtn("Copy link", "doc.on.doc") {
                    st.copy(u)
                    st.flash("Link copied.")
                }
            }
            // A null active counts as on, so only a link marked false loses the button; the source
            // must also allow "linkoff".
            if (k.active != false && st.can(k.src, "linkoff")) {
                MBtn("Turn the link off", "nosign") {
                    st.run("linkoff", mapOf("link" to k.id)) {
                        // Keep a note on the link so the detail page explains its new state
                        st.said[k.id] = "Turned off. It stays in Pay links, and it can't be paid any more."
                        "Link turned off."
                    }
                }
            }
            if (k.src == "stripe") {
                MBtn("Open in Stripe", "arrow.up.right.square") {
                    st.browse("https://dashboard.stripe.com/payment-links/" + k.id)
                }
            } else {
                MBtn("Open in " + outsideName(k.src), "arrow.up.right.square") {
                    st.browse(outsideUrl(k.src))
                }
            }
        },
        {
            st.said[k.id]?.let { MState(it) }
            // When a note from said is shown above, the section gets more top space (36 instead of
            // 6).
            MSection("Link info", null, if (st.said[k.id] == null) 6f else 36f, null) {
                MKvs(
                    listOf(
                        MKv("For", k.what ?: "A payment"),
                        MKv(
                            "Who",
                            k.who ?: "Anyone",
                            if (k.reusable == true) "Can be paid many times" else "Can be paid once"
                        ),
                        MKv(
                            "Link",
                            PW.host(k.url)?.let { "$it/…" } ?: "–",
                            if (k.active == false) "Turned off" else "Works until you turn it off"
                        )
                    )
                )
            }
        },
        {
            CustCard(
                k.who ?: "Anyone",
                if (k.who == null) "Anyone can pay it" else "The only one who can pay it",
                if (k.who == null) "link" else null
            )
            k.amount?.let { a ->
                if (k.src == "stripe") {
                    // Only Stripe links get a computed fee, so the net is the amount minus MS.fee
                    // of that amount.
                    MSideCard(
                        "You keep",
                        PW.money(a - MS.fee(a)),
                        "after Stripe's " + PW.money(MS.fee(a)) + " fee, when it's paid"
                    )
                } else {
                    // For other sources the fee isn't worked out, so the full amount is shown.
                    MSideCard(
                        "They pay",
                        PW.money(a),
                        StripePage.nameOf(k.src) + "'s fee comes off when it's paid"
                    )
                }
            }
        }
    )
}
