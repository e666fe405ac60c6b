package au.ixterio.vantage.pages

/**
 * A conversation, 1:1 or group, with everything the UI needs to render it.
 */
class Room(
    val id: String,
    val title: String,
    val kind: String,
    val memberIds: List<String>,
    val lastText: String?,
    /** Who sent `lastText`. */
    val lastSenderId: String?,
    val lastTs: Double,
    val unread: Int,
    val busy: Boolean,
    val waitingTitle: String?,
    val waitingTs: Double?,
    val askingTitle: String?,
    val askingTs: Double?,
    /** The room's emoji logo. */
    val emoji: String?,
    /** Avatar version. */
    val avatarVersion: Double?,
    val topicTitle: String?,
    val topicBy: String?,
    val topicCreated: Double?,
    val topicClosed: Double?,
    val maxTurns: Int? = null,
    val thinking: String? = null,
) {
    /**
     * Only the exact kind "group" counts as a group; every other kind is treated as 1:1.
     */
    val isGroup: Boolean get() = kind == "group"
    /**
     * The first member is taken as the agent. This is null for groups, and also when memberIds is
     * empty.
     */
    val agentId: String? get() = if (isGroup) null else memberIds.firstOrNull()

    /** A topic counts as closed once it has a close time. */
    val isClosed: Boolean get() = topicClosed != null

    /** The topic's title, or "General" when there is none. */
    val topicName: String
        get() = topicTitle ?: "General"

    /**
     * topicName falls back to "General", so check this to tell a real topic from the fallback.
     */
    val hasTopic: Boolean
        get() = topicTitle != null

    /** The open question with its time; waiting beats asking. */
    val question: Pair<String, Double>?
        get() = waitingTitle?.let { it to (waitingTs ?: 0.0) }
            ?: askingTitle?.let { it to (askingTs ?: 0.0) }
}
