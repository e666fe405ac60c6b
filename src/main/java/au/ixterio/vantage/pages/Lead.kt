/*
 * A private enum with two values, Ask and Jot, visible only within this file.
 */
package au.ixterio.vantage.pages

private enum class Lead { Ask, Jot }
