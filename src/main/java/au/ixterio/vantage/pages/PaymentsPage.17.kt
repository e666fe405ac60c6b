package au.ixterio.vantage.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlin.Pair

// Detail view layout: header with back action, hero amount, bar title and the page's columns.
@Composable
private fun Detail(
    st: PS,
    p: StripePage.Page, eyebrow: String, big: String, pill: Pair<String, MKind>,
    small: String, off: Boolean = false, per: String? = null,
    actions: @Composable RowScope.() -> Unit,
    main: @Composable ColumnScope.() -> Unit,
    side: @Composable ColumnScope.() -> Unit,
) = MPage(
    backWord(st, p), remember(st) { { st.back() } }, eyebrow,
    hero = { MBig(big = big, off = off, per = per, pill = pill) },
    bar = { MBarName(big = big, pill = pill) },
    sub = small,
    actions = actions,
    main = main, side = side,
)
