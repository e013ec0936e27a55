package ai.valdetia.sdk

/**
 * Internal JNI surface. Thin wrapper that forwards to the native library.
 * End users should prefer the typed wrapper classes ([Fixture], [Runtime]).
 */
internal object NativeBridge {
    /**
     * Runs once, on first use of NativeBridge. onnxruntime is loaded before essence_jni, and a
     * missing library throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("onnxruntime")
        System.loadLibrary("essence_jni")
    }

    @JvmStatic external fun libraryVersion(): String
    @JvmStatic external fun abiVersion(): Int

    /**
     * Loads the fixture at [path] and returns a reference-counted fixture
     * handle, or 0 on failure.
     */
    @JvmStatic external fun fixtureLoad(
        path: String,
        preferredEp: Int,
        intraOpThreads: Int,
    ): Long

    /** Returns the fixture metadata as a 10-value LongArray. */
    @JvmStatic external fun fixtureGetInfo(handle: Long): LongArray

    /**
     * Retain and release adjust the fixture's reference count, so each retain needs one matching
     * release.
     */
    @JvmStatic external fun fixtureRetain(handle: Long)
    @JvmStatic external fun fixtureRelease(handle: Long)

    /**
     * Runtime treats a 0 result as failure.
     */
    @JvmStatic external fun runtimeCreate(fixtureHandle: Long): Long
    @JvmStatic external fun runtimeDestroy(handle: Long)
    /**
     * Runtime.tick returns this state value unchanged.
     */
    @JvmStatic external fun runtimeTick(handle: Long, pcm: FloatArray): Int
    /**
     * Advance the pipeline by one video frame AND compose pixels into
     * [frameBgrOut].
     *
     * Caller pre-allocates the BGR24 output buffer; we WRITE to it. The
     * returned array holds the state at index 0 and the status at index 1.
     *
     * [frameIdxHint] semantics match [ai.valdetia.sdk.Runtime.tickCompose]:
     * `-1` = auto-compute, `>= 0` = caller-supplied override.
     */
    @JvmStatic external fun runtimeTickCompose(
        handle: Long,
        pcm: FloatArray,
        frameIdxHint: Int,
        frameBgrOut: ByteArray,
    ): LongArray

    /**
     * License client initialisation. The caller passes flat scalar args
     * which the JNI side turns into the native config.
     */
    @JvmStatic external fun authInit(
        apiSecret: String,
        billingType: String,
        tags: String,
        fingerprint: String,
        endpoint: String,
        intervalSeconds: Int,
        offlineGraceSeconds: Int,
    ): Int

    /**
     * These take no handle; they act on the client set up by authInit.
     */
    @JvmStatic external fun authAuthenticate(): Int
    @JvmStatic external fun authStartHeartbeat(): Int
    @JvmStatic external fun authStopHeartbeat()
    @JvmStatic external fun authGetState(): Int
    @JvmStatic external fun authLastError(): String
    @JvmStatic external fun authShutdown()
}
