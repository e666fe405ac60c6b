package au.ixterio.vantage.net

/**
 * Holds a sign-in request string, a number and the allowed ways.
 */
class CloudSignInRequest(val request: String, val number: String, val ways: List<String>)
