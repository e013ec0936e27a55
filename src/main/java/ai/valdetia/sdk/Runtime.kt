package ai.valdetia.sdk

/**
 * Per-fixture compose core. Call [tick] repeatedly with PCM audio
 * windows.
 *
 * **Closable** — `close()` destroys the native runtime
 * (idempotent).
 *
 * ## Decoded compose output
 *
 * [tickCompose] surfaces the active-composer frame as a
 * BGR8 byte buffer. The frame is written into the caller's
 * pre-allocated byte array.
 *
 * A runtime instance created from a [Fixture]. tick() advances the
 * pipeline; tickCompose() additionally renders the frame. Create one per
 * session.
 */
class Runtime(fixture: Fixture) : AutoCloseable {
    internal val handle: Long = NativeBridge.runtimeCreate(fixture.handle)
    // Snapshot the fixture's metadata so tickCompose can check buffer
    // sizes without reaching back to the fixture for every call.
    private val info: FixtureInfo = fixture.info
    private var closed: Boolean = false

    init {
        // A zero handle means native creation failed; rejecting it here stops 0 from ever reaching
        // the other native calls.
        require(handle != 0L) { "runtimeCreate returned null handle" }
    }

    /**
     * Feed an audio window. Returns the native tick result.
     * Advance one video frame and report the playback state.
     *
     * @return the state value reported by the native runtime.
     */
    fun tick(audioPCM: FloatArray): Int = NativeBridge.runtimeTick(handle, audioPCM)

    /**
     * Compose counterpart of [tick]; [frameOut] is filled with
     * BGR8 bytes. Advance one video frame AND compose pixels into [frameOut].
     *
     * `frameOut.size` must be at least [FixtureInfo.frameBytes].
     *
     * @param audioPCM
     *   PCM samples for this tick.
     * @param frameIdxHint
     *   optional source-frame index hint for the native composer.
     *   `-1` (default) lets the SDK auto-compute the frame index;
     *   `>= 0` overrides it.
     * @param frameOut
     *   BGR24 destination, at least `info.frameBytes` bytes. Caller is
     *   responsible for allocation and reuse.
     * @throws IllegalArgumentException if [frameOut] is too small.
     */
    fun tickCompose(
        audioPCM: FloatArray,
        frameIdxHint: Int = -1,
        frameOut: ByteArray,
    ): ComposeResult {
        // This check runs before the native call, which writes a whole frame. For example, a 512 ×
        // 512 fixture needs 512 × 512 × 3 = 786432 bytes.
        // Checked before the native call, so a short buffer throws IllegalArgumentException before
        // any native work.
        require(frameOut.size >= info.frameBytes) {
            "frameOut too small: ${frameOut.size} < ${info.frameBytes}"
        }
        val r = NativeBridge.runtimeTickCompose(handle, audioPCM, frameIdxHint, frameOut)
        // The native result holds two longs, and both are narrowed to Int.
        return ComposeResult(r[0].toInt(), r[1].toInt())
    }

    /**
     * Enqueue mono float PCM samples onto the runtime's ingress
     * queue. By default the whole array from [offset] onwards is
     * pushed.
     */
    fun pushAudio(audioPCM: FloatArray, offset: Int = 0, length: Int = audioPCM.size - offset) {
        // The default length covers offset to the end of the array. For example, size 1600 with
        // offset 400 gives length 1200.
        NativeBridge.runtimePushAudio(handle, audioPCM, offset, length)
    }

    /**
     * Compose one frame from the runtime's ingress queue and
     * write the resulting BGR8 frame into [frameOut].
     *
     * `frameOut.size` must be at least [FixtureInfo.frameBytes].
     */
    fun pullFrame(frameOut: ByteArray, frameIdxHint: Int = -1): ComposeResult {
        require(frameOut.size >= info.frameBytes) {
            "frameOut too small: ${frameOut.size} < ${info.frameBytes}"
        }
        val r = NativeBridge.runtimePullFrame(handle, frameIdxHint, frameOut)
        return ComposeResult(r[0].toInt(), r[1].toInt())
    }

    /**
     * Number of audio ticks currently queued in the runtime's
     * ingress buffer and ready for [pullFrame].
     */
    val ticksAvailable: Long
        get() = NativeBridge.runtimeTicksAvailable(handle)

    /**
     * Reset the streaming-session state WITHOUT destroying the
     * runtime.
     */
    fun resetStream() {
        // The handle stays valid, so pushAudio and pullFrame can be used again afterwards.
        NativeBridge.runtimeResetStream(handle)
    }

    override fun close() {
        // Only the first close destroys the native runtime, so the handle is never destroyed
        // twice.
        // Repeated close calls do nothing, so runtimeDestroy runs at most once per instance.
        if (closed) return
        closed = true
        NativeBridge.runtimeDestroy(handle)
    }
}
