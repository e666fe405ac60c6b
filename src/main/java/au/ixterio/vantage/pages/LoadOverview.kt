package au.ixterio.vantage.pages

/** Always the sample overview. */
suspend fun loadOverview(): BoxConnectors.Overview =
    Sample.overview
