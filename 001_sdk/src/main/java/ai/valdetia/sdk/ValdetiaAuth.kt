package ai.valdetia.sdk

/**
 * Process-wide auth lifecycle. Call [configure] once at app start,
 * then poll [state] periodically to verify it hasn't flipped to a
 * `FATAL_*` value.
 */
object ValdetiaAuth {

    const val SELF_HOSTED_ESSENCE_MODEL = "self-hosted-essence-model"

    /**
     * Configure + synchronously authenticate. On success the
     * heartbeat worker is started. Throws [ValdetiaException] on any
     * non-zero status from the native side.
     *
     * @param apiSecret your private API secret; must not be empty.
     * @param billingType billing type, "self-hosted-essence-model" by default.
     * @param tags comma-separated tags.
     * @param fingerprint device id override; empty leaves it to the native side.
     * @param endpoint control-plane endpoint override; empty uses the default.
     * @param intervalSeconds heartbeat interval in seconds.
     * @param offlineGraceSeconds offline grace period in seconds.
     */
    @JvmStatic
    @JvmOverloads
    fun configure(
        apiSecret: String,
        billingType: String = SELF_HOSTED_ESSENCE_MODEL,
        tags: String = "kotlin-wrapper",
        fingerprint: String = "",
        endpoint: String = "",
        intervalSeconds: Int = 60,
        offlineGraceSeconds: Int = 300
    ) {
        // Checked before any native call, so an empty secret fails with IllegalArgumentException,
        // never ValdetiaException.
        require(apiSecret.isNotEmpty()) { "apiSecret must not be empty" }
        val rc = NativeBridge.authInit(
            apiSecret, billingType, tags, fingerprint, endpoint,
            intervalSeconds, offlineGraceSeconds
        )
        // A failed init throws before authenticate runs, and the message carries the native status
        // and last error text.
        if (rc != 0) {
            throw ValdetiaException(
                "be_auth_init: status=$rc msg=${NativeBridge.authLastError()}"
            )
        }
        // Runs synchronously on the caller's thread. The heartbeat starts only after both init and
        // authenticate return 0, so a throw here leaves no worker running.
        val rc2 = NativeBridge.authAuthenticate()
        if (rc2 != 0) {
            throw ValdetiaException(
                "be_auth_authenticate: status=$rc2 msg=${NativeBridge.authLastError()}"
            )
        }
        NativeBridge.authStartHeartbeat()
    }

    /** Current auth state — poll periodically; FATAL_* means stop now. */
    @JvmStatic
    val state: AuthState get() = AuthState.fromRaw(NativeBridge.authGetState())

    /** Last error string from the auth subsystem (may be empty). */
    @JvmStatic
    val lastError: String get() = NativeBridge.authLastError()

    /** Stop the heartbeat worker. */
    @JvmStatic
    fun shutdown() {
        NativeBridge.authShutdown()
    }
}
