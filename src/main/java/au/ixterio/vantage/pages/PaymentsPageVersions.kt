package au.ixterio.vantage.pages

// Another version of the body of PaymentsPage(b), drawn from blocks of another program; the built page shows PaymentsSheet.
@Composable
private fun PaymentsBlocks(st: PS, got: StripePage.Got?) {
    MSheet {
        val ok = got as? StripePage.Got.Ok
        MStack(top = 12, bot = 20, sp = 10) {
            if (ok == null) {
                Text(s("pay_loading", "Loading payments…"), fontSize = 13.sp, color = MUTED)
            } else {
                ok.page.tabs.forEach { t -> BoxStripe.block(t, st) }
                if (ok.page.segTabs.isNotEmpty()) SegTabsGroup(ok.page.segTabs, st)
            }
        }
    }
}
