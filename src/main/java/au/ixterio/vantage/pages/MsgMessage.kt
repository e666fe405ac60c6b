package au.ixterio.vantage.pages

/// One message in a conversation.
/// `problem` is a failed send's explanation.
class MsgMessage(
    val id: String,
    val who: String, //"us" for ours
    val at: Long,
    val text: String,
    val by: String?,
    val state: String? = null,
    val problem: String? = null,
    val from: String? = null, //the address that sent it: null when the server didn't say
) { val ours: Boolean get() = who == "us" }
