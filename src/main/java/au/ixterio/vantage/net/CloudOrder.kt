package au.ixterio.vantage.net

/**
 * With no total, lines of 2 at 3.50 and 1 at 4.00 sum to 11.00.
 */
class CloudOrder(
    val number: String?,
    val lines: List<CloudItem>,
    val total: Double?,
    val name: String?,
    val mobile: String?,
) {
    /** What is owed: the total when there is one, otherwise the lines summed. */
    val sum: Double get() = total ?: lines.sumOf { it.qty * it.price }
}
