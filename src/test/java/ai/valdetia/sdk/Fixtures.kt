package ai.valdetia.sdk

import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/** A stand-in fixture file of the given frame size, 640 samples a tick, 8 clusters, 25 frames. */
fun fixture(tmp: TemporaryFolder, width: Int = 64, height: Int = 48, drop: String? = null): File =
    tmp.newFile().apply {
        val lines = listOf(
            "audioSampleRate=16000", "audioSamplesPerTick=640", "melBins=80", "melFramesPerChunk=16",
            "embeddingDim=256", "clusterCount=8", "frameWidth=$width", "frameHeight=$height",
            "sourceFrameCount=25",
        )
        writeText(lines.filter { drop == null || !it.startsWith(drop) }.joinToString("\n"))
    }

/** A loud 440 Hz tone of [n] samples. */
fun loud(n: Int) = FloatArray(n) { (0.9 * sin(it * 2 * Math.PI * 440 / 16000)).toFloat() }

/** 16-bit PCM WAV bytes; [frames] holds one value per channel per frame. */
fun wav(frames: ShortArray, rate: Int, channels: Int, bits: Int = 16): ByteArray {
    val bb = ByteBuffer.allocate(44 + frames.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    bb.put("RIFF".toByteArray()).putInt(36 + frames.size * 2).put("WAVEfmt ".toByteArray())
    bb.putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate)
    bb.putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(bits.toShort())
    bb.put("data".toByteArray()).putInt(frames.size * 2)
    frames.forEach { bb.putShort(it) }
    return bb.array()
}
