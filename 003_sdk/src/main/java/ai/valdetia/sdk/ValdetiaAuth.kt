package ai.valdetia.sdk

/**
 * API-secret authentication for the valdeTia SDK.
 */
object ValdetiaAuth {

    /** Default billing type. */
    const val SELF_HOSTED_ESSENCE_MODEL = "self-hosted-essence-model"

    /**
     * Configure API-secret authentication.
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
        if (initStatus != 0) {
            // The status appears only in the message. The exception's code stays at its default,
            // ValdetiaError.UNKNOWN (-1).
            throw ValdetiaException(
                "be_auth_init: status=$initStatus msg=${NativeBridge.authLastError()}"
            )
        }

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

    /** Current typed auth state.
     * @see AuthState */
    @JvmStatic
    val state: AuthState
        get() = AuthState.fromRaw(NativeBridge.authGetState())

    /** Most recent auth-layer error message snapshot. */
    @JvmStatic
    val lastError: String
        get() = NativeBridge.authLastError()

    /** Tear down the heartbeat and free auth-layer resources. */
    @JvmStatic
    fun shutdown() {
        NativeBridge.authShutdown()
    }
}
