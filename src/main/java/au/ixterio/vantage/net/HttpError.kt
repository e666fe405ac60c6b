/*
 * Exception that carries the HTTP status code alongside a readable message.
 */
package au.ixterio.vantage.net

class HttpError(val code: Int, message: String) : Exception(message)
