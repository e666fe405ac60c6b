/*
 * Lists the sections of the mail page, one constant each.
 */
package au.ixterio.vantage.pages

enum class MailPart { Overview, Addresses, Templates, Announcements, Pictures }
