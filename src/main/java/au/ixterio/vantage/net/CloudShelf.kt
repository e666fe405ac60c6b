/*
 * Stores, per account, which cloud business is open and the last fetched list of businesses with
 * their roles, as two JSON files, and reads them back. Both files record the account that wrote
 * them, and readers return nothing when it differs from the current one. Sample mode skips the
 * files and uses CloudSample data. remember writes the list and then closes the open business if
 * it has left the list; role, mayRegister and mayEdit read roles from that saved list.
 */
package au.ixterio.vantage.net

import au.ixterio.vantage.model.Business
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Cloud businesses the manager keeps on this computer, per account.
 *
 *  The remembered list also keeps each business's cloud role, so the editing
 *  screens can ask "may this person edit here?" from the saved copy.
 *
 *  An unknown role is treated as allowed; see [mayRegister] and [mayEdit].
 */
object CloudShelf {
    private val openFile get() = Files.dir.resolve("cloud-open.json")
    private val listFile get() = Files.dir.resolve("cloud-businesses.json")

    // The signed-in account, or "sample" in sample mode. Saved files only count for the account that wrote them.
    private val me: String? get() = if (Cloud.sample) "sample" else BoxShelf.account

    /**
     * Business ids are the cloud id with "cloud-" in front, so cloud id 42 becomes "cloud-42";
     * remember and role match against this form.
     */
    fun business(b: CloudBiz) = Business("cloud-${b.id}", b.name, b.trade ?: "", "phone.fill", kind = b.trade, tools = emptyList())

    /** The cloud business currently open for this account, if any. */
    val openBusiness: Business? get() {
        if (Cloud.sample) return business(CloudSample.businesses[0])
        // Any failure reading or parsing the file, including a missing file, gives null instead of
        // throwing.
        val root = runCatching { Json.parseToJsonElement(openFile.readText()).obj }.getOrNull() ?: return null
        if (root.str("account") != me) return null
        // A saved entry without an id counts as nothing open; a missing name falls back to "Your
        // business".
        return business(CloudBiz(root.str("id") ?: return null, root.str("name") ?: "Your business", root.str("trade"), null))
    }

    fun open(b: Business) {
        // Without a current account nothing is written.
        val account = me ?: return
        Files.writeKeepingOld(openFile, buildJsonObject {
            put("account", account); put("id", b.cloudId); put("name", b.name)
            b.kind?.let { put("trade", it) }
        }.toString())
    }

    /**
     * In sample mode the open business is always the first sample one, so there is nothing to
     * close.
     */
    fun close() { if (!Cloud.sample) Files.setAside(openFile) }

    fun remember(list: List<CloudBiz>) {
        val account = me ?: return
        // In sample mode the list is not written, but the check below still runs.
        if (!Cloud.sample) Files.writeKeepingOld(listFile, buildJsonObject {
            put("account", account)
            putJsonArray("list") {
                list.forEach { addJsonObject {
                    put("id", it.id); put("name", it.name); it.trade?.let { t -> put("trade", t) }
                    it.createdAt?.let { c -> put("created_at", c) }
                    it.role?.let { r -> put("role", r) }
                } }
            }
        }.toString())
        openBusiness?.let { if (list.none { b -> "cloud-${b.id}" == it.id }) close() }   // the open business is no longer in the list
    }

    private fun savedList(): List<CloudBiz> {
        if (Cloud.sample) return CloudSample.businesses
        val root = runCatching { Json.parseToJsonElement(listFile.readText()).obj }.getOrNull() ?: return emptyList()
        if (root.str("account") != me) return emptyList()
        // Entries without an id are dropped; each entry is cast to an object.
        return root.list("list").mapNotNull { v ->
            val o = v as JsonObject
            CloudBiz(o.str("id") ?: return@mapNotNull null, o.str("name") ?: "Your business", o.str("trade"), o.str("created_at"), o.str("role"))
        }
    }

    /**
     * In sample mode the role comes from VANTAGE_CLOUD_ROLE, defaulting to "owner"; otherwise it
     * is null when the business is missing from the saved list or has no role. With role "admin",
     * mayRegister is false and mayEdit is true.
     */
    fun role(b: Business): String? =
        if (Cloud.sample) System.getenv("VANTAGE_CLOUD_ROLE") ?: "owner"
        else savedList().find { "cloud-${it.id}" == b.id }?.role

    /** Owners may register; an unknown role is allowed too. */
    fun mayRegister(b: Business) = role(b).let { it == null || it == "owner" }

    /** Owners and admins may edit; an unknown role is allowed too. */
    fun mayEdit(b: Business) = role(b).let { it == null || it == "owner" || it == "admin" }

    /**
     * Reads the same file as savedList but ignores role; a missing created_at becomes an empty
     * string.
     */
    val saved: List<BoxConnection.Saved> get() {
        val list = if (Cloud.sample) CloudSample.businesses else run {
            val root = runCatching { Json.parseToJsonElement(listFile.readText()).obj }.getOrNull() ?: return emptyList()
            if (root.str("account") != me) return emptyList()
            root.list("list").mapNotNull { v ->
                val o = v as JsonObject
                CloudBiz(o.str("id") ?: return@mapNotNull null, o.str("name") ?: "Your business", o.str("trade"), o.str("created_at"))
            }
        }
        return list.map { BoxConnection.Saved(business(it), it.createdAt ?: "") }
    }
}
