package au.ixterio.vantage.pages

private suspend fun openAttachment(f: Att) {
    // any problem text returned by saveAndOpen is dropped here.
    saveAndOpen(f)
}
