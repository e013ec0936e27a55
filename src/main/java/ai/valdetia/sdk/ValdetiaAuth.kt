package ai.valdetia.sdk

/**
 * API-secret authentication for the valdeTia SDK.
 *
 * Process-wide auth lifecycle. Call [configure] once at app start,
 * then poll [state] periodically to verify it hasn't flipped to a
 * `FATAL_*` value.
 */
object ValdetiaAuth {

    /** Default billing type. */
    const val SELF_HOSTED_ESSENCE_MODEL = "self-hosted-essence-model"

    /**
     * Configure API-secret authentication.
     *
     * Configure + synchronously authenticate. On success the
     * heartbeat worker is started. Throws [ValdetiaException] on any
     * non-zero status from the native side.
     *
     * @param apiSecret Required. The API secret.
     * @param billingType Billing/category string. Default `self-hosted-essence-model`.
     * @param tags Security tags. Default `kotlin-wrapper`.
     * @param fingerprint Optional explicit fingerprint. Empty = let the SDK
     *   generate one.
     * @param endpoint Optional override of the auth endpoint.
     * @param intervalSeconds Heartbeat interval in seconds. Default 60s.
     * @param offlineGraceSeconds Offline grace window in seconds. Default 5min.
     *
     * @throws IllegalArgumentException if [apiSecret] is empty.
     * @throws ValdetiaException if initialization or authentication fails.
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
        offlineGraceSeconds: Int = 300,
    ) {
        // Checked before any native call, so an empty secret fails with IllegalArgumentException,
        // never ValdetiaException.
        // An empty secret is rejected before any native call, so a failed check leaves the native
        // auth layer untouched.
        require(apiSecret.isNotEmpty()) { "apiSecret must not be empty" }

        // Steps run in order: init, authenticate, then heartbeat. A failure throws before later
        // steps, so the heartbeat only starts after both calls return 0.
        val initStatus = NativeBridge.authInit(
            apiSecret = apiSecret,
            billingType = billingType,
            tags = tags,
            fingerprint = fingerprint,
            endpoint = endpoint,
            intervalSeconds = intervalSeconds,
            offlineGraceSeconds = offlineGraceSeconds,
        )
        // A failed init throws before authenticate runs, and the message carries the native status
        // and last error text.
        if (initStatus != 0) {
            // The status appears only in the message. The exception's code stays at its default,
            // ValdetiaError.UNKNOWN (-1).
            throw ValdetiaException(
                "be_auth_init: status=$initStatus msg=${NativeBridge.authLastError()}"
            )
        }

        // Runs synchronously on the caller's thread. The heartbeat starts only after both init and
        // authenticate return 0, so a throw here leaves no worker running.
        // Any non-zero status from the authentication call is a failure.
        val authStatus = NativeBridge.authAuthenticate()
        if (authStatus != 0) {
            throw ValdetiaException(
                "be_auth_authenticate: status=$authStatus msg=${NativeBridge.authLastError()}"
            )
        }

        // Start the periodic heartbeat.
        NativeBridge.authStartHeartbeat()
    }

    /** Current typed auth state — poll periodically; FATAL_* means stop now.
     * @see AuthState */
    @JvmStatic
    val state: AuthState
        get() = AuthState.fromRaw(NativeBridge.authGetState())

    /** Most recent auth-layer error message snapshot (may be empty). */
    @JvmStatic
    val lastError: String
        get() = NativeBridge.authLastError()

    /** Stop the heartbeat worker, tear down the heartbeat and free auth-layer resources. */
    @JvmStatic
    fun shutdown() {
        NativeBridge.authShutdown()
    }
}
