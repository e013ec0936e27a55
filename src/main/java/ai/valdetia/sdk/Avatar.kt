package ai.valdetia.sdk

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stateful agent-embodiment handle.
 *
 * Two operations on a single model + session:
 *
 *  - [compose]: stream audio → BGR frames.
 *  - [recordMp4]: audio file in → MP4 file out.
 *
 * [close] releases the runtime and then the fixture.
 *
 * Lifecycle:
 * ```kotlin
 * Avatar.load(modelPath, apiSecret).use { avatar ->
 *     avatar.compose(pcm).forEach { frame -> renderer.draw(frame) }
 * }
 * ```
 */
class Avatar private constructor(
    private val fixture: Fixture,
    private val runtime: Runtime,
) : AutoCloseable {

    /** Sample rate the session expects. */
    val sampleRate: Int = SAMPLE_RATE

    /** Output frame width in pixels. */
    val frameWidth: Int get() = fixture.info.frameWidth

    /** Output frame height in pixels. */
    val frameHeight: Int get() = fixture.info.frameHeight

    /** Audio samples per tick, from the model info. */
    val samplesPerTick: Int get() = fixture.info.audioSamplesPerTick

    /**
     * Stream audio → composited BGR frames.
     *
     * Returns a [Sequence] — pull-based; iterating with `forEach`, `take`,
     * or `map` lazily renders the next frame on demand.
     *
     * Each yielded frame's BGR buffer is a private copy — safe to retain
     * past the next iteration.
     *
     * The sequence ends when the native tick throws a [ValdetiaException].
     */
    fun compose(audio: FloatArray): Sequence<ComposedFrame> = sequence {
        // 4 MB holds a 1024×1024 BGR frame; grown below if the frame is larger.
        var bgr = ByteArray(4 * 1024 * 1024)
        while (true) {
            val w = frameWidth
            val h = frameHeight
            val needed = w * h * 3
            // 1920×1080 needs 6,220,800 bytes, more than the 4,194,304 preallocated. The buffer is
            // regrown before the tick, so every tick's frame is yielded.
            if (needed > bgr.size) {
                bgr = ByteArray(needed)
            }
            val tr: ComposeResult = try {
                runtime.tickCompose(audio, -1, bgr)
            } catch (e: ValdetiaException) {
                // A native failure ends the sequence silently rather than surfacing to the caller,
                // so a consumer cannot tell end of audio from error.
                return@sequence
            }
            // Copy out the populated slice so the next iteration can reuse `bgr`.
            yield(ComposedFrame(
                bgr.copyOfRange(0, needed),
                w,
                h,
                tr.clusterIdx,
                tr.frameIdxUsed,
            ))
        }
    }

    /**
     * Same as [compose] but returns ARGB Android [Bitmap]s. Each frame
     * triggers a [Bitmap.createBitmap] + per-pixel BGR→ARGB pass.
     */
    fun composeAsBitmaps(audio: FloatArray): Sequence<Bitmap> =
        compose(audio).map { frame ->
            bgrToBitmap(frame.bgr, frame.width, frame.height)
        }

    /**
     * Convenience: accept an Android file path, decode to PCM, then compose.
     *
     * Files ending in .wav take a fast path; everything else, and WAV files
     * the fast path can't read, is decoded through MediaCodec.
     */
    fun composeFromFile(audioPath: String): Sequence<ComposedFrame> {
        // The whole file is decoded and resampled before the first frame is produced.
        val pcm = decodeToMono16k(audioPath)
        return compose(pcm)
    }

    /**
     * Render an avatar video from an audio file into an MP4.
     *
     * @param audioPath Audio file to embody.
     * @param outputPath Destination MP4 path.
     * @param targetWidth Output width in pixels (0 = native default).
     * @param targetHeight Output height in pixels (0 = native default).
     * @param quality Encode quality preset — see [EncoderQuality].
     *
     * Throws [ValdetiaException] on any non-zero native status.
     */
    @JvmOverloads
    fun recordMp4(
        audioPath: String,
        outputPath: String,
        targetWidth: Int = 0,
        targetHeight: Int = 0,
        quality: EncoderQuality = EncoderQuality.MEDIUM,
    ) {
        val rc = NativeBridge.sessionRecordMp4(
            runtime.handle,
            audioPath,
            targetWidth,
            targetHeight,
            outputPath,
            quality.value,
        )
        if (rc != 0) {
            throw ValdetiaException("recordMp4 failed: status=$rc")
        }
    }

    /** Encode quality preset passed to the native encoder (see [recordMp4]). */
    enum class EncoderQuality(val value: Int) {
        /**
         * These ints are what the native encoder receives, so the values are fixed by the native
         * side.
         */
        LOW(0),
        MEDIUM(1),
        HIGH(2),
    }

    /**
     * The runtime was built from the fixture, so it is closed first.
     */
    override fun close() {
        runtime.close()
        fixture.close()
    }

    companion object {
        /** Audio sample rate the avatar's lip-sync pipeline expects. */
        const val SAMPLE_RATE: Int = 16000

        /**
         * Load a model into a live session.
         *
         * @param modelPath Path to the model file.
         * @param apiSecret API secret. Falls back to the `VALDETIA_API_SECRET`
         *   env var; not needed when `VALDETIA_UNMETERED=1` is set.
         * @param preferredEP Inference backend preference.
         * @param intraOpThreads CPU intra-op worker count.
         * @param tags Comma-separated attribution labels.
         * @param fingerprint Cached device fingerprint; otherwise empty.
         */
        @JvmStatic
        @JvmOverloads
        fun load(
            modelPath: String,
            apiSecret: String? = null,
            preferredEP: ExecutionProvider = ExecutionProvider.CPU,
            intraOpThreads: Int = 1,
            tags: String = "kotlin-wrapper",
            fingerprint: String = "",
        ): Avatar {
            // When unmetered, apiSecret and the env secret are ignored and auth is never
            // configured.
            val unmetered = System.getenv("VALDETIA_UNMETERED") == "1"
            if (!unmetered) {
                // `?:` only replaces null. An explicit empty apiSecret does not fall back to the
                // env var and fails the check below.
                val secret = apiSecret
                    ?: System.getenv("VALDETIA_API_SECRET")
                    ?: ""
                require(secret.isNotEmpty()) {
                    "Avatar.load: apiSecret required (or set VALDETIA_API_SECRET " +
                    "env, or VALDETIA_UNMETERED=1 for dev)."
                }
                ValdetiaAuth.configure(secret, tags = tags, fingerprint = fingerprint)
            }

            // If Runtime construction throws, the fixture would otherwise leak. It is closed here
            // and the original throwable is rethrown unchanged.
            val fx = Fixture(modelPath, preferredEP, intraOpThreads)
            try {
                return Avatar(fx, Runtime(fx))
            } catch (t: Throwable) {
                fx.close()
                throw t
            }
        }

        /**
         * Convert a packed-BGR uint8 ByteArray of size `width * height * 3`
         * into a fresh ARGB8888 [Bitmap]. Allocates; use [bgrToBitmapInto]
         * to reuse a bitmap.
         */
        @JvmStatic
        fun bgrToBitmap(bgr: ByteArray, width: Int, height: Int): Bitmap {
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bgrToBitmapInto(bgr, width, height, bmp)
            return bmp
        }

        /**
         * Convert into a preallocated [Bitmap] of matching dimensions via a
         * per-pixel BGR→ARGB pass.
         */
        @JvmStatic
        fun bgrToBitmapInto(bgr: ByteArray, width: Int, height: Int, out: Bitmap) {
            val px = width * height
            // Only a minimum size is enforced; bytes past width*height*3 are ignored.
            require(bgr.size >= px * 3) {
                "bgr buffer too small: ${bgr.size} < ${px * 3}"
            }
            require(out.width == width && out.height == height) {
                "bitmap dims mismatch: ${out.width}x${out.height} vs ${width}x${height}"
            }
            val argb = IntArray(px)
            var bi = 0
            for (i in 0 until px) {
                // Byte is signed; masking turns 0xF0 (-16) back into 240.
                val b = bgr[bi].toInt() and 0xFF
                val g = bgr[bi + 1].toInt() and 0xFF
                val r = bgr[bi + 2].toInt() and 0xFF
                // Alpha is forced opaque. For B=0x10, G=0x20, R=0x30 this gives 0xFF302010.
                argb[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                bi += 3
            }
            // Stride equals width because source rows are packed with no padding.
            out.setPixels(argb, 0, width, 0, 0, width, height)
        }

        /**
         * Decode any audio file MediaCodec can handle to mono 16 kHz Float PCM
         * in [-1, 1]. WAV takes a fast path that skips MediaCodec.
         */
        private fun decodeToMono16k(path: String): FloatArray {
            require(File(path).exists()) { "audio file not found: $path" }

            // Fast path: canonical-PCM WAV.
            if (path.lowercase().endsWith(".wav")) {
                // If the WAV reader fails (e.g. malformed header), fall
                // through to MediaCodec.
                runCatching { return readWavToMono16k(path) }
            }
            return mediaCodecToMono16k(path)
        }

        private fun readWavToMono16k(path: String): FloatArray {
            val raw = File(path).readBytes()
            // RIFF/WAVE detection.
            val isRiff = raw.size > 44 && String(raw.copyOfRange(0, 4), Charsets.US_ASCII) == "RIFF"
            require(isRiff) { "not a RIFF/WAV file: $path" }

            val bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
            // Walk chunks rather than assuming "fmt" is directly followed by "data".
            var pos = 12
            var sampleRate = 0
            var channels = 0
            var bitsPerSample = 0
            var dataPayloadOffset = -1
            var dataPayloadSize = 0
            while (pos + 8 <= raw.size) {
                val chunkId = String(raw, pos, 4, Charsets.US_ASCII)
                val chunkSize = bb.getInt(pos + 4)
                when (chunkId) {
                    "fmt " -> {
                        // Offsets within the fmt chunk: channels at +10, sample rate at +12, bits
                        // per sample at +22 (the chunk body starts at +8).
                        channels = bb.getShort(pos + 10).toInt()
                        sampleRate = bb.getInt(pos + 12)
                        bitsPerSample = bb.getShort(pos + 22).toInt()
                    }
                    "data" -> {
                        dataPayloadOffset = pos + 8
                        dataPayloadSize = chunkSize
                    }
                    else -> { /* skip (LIST/INFO/etc.) */ }
                }
                // A 7-byte chunk advances pos by 8 + 7 + 1 = 16.
                pos += 8 + chunkSize + (chunkSize and 1)  // RIFF chunks are padded to even size
            }
            // Only 16-bit PCM is accepted. If no fmt chunk was seen, bitsPerSample stays 0 and
            // this fails.
            require(dataPayloadOffset >= 0 && bitsPerSample == 16) {
                "unsupported WAV: bits=$bitsPerSample channels=$channels rate=$sampleRate"
            }

            // 64,000 data bytes of 16-bit stereo give 16,000 mono samples.
            val nSamples = dataPayloadSize / 2 / channels
            val mono = FloatArray(nSamples)
            // The wrapped buffer's position starts at the data payload, so relative reads below
            // walk only the payload.
            val sb = ByteBuffer.wrap(raw, dataPayloadOffset, dataPayloadSize)
                .order(ByteOrder.LITTLE_ENDIAN)

            if (channels == 1) {
                // Dividing by 32768 maps -32768..32767 onto [-1, 0.99997].
                for (i in 0 until nSamples) mono[i] = sb.short / 32768f
            } else {
                for (i in 0 until nSamples) {
                    var acc = 0
                    for (c in 0 until channels) acc += sb.short
                    // Channels are averaged into one sample. The Int accumulator cannot overflow
                    // for ordinary channel counts.
                    mono[i] = (acc.toFloat() / channels) / 32768f
                }
            }
            return if (sampleRate == SAMPLE_RATE) mono
            else linearResample(mono, sampleRate, SAMPLE_RATE)
        }

        private fun mediaCodecToMono16k(path: String): FloatArray {
            val ex = MediaExtractor()
            var codec: MediaCodec? = null
            try {
                ex.setDataSource(path)
                var trackIdx = -1
                var inFormat: MediaFormat? = null
                for (i in 0 until ex.trackCount) {
                    val f = ex.getTrackFormat(i)
                    // Only the first audio track is decoded; other tracks are ignored.
                    if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                        trackIdx = i; inFormat = f; break
                    }
                }
                require(trackIdx >= 0 && inFormat != null) { "no audio track in $path" }
                ex.selectTrack(trackIdx)

                val mime = inFormat.getString(MediaFormat.KEY_MIME)!!
                var srcRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var srcCh = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

                codec = MediaCodec.createDecoderByType(mime)
                codec.configure(inFormat, null, null, 0)
                codec.start()

                val info = MediaCodec.BufferInfo()
                // Capacity covers about 5 s of mono output at the source rate, for example 220,500 at
                // 44.1 kHz.
                val out = ArrayList<Float>(srcRate * 5)  // ~5 s prealloc
                var eos = false
                var inputDone = false
                while (!eos) {
                    // The timeout is in microseconds: 10 ms. No input is taken after end-of-stream.
                    val inIdx = if (inputDone) -1 else codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val ib = codec.getInputBuffer(inIdx)!!
                        val n = ex.readSampleData(ib, 0)
                        if (n < 0) {
                            // Once the extractor is exhausted, an empty buffer carries the
                            // end-of-stream flag, once.
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                    var outIdx = codec.dequeueOutputBuffer(info, 10_000)
                    while (outIdx >= 0) {
                        val ob = codec.getOutputBuffer(outIdx)!!.order(ByteOrder.LITTLE_ENDIAN)
                        // The view is restricted to the valid region so asShortBuffer sees only
                        // decoded samples.
                        ob.position(info.offset)
                        ob.limit(info.offset + info.size)
                        val sh = ob.asShortBuffer()
                        val n = sh.remaining()
                        if (srcCh == 1) {
                            for (i in 0 until n) out.add(sh.get() / 32768f)
                        } else {
                            // A trailing partial frame, if any, is dropped.
                            val frames = n / srcCh
                            for (i in 0 until frames) {
                                var acc = 0
                                for (c in 0 until srcCh) acc += sh.get()
                                out.add((acc.toFloat() / srcCh) / 32768f)
                            }
                        }
                        // Each dequeued output buffer must be handed back before the codec can reuse
                        // it.
                        codec.releaseOutputBuffer(outIdx, false)
                        // The end-of-stream output ends both loops.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) { eos = true; break }
                        outIdx = codec.dequeueOutputBuffer(info, 10_000)
                    }
                    // The decoder's output format, not the track's, gives the PCM's rate and
                    // channels: HE-AAC, for one, decodes to twice the track's rate.
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) codec.outputFormat.let {
                        srcRate = it.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        srcCh = it.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                }
                codec.stop()

                val mono = FloatArray(out.size) { out[it] }
                return if (srcRate == SAMPLE_RATE) mono
                else linearResample(mono, srcRate, SAMPLE_RATE)
            } finally {
                // Also on a missing track or a codec error, both are released.
                codec?.release(); ex.release()
            }
        }

        private fun linearResample(src: FloatArray, srcRate: Int, dstRate: Int): FloatArray {
            // The same array is returned, not a copy.
            if (srcRate == dstRate) return src
            val ratio = srcRate.toDouble() / dstRate
            // 44100→16000 gives ratio 2.75625, so 44,100 input samples become 16,000 output
            // samples.
            val n = (src.size / ratio).toInt()
            val out = FloatArray(n)
            for (i in 0 until n) {
                val x = i * ratio
                // For i=1, x=2.75625, so i0=2 and t=0.75625. Clamping keeps i1 in range at the
                // last sample.
                val i0 = x.toInt().coerceAtMost(src.size - 1)
                val i1 = (i0 + 1).coerceAtMost(src.size - 1)
                val t = (x - i0).toFloat()
                out[i] = src[i0] * (1f - t) + src[i1] * t
            }
            return out
        }
    }
}
