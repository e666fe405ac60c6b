/*
 * Declares a closed set of four tone values, one of them Unknown.
 */
package au.ixterio.vantage.pages

enum class Tone { Works, Can, No, Unknown }
