package au.ixterio.vantage.net

import java.io.File
import java.net.InetAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * This computer's identity with IxteRio. It is kept in one file per sign-in, named after the
 * signed-in user, so one sign-in's identity is never read back for another.
 */
object CloudDevice {
    /**
     * The file is worked out on every read, so it follows whichever session is current at that
     * moment.
     */
    private val file: File
        get() {
            // With no session, or none with a user id, every such case shares one fixed file name.
            val who = DigiAccount.session?.userId ?: "signed-in"
            return Files.dir.resolve("cloud-device-$who.json")
        }

    /** The id this computer holds, if it has one. No network call. */
    val stored: String?
        get() = runCatching { Json.parseToJsonElement(file.readText()).obj.str("id") }.getOrNull()
            ?.takeIf { it.isNotEmpty() }

    /** Forgets whatever identity this computer held. The old file is set aside rather than deleted. */
    fun forget() {
        Files.setAside(file)
    }

    /** This computer's id, registered on first use and kept after that. */
    suspend fun ensure(): String = stored ?: register().first

    /** Registers this computer with IxteRio. Returns its id and whether it is trusted. */
    suspend fun register(): Pair<String, Boolean> {
        val body = buildJsonObject {
            put("kind", "windows")
            put("app", "Vantage")
            put("version", "1.1.47")
            // Falls back from the host name to COMPUTERNAME, then to a fixed label.
            put("name", runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
                ?: System.getenv("COMPUTERNAME") ?: "Windows PC")
        }
        val device = Cloud.send("POST", "v1/devices", body).o("device")
        // An answer with no id counts as a failure, so no file is written.
        val id = Cloud.flex(device, "id") ?: throw Cloud.Failure(200, "bad_answer", "IxteRio sent something unexpected. Try again in a moment.")
        // Sample mode keeps nothing on disk.
        if (!Cloud.sample) Files.writeKeepingOld(file, buildJsonObject { put("id", id) }.toString())
        // A missing "trusted" counts as not trusted.
        return id to (device.bool("trusted") ?: false)
    }
}
