package au.ixterio.vantage.pages

import androidx.compose.runtime.MutableState

/**
 * Check a payee by name and PayID with tool [a]. Name and PayID are sent trimmed.
 */
internal suspend fun checkPayId(
    a: MoneyAccounts.Tool,
    pid: PayIDNew,
    newName: MutableState<String>,
    newBusiness: MutableState<Boolean>,
): MoneySend.Answer<MoneySend.Done> =
    MoneySend.act(
        a.kind,
        a.name,
        "check",
        mapOf(
            "name" to newName.value.trim(),
            "business" to (if (newBusiness.value) "true" else "false"),
            "payid" to pid.text.trim(),
        ),
    )
