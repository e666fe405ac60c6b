package au.ixterio.vantage.pages

/** One open conversation and its messages. */
class MsgThread(val conversation: MsgConversation, val messages: List<MsgMessage>)
