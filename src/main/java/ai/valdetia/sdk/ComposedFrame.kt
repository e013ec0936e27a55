package ai.valdetia.sdk

/**
 * One emitted frame.
 *
 * @property bgr packed BGR pixel bytes.
 * @property width image width in pixels.
 * @property height image height in pixels.
 * @property clusterIdx cluster the frame was composed from.
 * @property frameIdxUsed source-frame index within the cluster.
 */
data class ComposedFrame(
    val bgr: ByteArray,
    val width: Int,
    val height: Int,
    val clusterIdx: Int,
    val frameIdxUsed: Int,
) {
    /**
     * Pixel bytes are compared by content, since the default data class equality would compare
     * ByteArray references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComposedFrame) return false
        return width == other.width && height == other.height &&
               clusterIdx == other.clusterIdx &&
               frameIdxUsed == other.frameIdxUsed &&
               bgr.contentEquals(other.bgr)
    }

    /**
     * Hashes bgr by content to stay consistent with equals. Each call reads every pixel byte.
     */
    override fun hashCode(): Int {
        var h = width
        h = 31 * h + height
        h = 31 * h + clusterIdx
        h = 31 * h + frameIdxUsed
        h = 31 * h + bgr.contentHashCode()
        return h
    }
}
