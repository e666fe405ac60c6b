/*
 * Loads one tool per connected service, reading its accounts and transactions concurrently, or
 * taking sample data instead when sample mode is on. Each finished tool is stored in the live map
 * under its kind, and the whole list is returned as a successful answer.
 */
package au.ixterio.vantage.pages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.JsonObject

suspend fun CoroutineScope.loadTools(
    on: List<BoxConnectors.Service>
): BoxConnectors.Answer.Got<List<MoneyAccounts.Tool>> {
    // Every service gets its own child coroutine, and awaitAll returns the tools in the same order
    // as on.
    val tools = on.map { sv ->
        val bal = BoxConnectors.does(sv.kind, "balance")
        val txn = BoxConnectors.does(sv.kind, "transactions")
        async {
            // both reads are started before either is awaited
            val accounts = async<MoneyAccounts.Got<MoneyAccounts.Accounts>?> {
                // Null means the service lacks the capability, unlike a Failed read, which is
                // passed through unchanged.
                if (!bal) null
                else if (MoneyAccounts.Sample.on) MoneyAccounts.Sample.accounts(sv.kind)
                else when (val r = MoneyAccounts.read(sv.kind, "accounts")) {
                    is MoneyAccounts.Got.Ok -> MoneyAccounts.Got.Ok(MoneyAccounts.parseAccounts(r.value as JsonObject))
                    is MoneyAccounts.Got.Failed -> r
                }
            }
            val moves = async<MoneyAccounts.Got<MoneyAccounts.Transactions>?> {
                if (!txn) null
                else if (MoneyAccounts.Sample.on) MoneyAccounts.Sample.transactions(sv.kind)
                else when (val r = MoneyAccounts.read(sv.kind, "transactions")) {
                    is MoneyAccounts.Got.Ok -> MoneyAccounts.Got.Ok(MoneyAccounts.parseTransactions(r.value as JsonObject))
                    is MoneyAccounts.Got.Failed -> r
                }
            }
            MoneyAccounts.Tool(
                sv.kind,
                sv.name,
                accounts.await(),
                moves.await()
            )
        }
    }.awaitAll()
    // Entries are written only after all services finish, and a duplicate kind overwrites the
    // earlier entry.
    tools.forEach { MoneyAccounts.live[it.kind] = it }
    return BoxConnectors.Answer.Got(tools)
}
