package ai.valdetia.sdk

/**
 * Owned Avatar fixture loaded from a single file on disk, backed by a
 * native handle. Release it with [close].
 *
 * Reference-counted via [retain] / [close], so multiple [Runtime] instances
 * can share one loaded fixture.
 *
 * Usage:
 * ```
 *   Fixture("/data/user/0/com.foo/files/avatar.bhm").use { fx ->
 *     val info = fx.info
 *   }
 * ```
 */
class Fixture(
    path: String,
    preferredEP: ExecutionProvider = ExecutionProvider.CPU,
    intraOpThreads: Int = 1,
) : AutoCloseable {

    internal val handle: Long
    private var closed = false
    private var retained = 0

    init {
        // Make sure the default audio encoder is registered before
        // anything else. Idempotent + lazy.
        DefaultAudioEncoder.ensureRegistered()
        // Only the requested provider code is passed here. info.activeEP reports what the native
        // side actually chose.
        handle = NativeBridge.fixtureLoad(path, preferredEP.raw, intraOpThreads)
        // A zero handle throws IllegalArgumentException from the constructor, so there is no
        // instance to close.
        // fixtureLoad signals failure with 0, so a constructed Fixture never holds a zero handle.
        require(handle != 0L) { "fixtureLoad returned null handle" }
    }

    /**
     * Static layout, re-read from the native side on each access.
     * Read-only metadata snapshot. Allocates a fresh [FixtureInfo]
     * on each call — cache if you need it repeatedly.
     */
    val info: FixtureInfo get() = readInfo()

    private fun readInfo(): FixtureInfo {
        val a = NativeBridge.fixtureGetInfo(handle)
        // Field mapping depends on the native array order.
        // Indices must follow the FixtureInfo constructor order; index 6 goes through
        // ExecutionProvider.fromRaw, the others are narrowed from Long to Int.
        return FixtureInfo(
            a[0].toInt(),
            a[1].toInt(),
            a[2].toInt(),
            a[3].toInt(),
            a[4].toInt(),
            a[5].toInt(),
            ExecutionProvider.fromRaw(a[6].toInt()),
            a[7].toInt(),
            a[8].toInt(),
            a[9].toInt(),
        )
    }

    /**
     * Each call releases one native reference: those taken by [retain] first, then the
     * constructor's. Later calls return immediately.
     */
    override fun close() {
        // Close calls past the last reference do nothing, so fixtureRelease runs once per
        // reference.
        if (closed) return
        if (retained > 0) retained-- else closed = true
        NativeBridge.fixtureRelease(handle)
    }

    /** Adds a native reference to this fixture's handle. Pair with an extra [close] call. */
    fun retain() { retained++; NativeBridge.fixtureRetain(handle) }

    companion object {
        /** Version string of the linked native library. */
        @JvmStatic
        fun libraryVersion(): String = NativeBridge.libraryVersion()

        /** ABI revision of the linked native library. */
        @JvmStatic
        fun abiVersion(): Int = NativeBridge.abiVersion()
    }
}
