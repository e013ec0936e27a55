package ai.valdetia.sdk

/** Non-pixel result of a compose call. */
data class ComposeResult(val clusterIdx: Int, val frameIdxUsed: Int)
