package au.ixterio.vantage.pages

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Fixed English locale keeps month names independent of device language.
 */
private val untilFormat = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.ENGLISH)

private var usageSignInShown = false
