package ai.valdetia.sdk

/**
 * Owned Avatar fixture loaded from a single file on disk.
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

    init {
        handle = NativeBridge.fixtureLoad(path, preferredEP.raw, intraOpThreads)
        // fixtureLoad signals failure with 0, so a constructed Fixture never holds a zero handle.
        require(handle != 0L) { "fixtureLoad returned null handle" }
    }

    /** Read-only metadata snapshot. Allocates a fresh [FixtureInfo]
     *  on each call — cache if you need it repeatedly. */
    val info: FixtureInfo get() = readInfo()

    private fun readInfo(): FixtureInfo {
        val a = NativeBridge.fixtureGetInfo(handle)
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

    private var closed = false
    override fun close() {
        // Repeated close calls on one instance do nothing, so fixtureRelease runs at most once per
        // object.
        if (closed) return
        closed = true
        NativeBridge.fixtureRelease(handle)
    }

    /** Add a reference. Pair with an extra [close] call. */
    fun retain() { NativeBridge.fixtureRetain(handle) }

    companion object {
        @JvmStatic
        fun libraryVersion(): String = NativeBridge.libraryVersion()

        @JvmStatic
        fun abiVersion(): Int = NativeBridge.abiVersion()
    }
}
