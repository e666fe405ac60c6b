/*
 * Enumerates three panel modes; the enum carries no data or behaviour.
 */
package au.ixterio.vantage.pages

enum class CPanel { Edit, Close, FreezeAll }
