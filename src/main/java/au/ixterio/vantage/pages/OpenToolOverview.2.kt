package au.ixterio.vantage.pages

suspend fun loadConnectorsOverview(): BoxConnectors.Overview? {
    // A stored sample, when present, is used instead of asking the box.
    connectorsSample?.let { return it }
    val answer = BoxConnectors.overview()
    // Any answer other than Got gives null.
    return (answer as? BoxConnectors.Answer.Got)?.value
}
