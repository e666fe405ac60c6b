package au.ixterio.vantage.net

/**
 * Holds a cloud tool's status; its name and account may be null.
 */
class CloudTool(val tool: String, val name: String?, val status: String, val account: String?)
