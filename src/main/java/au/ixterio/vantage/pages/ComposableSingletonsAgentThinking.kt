package au.ixterio.vantage.pages

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import au.ixterio.vantage.theme.Look
import au.ixterio.vantage.ui.T
import au.ixterio.vantage.ui.bSurface

/** Animated content that shows the current text with a shine. */
val shineContent: @Composable AnimatedContentScope.(String) -> Unit = {
    Shine(it)
}

/** The "How hard it thinks" label on a surface chip. */
val handoffDivider: @Composable () -> Unit = {
    T(
        "How hard it thinks",
        Look.inter(11.5f),
        Look.ink,
        Modifier.bSurface(8f).padding(horizontal = 9.dp, vertical = 6.dp),
    )
}
