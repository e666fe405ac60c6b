package au.ixterio.vantage.pages

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Card fill colour, none unless provided. */
val LocalCardFill = compositionLocalOf<Color?> { null }
