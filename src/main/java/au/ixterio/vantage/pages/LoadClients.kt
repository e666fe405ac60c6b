package au.ixterio.vantage.pages

/**
 * Fetch the client list into [pid]. [PayIDNew.unread] is set when the read returned nothing.
 */
private suspend fun loadClients(
    pid: PayIDNew,
) {
    val c = MoneySend.clients()
    // Clients is overwritten even with null; unread marks that case.
    pid.clients = c
    pid.unread = c == null
}
