/*
 * Holds an attachment's name, type and size, with part and risk that may be null.
 */
package au.ixterio.vantage.pages

class Attachment(val part: String?, val name: String, val type: String, val size: Int, val risk: String?)
