/*
 * Declares an empty singleton object with no state or members.
 */
package au.ixterio.vantage.pages

internal object SetupToolMarkCache
