package ai.valdetia.sdk

/** Thrown when a native call returns a non-zero status. */
class ValdetiaException(message: String) : RuntimeException(message)
