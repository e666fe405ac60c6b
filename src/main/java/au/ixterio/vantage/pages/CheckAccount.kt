package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/** Check a payee by name, BSB and account number with tool [t].
 *  "business" is sent as "true" or "false". */
internal suspend fun checkAccount(
        t: MoneyAccounts.Tool,
        name: String,
        bsb: String,
        account: String,
        newBusiness: MutableState<Boolean>,
): MoneySend.Answer<MoneySend.Done> =
    MoneySend.act(
        t.kind,
        t.name,
        "check",
        mapOf(
            "name" to name,
            "business" to (if (newBusiness.value) "true" else "false"),
            "bsb" to bsb,
            "account" to account,
        ),
    )
