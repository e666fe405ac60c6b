package au.ixterio.vantage.pages

/**
 * `handle` is always present and stands in when `name` is missing or blank.
 */
class MsgPerson(
    val name: String?,
    val handle: String,
) {
    // The name when it isn't blank, else the handle.
    val shown: String get() = name?.takeIf { it.isNotBlank() } ?: handle
}
