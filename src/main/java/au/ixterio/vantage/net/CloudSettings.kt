package au.ixterio.vantage.net

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The cloud settings and the diff builder for them. Only fields that
 * actually changed are put in the diff. Optional text fields are nullable
 * and a changed null goes out as JSON null.
 */
data class CloudSettings(
    val on: Boolean = true,
    val greeting: String = "",
    val about: String = "",
    val hours: String = "",
    val address: String = "",
    val menu: String = "",
    val instructions: String = "",
    val transferTo: String? = null,
    val voiceId: String? = null,
    val speed: Double = 1.0,
    val payWith: String? = null,
) {
    /** The fields that differ from [old], as a JSON object. */
    fun changes(old: CloudSettings): JsonObject = buildJsonObject {
        // Equal fields are left out, so two equal settings give an empty object, and a key's
        // absence means that field is unchanged.
        if (on != old.on) put("on", on)
        if (greeting != old.greeting) put("greeting", greeting)
        if (about != old.about) put("about", about)
        if (hours != old.hours) put("hours", hours)
        if (address != old.address) put("address", address)
        if (menu != old.menu) put("menu", menu)
        if (instructions != old.instructions) put("instructions", instructions)
        // A cleared value must still appear as JSON null, because leaving the key out would mean
        // unchanged.
        if (transferTo != old.transferTo) put("transferTo", transferTo?.let { JsonPrimitive(it) } ?: JsonNull)
        if (voiceId != old.voiceId) put("voiceId", voiceId?.let { JsonPrimitive(it) } ?: JsonNull)
        // Speed is compared exactly, so 1.0 against 1.0000001 counts as a change and is sent.
        if (speed != old.speed) put("speed", speed)
        if (payWith != old.payWith) put("payWith", payWith?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    /**
     * An empty optional string reads as null, so a stored "" and a missing key compare the same.
     */
    companion object {
        /** Reads the settings object; missing fields take the defaults and empty optional strings read as null. */
        fun read(o: JsonObject?): CloudSettings = CloudSettings(
            on = o.bool("on") ?: true,
            greeting = o.str("greeting") ?: "",
            about = o.str("about") ?: "",
            hours = o.str("hours") ?: "",
            address = o.str("address") ?: "",
            menu = o.str("menu") ?: "",
            instructions = o.str("instructions") ?: "",
            transferTo = o.str("transferTo")?.takeIf { it.isNotEmpty() },
            voiceId = o.str("voiceId")?.takeIf { it.isNotEmpty() },
            speed = o.dbl("speed") ?: 1.0,
            payWith = o.str("payWith")?.takeIf { it.isNotEmpty() },
        )
    }
}
