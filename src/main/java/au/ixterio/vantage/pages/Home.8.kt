/*
 * Renders the home page from one fetched "home" payload, wrapping everything in PageShell with a
 * refresh action and a header note computed by homeNote. Once data arrives, it shows an optional
 * up-next item, then the morning, clients, jobs and today sections, an ask bar and a footer, while
 * section leads switch Nav.tab.
 */
package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import au.ixterio.vantage.shell.money
import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.theme.W
import au.ixterio.vantage.ui.BCount
import au.ixterio.vantage.ui.BHairline
import au.ixterio.vantage.ui.BSectionTitle
import au.ixterio.vantage.ui.ClientMark
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.sdp

/* ---- home page ---- */
@Composable
fun HomePage() {
    // The fetch handle supplies both the data read below and the reload used on refresh.
    val f = useFetch { apiData<HomePayload>("home") }
    PageShell("Home", f, "", onRefresh = { f.reload() }, note = homeNote(f.data?.d)) {
        // Nothing below renders until the payload has loaded.
        val d = f.data ?: return@PageShell
        val up = d.upNext
        if (up != null) {
            Box(modifier = Modifier.padding(bottom = sdp(12.0F), start = sdp(24.0F))) {
                HomeEyebrow(
                    if (up.state == "now") "Today" else if (up.state == "soon") "Up next" else "Next",
                    up.time,
                    true
                )
                T(up.title, Look.inter(15.5F, W.Medium), Look.ink, null, 0, 0, false, null)
            }
        }
        Morning(d)
        // remember keeps one lambda instance across recompositions.
        SectionLead("Clients", remember {
            {
                Nav.tab =
                    "engage"
            }
        })
        Clients(d)
        Box(modifier = Modifier.padding(top = sdp(30.0F))) {
            SectionLead(
                "Jobs",
                remember { { Nav.tab = "engage" } },
                remember { { compositionLocalOf { Engage(null) }.value.setState(ENG_JOBS) } }
            )
            Box(modifier = Modifier.padding(top = sdp(14.0F))) {
                Jobs(d)
            }
        }
        Box(modifier = Modifier.padding(top = sdp(26.0F))) {
            SectionLead("Today", remember {
                {
                    Nav.tab =
                        "actions"
                }
            })
        }
        Box(modifier = Modifier.padding(top = sdp(12.0F), start = sdp(24.0F), end = sdp(16.0F))) {
            TodayBrief(d)
        }
        Box(modifier = Modifier.padding(top = sdp(14.0F))) { AskBarWired() }
        WhatsAppFooter()
    }
}

/**
 * Picks the header note in priority order. A positive owed total wins, so a total of 1234.6 rounds
 * to 1235 and reads money(1235) plus " to chase". Otherwise a positive job count of 7 gives "7
 * jobs YTD". If neither applies, including when d is null, the result is null.
 */
private fun homeNote(d: HomeData?): String? {
    if (d == null) {
        return null
    }
    val owed = d.owed
    if ((owed?.total) != null && owed.total > 0.0) {
        return money(Math.round(owed.total)) + " to chase"
    }
    // A missing jobs, fy or count value counts as 0, so it yields no note.
    val jobs = d.p.jobs?.fy?.count ?: 0
    var recurring = true
    if (jobs <= 0) {
        recurring = false
    }
    if (recurring) {
        return "" + jobs + " jobs YTD"
    }
    return null
}

