package au.ixterio.vantage.net

/**
 * A sign-in on another device that waits for this one to allow or refuse it.
 * [choices] are the numbers offered; the other device shows one of them.
 * [expiresAt] is epoch millis; 0 means the service gave no expiry.
 */
data class CloudWaiting(
    val id: String,
    val kind: String?,
    val name: String?,
    val choices: List<String>,
    val expiresAt: Long,
) {
    /** With no expiry: the transport is the device's kind, the hostname its name, nums the choices. */
    constructor(id: String, transport: String?, hostname: String?, nums: List<String>) :
        this(id, transport, hostname, nums, 0L)

    /** Past its expiry; a request with no expiry never counts as expired here. */
    val expired: Boolean get() = expiresAt > 0 && expiresAt <= System.currentTimeMillis()
}
