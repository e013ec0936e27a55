package ai.valdetia.sdk

/**
 * Raw JNI declarations for the native essence library.
 * Internal JNI surface. Thin wrapper that forwards to the native library.
 * End users should prefer the typed wrapper classes ([Fixture], [Runtime]).
 */
internal object NativeBridge {
    /**
     * Runs once, on first use of any member of this object, so both libraries are loaded before
     * any external function below is called.
     */
    init {
        // ORT is loaded before essence_jni, and a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("onnxruntime")
        System.loadLibrary("essence_jni")
    }

    // helpers ------------------------------------------------------------

    @JvmStatic external fun libraryVersion(): String
    @JvmStatic external fun abiVersion(): Int

    // Audio encoder default ----------------------------------------------

    /** Sets the default audio encoder path. */
    @JvmStatic external fun setDefaultAudioEncoder(path: String): Int

    // Fixture ------------------------------------------------------------

    /**
     * Loads the fixture at [path] and returns a reference-counted fixture
     * handle, or 0 on failure.
     */
    @JvmStatic external fun fixtureLoad(path: String, preferredEp: Int, intraOpThreads: Int): Long
    /**
     * Fixture properties come back packed as one array of longs rather than as an object.
     * Returns the fixture metadata as a 10-value LongArray.
     */
    @JvmStatic external fun fixtureGetInfo(handle: Long): LongArray
    /**
     * Retain and release adjust the fixture's reference count, so each retain needs one matching
     * release.
     */
    @JvmStatic external fun fixtureRetain(handle: Long)
    @JvmStatic external fun fixtureRelease(handle: Long)

    // Runtime ------------------------------------------------------------

    /**
     * Runtime treats a 0 result as failure.
     */
    @JvmStatic external fun runtimeCreate(fixtureHandle: Long): Long
    /**
     * The handle must not be passed to any other call afterwards; Runtime calls this at most once
     * per handle.
     */
    @JvmStatic external fun runtimeDestroy(handle: Long)
    /**
     * Runtime.tick returns this state value unchanged.
     */
    @JvmStatic external fun runtimeTick(handle: Long, pcm: FloatArray): Int
    /**
     * Advance the pipeline by one video frame AND compose pixels into
     * [frameBgrOut].
     *
     * The frame is written in place into frameBgrOut; the returned array carries two values that
     * Runtime narrows to ints.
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
     * offset and length select a slice of pcm; Runtime passes them through without checking them
     * against the array size.
     */
    @JvmStatic external fun runtimePushAudio(
        handle: Long,
        pcm: FloatArray,
        offset: Int,
        length: Int,
    )
    /**
     * Same output contract as runtimeTickCompose, but the audio comes from what runtimePushAudio
     * queued.
     */
    @JvmStatic external fun runtimePullFrame(
        handle: Long,
        frameIdxHint: Int,
        frameBgrOut: ByteArray,
    ): LongArray
    @JvmStatic external fun runtimeTicksAvailable(handle: Long): Long
    @JvmStatic external fun runtimeResetStream(handle: Long)

    // Auth client --------------------------------------------------------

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

    // Audio decoder ------------------------------------------------------

    @JvmStatic external fun decodeAudioFile(path: String): FloatArray
    @JvmStatic external fun decodeAudioBytes(data: ByteArray): FloatArray

    // Session MP4 recording ----------------------------------------------

    @JvmStatic external fun sessionRecordMp4(
        runtimeHandle: Long,
        audioSrc: String,
        targetWidth: Int,
        targetHeight: Int,
        outMp4: String,
        quality: Int,
    ): Int
}
