package au.ixterio.vantage.pages



/** The sample overview when samples are on, otherwise the live one,
 *  or null when it could not be fetched. */
suspend fun openToolOverview(): BoxConnectors.Overview? =
    if (Sample.on) Sample.overview
    else (BoxConnectors.overview() as? BoxConnectors.Answer.Got)?.value

suspend fun loadConnectorsOverview(): BoxConnectors.Overview? {
    // A stored sample, when present, is used instead of asking the box.
    connectorsSample?.let { return it }
    val answer = BoxConnectors.overview()
    // Any answer other than Got gives null.
    return (answer as? BoxConnectors.Answer.Got)?.value
}
