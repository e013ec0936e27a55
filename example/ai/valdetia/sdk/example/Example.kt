package ai.valdetia.sdk.example

import ai.valdetia.sdk.Avatar

/** Usage: Example FIXTURE WAV MP4. Prints each frame of the WAV, then records it to the MP4. */
fun main(args: Array<String>) {
    val (fixture, wav, mp4) = args
    Avatar.load(fixture).use { avatar ->
        var count = 0
        avatar.composeFromFile(wav).forEach { frame ->
            println("frame $count: ${frame.width}x${frame.height} clusterIdx=${frame.clusterIdx}")
            count++
        }
        println("$count frames")
        avatar.recordMp4(wav, mp4)
        println("wrote $mp4")
    }
}
