package au.ixterio.vantage.pages

/** The sample overview when samples are on, otherwise the live one,
 *  or null when it could not be fetched. */
suspend fun openToolOverview(): BoxConnectors.Overview? =
    if (Sample.on) Sample.overview
    else (BoxConnectors.overview() as? BoxConnectors.Answer.Got)?.value
