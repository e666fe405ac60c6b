package au.ixterio.vantage.pages

/** One phone message; tag tells whether it was followed up. */
class PhoneMessage(
    val name: String,
    val number: String?,
    val message: String,
    val urgent: Boolean,
    val followedUp: Boolean?,
) {
    /**
     * Null adds nothing; each other tag brings its own leading separator.
     */
    val tag: String get() = when (followedUp) {
        null -> ""
        true -> " · followed up"
        false -> " · open in Work"
    }
}
