/*
 * Holds one row of read-only values, where key and mark may be null.
 */
package au.ixterio.vantage.pages

class CardRow(val key: String?, val title: String, val n: Int, val on: Boolean, val mark: String?)
