package ai.valdetia.sdk

/**
 * Raw JNI declarations for the native essence library.
 */
internal object NativeBridge {
    /**
     * Runs once, on first use of any member of this object, so both libraries are loaded before
     * any external function below is called.
     */
    init {
        // ORT is loaded before essence_jni.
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

    @JvmStatic external fun fixtureLoad(path: String, preferredEp: Int, intraOpThreads: Int): Long
    /**
     * Fixture properties come back packed as one array of longs rather than as an object.
     */
    @JvmStatic external fun fixtureGetInfo(handle: Long): LongArray
    @JvmStatic external fun fixtureRetain(handle: Long)
    @JvmStatic external fun fixtureRelease(handle: Long)

    // Runtime ------------------------------------------------------------

    @JvmStatic external fun runtimeCreate(fixtureHandle: Long): Long
    /**
     * The handle must not be passed to any other call afterwards; Runtime calls this at most once
     * per handle.
     */
    @JvmStatic external fun runtimeDestroy(handle: Long)
    @JvmStatic external fun runtimeTick(handle: Long, pcm: FloatArray): Int
    /**
     * The frame is written in place into frameBgrOut; the returned array carries two values that
     * Runtime narrows to ints.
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

    @JvmStatic external fun authInit(
        apiSecret: String,
        billingType: String,
        tags: String,
        fingerprint: String,
        endpoint: String,
        intervalSeconds: Int,
        offlineGraceSeconds: Int,
    ): Int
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
