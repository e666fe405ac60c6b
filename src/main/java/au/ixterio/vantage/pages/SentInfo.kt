package au.ixterio.vantage.pages

/** Details of a sent message: recipient, sender, template and route label. */
class SentInfo(val to: String, val by: String?, val template: String?, val route: String?)
