/*
 * Two fixed reasons a hub connection failed, each carrying the sentence to show; being sealed, it
 * allows no other case.
 */
package au.ixterio.vantage.net

/**
 * Why connecting to the hub did not work, in words to show: the hub answered and said no,
 * or it could not be reached at all.
 */
sealed class Failure(val words: String) {
    object Refused : Failure("That address and secret key were not accepted. Check them against your key sheet, or call Brightmoor.")
    object Unreachable : Failure("This computer cannot reach the hub. Check Tailscale is on and connected, then try again.")
}
