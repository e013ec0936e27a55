package ai.valdetia.sdk

import java.io.File

/**
 * Singleton that ensures the default audio_encoder.onnx is registered
 * with the native globals before any [Fixture] is created.
 *
 * The ONNX file ships as a classpath resource. On first call it is
 * copied to a new file of its own in the temp directory and its path
 * is registered with the native side, since the native loader reads
 * models from a filesystem path. Subsequent calls are no-ops.
 */
internal object DefaultAudioEncoder {

    private const val RESOURCE = "/ai/valdetia/sdk/audio_encoder.onnx"

    /** Lazily set up the default-encoder registration. Idempotent. */
    private val registered: Boolean by lazy { doRegister() }

    /** Force the registration to run (or no-op if already done). Safe to call from any thread. */
    fun ensureRegistered() {
        // Kotlin's default lazy is synchronized, so only one thread runs doRegister. A false
        // result is cached too, so a failed registration is not retried in this process.
        registered  // touching the lazy initialises it
    }

    private fun doRegister(): Boolean {
        return try {
            val stream = DefaultAudioEncoder::class.java
                .getResourceAsStream(RESOURCE) ?: return false
            val bytes = stream.use { it.readBytes() }
            if (bytes.size <= 1000) {
                // Too small to be a real model; treat it as absent.
                return false
            }
            val tmpDir = System.getProperty("java.io.tmpdir") ?: "."
            // A new file under an unpredictable name, so no file that another user placed in a
            // shared temp directory is taken for the model.
            val out = File.createTempFile("valdetia-audio_encoder", ".onnx", File(tmpDir))
            out.deleteOnExit()
            out.writeBytes(bytes)
            NativeBridge.setDefaultAudioEncoder(out.absolutePath) == 0
        } catch (t: Throwable) {
            // Every failure, including Errors, becomes false. Callers of ensureRegistered ignore
            // it, so Fixture loading proceeds without the default encoder.
            false
        }
    }
}
