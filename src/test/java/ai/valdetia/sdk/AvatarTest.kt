/*
 * Checks the Avatar facade against small fixture files written to a temporary folder. It covers
 * loading and metadata, cutting audio into one BGR frame per 640-sample tick, and BGR-to-ARGB
 * bitmaps. It also covers reading WAV files and, through Robolectric's MediaCodec and
 * MediaExtractor shadows, other audio files. MP4 output is checked by running ffprobe. The frame
 * assertions depend on silent windows giving cluster 0 and the loud tone giving a higher cluster.
 */
package ai.valdetia.sdk

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer

/** Runs with VALDETIA_UNMETERED=1, the code's own dev switch (set by the build). */
@RunWith(RobolectricTestRunner::class)
class AvatarTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The defaults give a 64 × 48 fixture, so each BGR frame is 64 × 48 × 3 = 9216 bytes.
     */
    private fun load(width: Int = 64, height: Int = 48) = Avatar.load(fixture(tmp, width, height).path)

    @Test
    fun loadReadsTheFixtureAndCloses() {
        val avatar = load()
        assertEquals(listOf(16000, 64, 48, 640),
            listOf(avatar.sampleRate, avatar.frameWidth, avatar.frameHeight, avatar.samplesPerTick))
        avatar.close()
        avatar.close()
        // A missing file and a directory path are both rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Avatar.load(File(tmp.root, "none").path) }
        assertThrows(IllegalArgumentException::class.java) { Avatar.load(tmp.root.path) }
    }

    @Test
    fun composeGivesAFramePerTickThatFollowsTheAudio(): Unit = load().use { avatar ->
        val frames = avatar.compose(FloatArray(1280) + loud(640) + FloatArray(100)).toList()
        // 1280 + 640 + 100 = 2020 samples make three full 640-sample windows and a 100-sample
        // tail, and the tail still yields a fourth frame.
        assertEquals(4, frames.size)
        assertTrue(frames.all { it.bgr.size == 64 * 48 * 3 && it.width == 64 && it.height == 48 })
        assertEquals(listOf(0, 1, 2, 3), frames.map { it.frameIdxUsed })
        assertEquals(0, frames[0].clusterIdx)
        // Window 2 covers samples 1280 to 1919, which is the loud part, so its cluster rises above
        // the silent window 0.
        assertTrue(frames[2].clusterIdx > 0)
        // A second clip starts from its own first window; louder audio gives other pixels.
        val again = avatar.compose(loud(640)).toList()
        assertEquals(1, again.size)
        assertEquals(0, again[0].frameIdxUsed)
        assertFalse(again[0].bgr.contentEquals(frames[0].bgr))
    }

    /**
     * 1280 samples are exactly two ticks, and each full HD frame must come out whole at 1920 ×
     * 1080 × 3 = 6220800 bytes.
     */
    @Test
    fun composeYieldsEveryFullHdFrame(): Unit = load(1920, 1080).use { avatar ->
        assertEquals(listOf(1920 * 1080 * 3, 1920 * 1080 * 3), avatar.compose(FloatArray(1280)).map { it.bgr.size }.toList())
    }

    @Test
    fun composeAsBitmapsTurnsEachFrameToArgb(): Unit = load().use { avatar ->
        val frame = avatar.compose(loud(640)).single()
        val bitmap = avatar.composeAsBitmaps(loud(640)).single()
        assertEquals(64 to 48, bitmap.width to bitmap.height)
        for (i in 0 until 64 * 48) {
            val b = frame.bgr[i * 3].toInt() and 0xFF
            val g = frame.bgr[i * 3 + 1].toInt() and 0xFF
            val r = frame.bgr[i * 3 + 2].toInt() and 0xFF
            // The expected ARGB value is opaque alpha with red, green and blue taken from bytes 2,
            // 1 and 0 of the pixel, and i % 64 and i / 64 walk the rows.
            assertEquals(0xFF shl 24 or (r shl 16) or (g shl 8) or b, bitmap.getPixel(i % 64, i / 64))
        }
    }

    @Test
    fun bgrToBitmapChecksItsBuffers() {
        // Bytes run B, G, R per pixel, so 0x10, 0x20, 0x30 give 0xFF302010, and 0, 0, -1 give red
        // 0xFF, which is 0xFFFF0000.
        val bmp = Avatar.bgrToBitmap(byteArrayOf(0x10, 0x20, 0x30, 0, 0, -1), 2, 1)
        assertEquals(0xFF302010.toInt(), bmp.getPixel(0, 0))
        assertEquals(0xFFFF0000.toInt(), bmp.getPixel(1, 0))
        assertThrows(IllegalArgumentException::class.java) { Avatar.bgrToBitmap(ByteArray(5), 2, 1) }
        // A 1 × 2 target bitmap does not match the requested 2 × 1, so it is refused even though
        // the 6-byte buffer fits.
        assertThrows(IllegalArgumentException::class.java) { Avatar.bgrToBitmapInto(ByteArray(6), 2, 1, Avatar.bgrToBitmap(ByteArray(6), 1, 2)) }
    }

    @Test
    fun composeFromWavFilesResamplesToSixteenKilohertz(): Unit = load().use { avatar ->
        val mono = tmp.newFile("mono.wav").apply { writeBytes(wav(ShortArray(1600), 16000, 1)) }
        // 1600 silent samples at 16 kHz are 2.5 ticks of 640, rounded up to 3 frames.
        assertEquals(3, avatar.composeFromFile(mono.path).count())
        // 0.1 s of loud stereo at 44.1 kHz: 1600 samples at 16 kHz, so 3 ticks.
        val tone = loud(4410).flatMap { listOf((it * 32767).toInt().toShort(), 0) }.toShortArray()
        val stereo = tmp.newFile("stereo.wav").apply { writeBytes(wav(tone, 44100, 2)) }
        val frames = avatar.composeFromFile(stereo.path).toList()
        assertEquals(3, frames.size)
        assertTrue(frames.all { it.clusterIdx > 0 })
        assertThrows(IllegalArgumentException::class.java) { avatar.composeFromFile(File(tmp.root, "none.wav").path) }
    }

    @Test
    fun composeFromOtherFilesDecodesThroughMediaCodec(): Unit = load().use { avatar ->
        // As a device's codecs would: the extractor hands out 16-bit PCM and the decoder copies it
        // out as 16 kHz stereo, also where the track tells of less, as HE-AAC tracks do.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) { output.put(input) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                // The decoder's output format reports 16 kHz stereo whatever the track declared.
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 16000)
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2)
            }
        }))
        // Cutting the 44-byte WAV header leaves 7680 bytes, which are 1920 stereo 16-bit frames
        // with a silent left channel and a loud right one.
        val pcm = wav(ShortArray(1920 * 2) { (it % 2 * 30000).toShort() }, 16000, 2).copyOfRange(44, 44 + 7680)
        // The third track declares 8 kHz mono. Read that way, its 3840 samples would last 0.48 s
        // and give 12 ticks, so expecting 3 frames shows that the decoder's 16 kHz stereo is the
        // format used.
        for ((name, rate, channels) in listOf(Triple("clip.m4a", 16000, 2), Triple("eight-bit.wav", 16000, 2), Triple("he-aac.m4a", 8000, 1))) {
            val file = tmp.newFile(name).apply { writeBytes(wav(ShortArray(16), 16000, 1, bits = 8)) }
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels)
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, pcm)
            val frames = avatar.composeFromFile(file.path).toList()
            assertEquals(name, 3, frames.size)
            assertTrue(name, frames.all { it.clusterIdx > 0 })
        }
    }

    /**
     * 16000 samples at 16 kHz are one second of audio, which the probed duration must match within
     * 0.15 s.
     */
    @Test
    fun recordMp4WritesTheFramesWithTheAudio() = load().use { avatar ->
        val audio = tmp.newFile("speech.wav").apply { writeBytes(wav(ShortArray(16000) { (it % 40 * 800).toShort() }, 16000, 1)) }
        val out = File(tmp.root, "out.mp4")
        avatar.recordMp4(audio.path, out.path)
        val streams = probe(out)
        // ffprobe prints a line per stream and the duration last. The audio line keeps only its
        // type once the commas left by its empty width and height are trimmed.
        assertEquals(listOf("video,64,48", "audio"), streams.dropLast(1))
        assertEquals(1.0, streams.last().toDouble(), 0.15)
        avatar.recordMp4(audio.path, out.path, 128, 96, Avatar.EncoderQuality.HIGH)
        assertEquals("video,128,96", probe(out).first())
        val e = assertThrows(ValdetiaException::class.java) { avatar.recordMp4(File(tmp.root, "none.wav").path, out.path) }
        // Here a missing audio file surfaces as a ValdetiaException whose message ends with the
        // FILE_NOT_FOUND status, unlike with composeFromFile.
        assertTrue(e.message!!.endsWith("status=${ValdetiaError.FILE_NOT_FOUND}"))
    }

    private fun probe(file: File): List<String> {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,width,height:format=duration",
            "-of", "csv=p=0", file.path).start()
        return p.inputStream.bufferedReader().readLines().map { it.trim(',') }.also { p.waitFor() }
    }
}
