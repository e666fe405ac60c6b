/*
 * Holds the app's version string as a compile-time constant.
 */
package au.ixterio.vantage

object BuildInfo {
    const val VERSION = "1.1.47"
}
