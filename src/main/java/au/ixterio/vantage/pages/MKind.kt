/*
 * Declares five fixed kinds: Good, Bad, Warn, Mute and Blue.
 */
package au.ixterio.vantage.pages

enum class MKind { Good, Bad, Warn, Mute, Blue }
