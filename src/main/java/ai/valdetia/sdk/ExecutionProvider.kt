package ai.valdetia.sdk

/**
 * Render execution provider for compose / lane synthesis.
 * [AUTO] leaves the choice to the native side.
 */
enum class ExecutionProvider(internal val raw: Int) {
    CPU(0),
    AUTO(1),
    COREML(2),
    NNAPI(3),
    QNN(4);

    companion object {
        /**
         * Unknown native codes fall back to CPU rather than throwing.
         */
        internal fun fromRaw(v: Int): ExecutionProvider =
            values().firstOrNull { it.raw == v } ?: CPU
    }
}
