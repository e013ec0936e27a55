package ai.valdetia.sdk

/**
 * Thrown when a native SDK call fails.
 */
class ValdetiaException @JvmOverloads constructor(
    message: String,
    val code: Int = ValdetiaError.UNKNOWN,
) : RuntimeException(message)
