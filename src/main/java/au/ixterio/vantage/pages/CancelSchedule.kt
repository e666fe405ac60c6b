package au.ixterio.vantage.pages

/**
 * Cancel a schedule by its id. The schedule's own tool is used, falling back to
 * [saveTool] where the schedule names none.
 */
internal suspend fun cancelSchedule(
    sc: MoneySend.Schedule,
    saveTool: MoneyAccounts.Tool,
): MoneySend.Answer<MoneySend.Done> =
    MoneySend.act(
        sc.kind ?: saveTool.kind, sc.toolName ?: saveTool.name,
        "cancel", emptyMap(), "schedules/${sc.id}/cancel",
    )
