package au.ixterio.vantage.net

/** A business this account belongs to. */
class CloudBiz(
    val id: String,
    val name: String,
    val trade: String?,
    val createdAt: String?,
    val role: String? = null,
)
