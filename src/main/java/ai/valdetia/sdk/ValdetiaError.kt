package ai.valdetia.sdk

/**
 * Numeric status codes reported by the native layer.
 */
object ValdetiaError {
    /**
     * Zero is success, the value the auth calls are checked against.
     */
    const val OK = 0
    const val INVALID_ARG = 1
    const val FILE_NOT_FOUND = 2
    const val FILE_CORRUPT = 3
    const val MODEL_LOAD_FAILED = 4
    const val OUT_OF_MEMORY = 5
    const val AUDIO_FORMAT = 6
    const val BUFFER_TOO_SMALL = 7
    const val INFERENCE_FAILED = 8
    const val INTERNAL = 9
    const val NOT_IMPLEMENTED = 10
    const val NO_AUTH = 11
    const val AUTH_FATAL = 12
    /**
     * Default code for a ValdetiaException built without one.
     */
    const val UNKNOWN = -1
}
