package ai.valdetia.sdk

/**
 * Loaded avatar fixture backed by a native handle. Release it with
 * [close].
 */
class Fixture(
    path: String,
    preferredEP: ExecutionProvider = ExecutionProvider.CPU,
    intraOpThreads: Int = 1,
) : AutoCloseable {

    internal val handle: Long
    private var closed = false

    init {
        // Make sure the default audio encoder is registered before
        // anything else. Idempotent + lazy.
        DefaultAudioEncoder.ensureRegistered()
        // Only the requested provider code is passed here. info.resolvedEP reports what the native
        // side actually chose.
        handle = NativeBridge.fixtureLoad(path, preferredEP.raw, intraOpThreads)
        // A zero handle throws IllegalArgumentException from the constructor, so there is no
        // instance to close.
        require(handle != 0L) { "fixtureLoad returned null handle" }
    }

    /** Static layout, re-read from the native side on each access. */
    val info: FixtureInfo get() = readInfo()

    private fun readInfo(): FixtureInfo {
        val a = NativeBridge.fixtureGetInfo(handle)
        // Field mapping depends on the native array order. outH comes before outW, but initW comes
        // before initH.
        return FixtureInfo(
            numFrames = a[0].toInt(),
            numClusters = a[1].toInt(),
            outH = a[2].toInt(),
            outW = a[3].toInt(),
            initW = a[4].toInt(),
            initH = a[5].toInt(),
            resolvedEP = ExecutionProvider.fromRaw(a[6].toInt()),
            hasPixelRing = a[7].toInt(),
            hasPatchCache = a[8].toInt(),
            maxWorkers = a[9].toInt(),
        )
    }

    /**
     * Only the first call releases the native reference. Later calls return immediately.
     */
    override fun close() {
        if (closed) return
        closed = true
        NativeBridge.fixtureRelease(handle)
    }

    /** Adds a native reference to this fixture's handle. */
    fun retain() { NativeBridge.fixtureRetain(handle) }

    companion object {
        /** Version string of the linked native library. */
        @JvmStatic
        fun libraryVersion(): String = NativeBridge.libraryVersion()

        /** ABI revision of the linked native library. */
        @JvmStatic
        fun abiVersion(): Int = NativeBridge.abiVersion()
    }
}
