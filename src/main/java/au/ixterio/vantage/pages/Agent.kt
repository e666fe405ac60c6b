package au.ixterio.vantage.pages

/** An agent that can take work. */
class Agent(
    val id: String,
    val name: String,
    val emoji: String?,
    val avatarVersion: Double?,
    val business: String? = null,
    val isDefault: Boolean? = null,
    val connections: List<String> = emptyList(),
) {
    /** Default agents and the main agent cannot be deleted. */
    val canBeDeleted: Boolean get() = isDefault != true && id != "main"
}
