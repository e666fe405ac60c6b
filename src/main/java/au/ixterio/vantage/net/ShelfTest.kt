package au.ixterio.vantage.net

import au.ixterio.vantage.model.Business
import au.ixterio.vantage.pages.SetupPlan
import au.ixterio.vantage.theme.Theme
import java.io.File
import java.security.KeyPair

/**
 * Several businesses on the shelf, each with its own pass, connection and setup progress. Run with a
 * fresh home folder. VANTAGE_HOME must be set, or this refuses to get near anything.
 */
object ShelfTest {

    /**
     * Counts failed checks, and run's result depends on it.
     */
    private var failed = 0

    private fun check(ok: Boolean, what: String) {
        println((if (ok) "PASS  " else "FAIL  ") + what)
        if (!ok) failed++
    }

    private fun biz(id: String, name: String) = Business(
        id = id, name = name, description = "", icon = "shippingbox",
        theme = Theme("#161614", "#F3F1EC", "#161614"),
        setup = true
    )

    fun run(): Int {
        // Returning 2 keeps a missing home folder apart from test failures, which return 1.
        if (System.getenv("VANTAGE_HOME") == null) {
            println("set VANTAGE_HOME to an empty folder")
            return 2
        }

        // A box paired the single-business way, before the shelf existed, with Rizin's details
        val old = File(Files.dir, "box").apply { mkdirs() }
        BoxShelf.current = null
        val oldPass = File(Files.dir, "box/pass.json")
        val oldKeys = BoxPass.newDevice()

        writeOld(oldPass, "rizins-box.example", "dev-rizins", oldKeys)
        File(old, "connection.json").writeText(
            """{"address":"rizins-box.example","connectedAt":"2026-10-01T00:00:00Z","business":{"id":"box-rizins","name":"Rizin's Smash Burgers","tools":[]}}"""
        )
        File(old, "setup.json").writeText(
            """{"step":7,"picked":["square"],"boxTools":[],"first":true,"finished":true}"""
        )

        BoxShelf.current = null
        // Clearing current and deleting the boxes/current file means settleOld starts with no
        // business open, as a box from before the shelf would.
        Files.dir.resolve("boxes/current").delete()
        BoxShelf.settleOld()
        check(BoxShelf.current == "box-rizins", "the old pass moves into Rizin's own folder and opens")
        check(BoxPass.load()?.address == "rizins-box.example", "Rizin's signs with Rizin's pass")
        check(BoxConnection.business()?.id == "box-rizins", "the open business is Rizin's")

        val rizinsSetup = SetupPlan.load()
        check(rizinsSetup?.finished == true, "Rizin's setup progress came with it")
        check(!oldPass.exists(), "the old single pass is not left behind to be shared")

        // A second business gets its own pass
        val setupContext = BoxShelf.beginAdding()
        check(setupContext == "box-rizins", "adding remembers which business was open")

        BoxPass.save("ember-box.example", "DSL-EMBR", "dev-ember", BoxPass.newDevice())
        SetupPlan.save(SetupPlan.Saved(step = 3, first = false))
        // This reads the file straight from the first business's folder, because the pass being
        // saved now belongs to the business still being added.
        check(
            Files.dir.resolve("boxes/box-rizins/pass.json").readText().contains("rizins-box"),
            "Rizin's pass is untouched while Ember & Rye connects"
        )

        BoxShelf.settle("box-ember")
        BoxConnection.save(biz("box-ember", "Ember & Rye"), "ember-box.example")

        check(BoxShelf.current == "box-ember", "the new business opens in its own folder")
        check(BoxPass.load()?.address == "ember-box.example", "Ember & Rye signs with Ember & Rye's pass")
        check(
            BoxShelf.all.map { it.business.id }.sorted() == listOf("box-ember", "box-rizins"),
            "both businesses are listed"
        )

        // Open each in turn and confirm the pass and progress follow
        BoxShelf.open("box-rizins")
        check(
            BoxPass.load()?.address == "rizins-box.example" && BoxConnection.business()?.id == "box-rizins",
            "switching to Rizin's uses Rizin's pass and connection"
        )
        check(SetupPlan.load()?.finished == true, "Rizin's setup progress is its own")

        BoxShelf.open("box-ember")
        check(
            BoxPass.load()?.address == "ember-box.example" && BoxConnection.business()?.id == "box-ember",
            "switching back uses Ember & Rye's"
        )
        check(SetupPlan.load()?.step == 3, "Ember & Rye's setup progress is its own")

        // Backing out of an add goes back to the business that was open
        val before = BoxShelf.beginAdding()
        BoxShelf.cancelAdding(before)
        check(
            BoxShelf.current == "box-ember" && BoxPass.load()?.address == "ember-box.example",
            "stopping an add goes back to the open business"
        )

        // Taking Ember & Rye off the shelf keeps the pass to hand, and opens the next one
        BoxPass.setAside()
        BoxConnection.setAside()
        SetupPlan.setAside()
        BoxShelf.afterSignOut()

        check(
            BoxShelf.current == "box-rizins" && BoxPass.load()?.address == "rizins-box.example",
            "signing out of Ember & Rye opens Rizin's, with Rizin's pass"
        )
        // A set-aside pass is found by its "pass-removed-" prefix. If the folder is missing,
        // list() returns null, and the comparison with true counts that as not kept.
        val emberKept = File(Files.dir, "boxes/box-ember").list()?.any { it.startsWith("pass-removed-") } == true
        check(emberKept, "Ember & Rye's pass is kept, set aside, not deleted")

        println(if (failed == 0) "ALL PASSED" else "$failed FAILED")
        // 0 only when every check passed.
        return if (failed == 0) 0 else 1
    }

    // Writes a pass through the current code, then moves it to where the single-business layout kept it
    private fun writeOld(f: File, address: String, deviceId: String, keys: KeyPair) {
        // Pointing current at the placeholder "_old" makes BoxPass.save write into boxes/_old, so
        // the file can then be moved to the single-business location.
        BoxShelf.current = "_old"
        BoxPass.save(address, "DSL-RIZN", deviceId, keys)
        File(Files.dir, "boxes/_old/pass.json").renameTo(f)
    }
}
