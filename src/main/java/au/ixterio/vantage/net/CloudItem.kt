package au.ixterio.vantage.net

/** One line of a [CloudOrder]. */
class CloudItem(
    val name: String,
    val qty: Double,
    val price: Double,
    val notes: String?,
)
