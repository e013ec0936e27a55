package ai.valdetia.sdk

/**
 * A runtime instance created from a [Fixture]. tick() advances the
 * pipeline; tickCompose() additionally renders the frame. Create one per
 * session.
 */
class Runtime(fixture: Fixture) : AutoCloseable {
    private val handle: Long
    private val info: FixtureInfo

    init {
        handle = NativeBridge.runtimeCreate(fixture.handle)
        // Snapshot the fixture's metadata so tickCompose can check buffer
        // sizes without reaching back to the fixture for every call.
        this.info = fixture.info
        // A zero handle throws here, after the info read, and leaves no Runtime to close.
        require(handle != 0L) { "runtimeCreate returned null handle" }
    }

    /**
     * Advance one video frame and report the playback state.
     *
     * @return the state value reported by the native runtime.
     */
    fun tick(audioPCM: FloatArray): Int = NativeBridge.runtimeTick(handle, audioPCM)

    /**
     * Advance one video frame AND compose pixels into [frameOut].
     *
     * @param audioPCM
     *   PCM samples for this tick.
     * @param frameIdxHint
     *   `-1` (default) lets the SDK auto-compute the frame index;
     *   `>= 0` overrides it.
     * @param frameOut
     *   BGR24 destination, at least `info.frameBytes` bytes. Caller is
     *   responsible for allocation and reuse.
     * @throws IllegalArgumentException if [frameOut] is too small.
     */
    fun tickCompose(audioPCM: FloatArray, frameIdxHint: Int = -1, frameOut: ByteArray): ComposeResult {
        // Checked before the native call, so a short buffer throws IllegalArgumentException before
        // any native work. At 3 bytes per BGR24 pixel, a 512x512 frame needs 786432 bytes.
        require(frameOut.size >= info.frameBytes) {
            "frameOut too small: ${frameOut.size} < ${info.frameBytes}"
        }
        val r = NativeBridge.runtimeTickCompose(handle, audioPCM, frameIdxHint, frameOut)
        // Index 0 is the state and index 1 the status; both are narrowed to Int.
        return ComposeResult(r[0].toInt(), r[1].toInt())
    }

    private var closed = false
    override fun close() {
        // Repeated close calls do nothing, so runtimeDestroy runs at most once per instance.
        if (closed) return
        closed = true
        NativeBridge.runtimeDestroy(handle)
    }
}
