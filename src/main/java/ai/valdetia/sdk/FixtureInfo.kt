package ai.valdetia.sdk

/**
 * Immutable reading of the fixture's loaded properties: audio / mel
 * config + the cluster cardinality + the chosen execution provider
 * + the source frame geometry (frameWidth × frameHeight × 3 bytes
 * per BGR8 frame).
 */
data class FixtureInfo(
    val audioSampleRate: Int,
    val audioSamplesPerTick: Int,
    val melBins: Int,
    val melFramesPerChunk: Int,
    val embeddingDim: Int,
    val clusterCount: Int,
    val activeEP: ExecutionProvider,
    /** Fixture frame width. */
    val frameWidth: Int,
    /** Fixture frame height. */
    val frameHeight: Int,
    /** Source frame count. */
    val sourceFrameCount: Int,
) {
    /** Expected byte length for `frameOut` arguments. */
    val frameBytes: Int get() = frameWidth * frameHeight * 3
}
