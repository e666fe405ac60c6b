package au.ixterio.vantage.data

/**
 * Where the services live. Either address can be overridden by environment
 * so a different network or a test bed needs no rebuild.
 */
object Addresses {
    /** IxteRio Pulse. */
    var pulse: String =
        System.getenv("IXTERIO_PULSE") ?: "http://vantage-host.example:4477/"

    /** The evaluator. */
    var evaluator: String =
        System.getenv("IXTERIO_SERVER") ?: "http://vantage-host.example:20150/"
}
