package ai.valdetia.sdk

/**
 * High-level state of the auth lifecycle, as reported by the native side.
 */
enum class AuthState(val raw: Int) {
    UNCONFIGURED(0),
    AUTHENTICATING(1),
    OK(2),
    OFFLINE(3),
    FATAL_BALANCE(4),
    FATAL_SUSPENDED(5);

    companion object {
        /**
         * Unknown raw codes map to UNCONFIGURED rather than throwing.
         */
        @JvmStatic
        fun fromRaw(raw: Int): AuthState =
            values().firstOrNull { it.raw == raw } ?: UNCONFIGURED
    }
}
