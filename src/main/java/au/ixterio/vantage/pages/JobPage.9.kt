/*
 * Draws a job's list card in Compose. RowsCard writes the heading, then picks the job's money
 * items or its plain rows from BoxJobs, lays each one out with JRow and puts Hair dividers between
 * them. An empty list shows Nothing's one-liner instead, which can push a ConnectedPage filtered
 * to the job's key when the job has an action. Taps read Nav.business only when they happen, so no
 * page opens while it is null.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import au.ixterio.vantage.shell.Nav
import au.ixterio.vantage.shell.PageStack
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/** A job's card: a heading line, then either the money items or the plain rows. */
@Composable
private fun RowsCard(job: BoxJobs.Job, source: String, heading: String, sub: String, compact: Boolean) {
    BCard {

        Row(
            Modifier.padding(
                start = sdp(20f), top = sdp(18f), end = sdp(20f), bottom = sdp(8f)
            ), horizontalArrangement = Arrangement.spacedBy(sdp(8f)), verticalAlignment = Alignment.Bottom
        ) {
            T(heading, Look.inter(17f, W.Bold, -0.2f), Look.ink)
            // The sub-heading is left out when empty, so spacedBy adds no gap for it.
            if (sub.isNotEmpty()) T(sub, Look.inter(12.5f), Look.ink3, Modifier.padding(bottom = 1.dp))
        }

        // Only kind "money" takes this branch; any other kind, null included, goes to the plain
        // rows.
        if (job.kind == "money") {

            // Money items, each noting the other sources it also shows up in.
            val items = job.items
                    .orEmpty()
            // On an empty list the source string becomes the empty-card text, and the loop below
            // draws nothing.
            if (items.isEmpty()) Nothing(job, source)
            items.forEachIndexed { i, x ->
                if (i > 0) Hair()

                val also = BoxJobs.alsoIn(x)
                // Nulls are dropped before joining, so a missing about or an empty also-in list
                // leaves no stray separator: source "a", about null and also-in ["b","c"] give
                // "name(a) · also in name(b), name(c)".
                val d = listOfNotNull(
                    name(x.source, job),
                    x.about,
                    if (also.isEmpty()) null
                    else "also in " + also.joinToString(", ", transform = remember(job) { { a: String -> name(a, job) } }),
                ).joinToString(" · ")
                // Without an order, opens stays null and the row is static; with one, the tap
                // handler is remembered per job and order.
                val order = x.order
                // Refunded and failed items draw their amount in the faint ink so they read as not
                // counted.
                JRow(
                    compact, x.source, x.heading, d, JW.`when`(x.at),
                    JW.status(x.status), JW.money(x.amount, x.currency, true),
                    if (x.status == "refunded" || x.status == "failed") Look.ink3 else Look.ink,
                    opens = order?.let { o ->
                        remember(job, o) {
                            {
                                // The business is read when the row is tapped.
                                val biz = Nav.business
                                // A tap with no business set at that moment does nothing.
                                if (biz != null) {
                                    PageStack.push(job.name) {
                                        CafeOrderPage(
                                            biz,
                                            o.id
                                        )
                                    }
                                }
                            }
                        }
                    },
                )
            }
        } else {

            // The board, the calendar and the staff diary.
            val rows = BoxJobs.rows(
                job
            )
            // Same empty handling as the money branch, with the source string as the text.
            if (rows.isEmpty()) Nothing(job, source)
            // Calendar and staff rows show their time in diary form.
            val diary = job.job == "calendar" || job.job == "staff"
            rows.forEachIndexed { i, r ->
                if (i > 0) Hair()

                // A null time becomes an empty string, a pill appears only when the row has a
                // badge, and tone "bad" colours the amount.
                JRow(
                    compact, r.source, r.title,

                    listOfNotNull(name(r.source, job), r.detail)
                        .joinToString(" · "), r.at?.let { if (diary) JW.diary(it) else JW.`when`(it) }.orEmpty(), r.badge?.to(JW.tone(r.tone)), r.amount.orEmpty(),

                    if (r.tone == "bad") Look.bad else Look.ink
                )
            }
        }
        // Bottom gap so the last row or empty line doesn't touch the card edge.
        Spacer(Modifier.height(sdp(10f)))
    }
}

/** A quiet one-liner inside the card for an empty card. */

@Composable
private fun Nothing(job: BoxJobs.Job, text: String) {
    Hair()
    // go is null when the job has no action, which hides the link on the right.
    val go: (() -> Unit)? =
        job.action?.let { a ->
            {

                // The business is read on tap, as in the money rows, and a null one pushes
                // nothing.
                val host = Nav.business
                if (host != null) PageStack.push("Connected") {
                    ConnectedPage(
                        host,
                        filter = job.key
                    )
                }
            }
        }

    Row(
        Modifier.fillMaxWidth().padding(
            horizontal = sdp(20f), vertical = sdp(14f)
        ), verticalAlignment = Alignment.CenterVertically
    ) {
        T(text, Look.inter(13f), Look.ink3, modifier = Modifier.weight(1f))
        // The link repeats the action text with an arrow, and tapping it runs go.
        if (go != null) T("${job.action}  →", Look.inter(12.5f, W.SemiBold), Look.ink, Modifier.noRipple {
            go.invoke()
        })
    }
}

/** A hairline inside the card, inset from the start by [inset]. */

@Composable
private fun Hair(inset: Float = 66f) = Box(Modifier
    .fillMaxWidth()
    .padding(start = sdp(inset))
    .height(0.5.dp)
    .background(Look.line))

/**
 * One row of a list card. [opens] makes the row clickable; it is static otherwise.
 */

@Composable
private fun JRow(
    compact: Boolean,
    kind: String,
    title: String,
    detail: String,
    at: String,
    status: Pair<String, Color>?,
    amount: String,
    amountColor: Color,
    opens: (() -> Unit)? = null,
) = Row(
    Modifier
        .fillMaxWidth()
        .then(
            if (opens != null) Modifier.noRipple {
                // Only clickable rows get the 58dp minimum height; static rows size to their
                // content.
                opens()
            }
                .defaultMinSize(
                    0.dp, 58.dp
                ) else Modifier
        )
        .padding(
            horizontal = sdp(20f), vertical = sdp(14f)
        ), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(sdp(14f))
) {
    // A kind missing from SOURCE_ICONS falls back to the bell icon.
    Icon(
        SOURCE_ICONS[kind] ?: at.iconic.phosphor.IconType.Bell, kind, Modifier.size(sdp(21f)), tint = Look.ink
    )
    Column(Modifier.weight(1f)) {
        T(
            title, Look.inter(
                14.5f, W.SemiBold, -0.1f
            ), maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        T(
            detail, Look.inter(12f), Look.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The status pill sits under the detail line only when a status is given.
        if (status != null) Row(Modifier.padding(top = 5.dp)) {
            Pill(
                status.first, Look.inter(10.5f, W.Bold, 0.4f), Color.White, status.second, compact = true
            )
        }
    }
    Column(horizontalAlignment = Alignment.End) {
        T(
            at, Look.inter(11f), Look.ink3
        )
        // An empty amount leaves only the time in the trailing column.
        if (amount.isNotEmpty()) T(
            amount, Look.inter(
                12f, W.SemiBold, -0.2f, numeric = true
            ), amountColor
        )
    }
}
