/*
 * Drives Fixture and Runtime directly on a 64 × 48 fixture with 25 source frames. It covers
 * metadata and reference counting, hinted and automatic frame indices, errors at the end of the
 * clip, and the pushAudio/pullFrame queue.
 */
package ai.valdetia.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The buffer is sized for the default fixture: 64 × 48 × 3 = 9216 bytes.
     */
    private val frame = ByteArray(64 * 48 * 3)

    @Test
    fun fixtureReadsItsInfoAndIsHeldByItsRuntime() {
        // NNAPI is requested, but the info below reports CPU as the active provider.
        val fx = Fixture(fixture(tmp).path, ExecutionProvider.NNAPI, 2)
        assertEquals(FixtureInfo(16000, 640, 80, 16, 256, 8, ExecutionProvider.CPU, 64, 48, 25), fx.info)
        assertTrue(Fixture.libraryVersion().isNotEmpty() && Fixture.abiVersion() > 0)
        val rt = Runtime(fx)
        fx.retain()
        // The first close drops the reference taken by retain and the second drops the
        // constructor's, yet the runtime is still expected to work afterwards.
        fx.close()
        fx.close()
        assertEquals(64, fx.info.frameWidth)
        assertEquals(0, rt.tickCompose(FloatArray(640), -1, frame).frameIdxUsed)
        rt.close()
        rt.close()
        assertThrows(IllegalArgumentException::class.java) { Fixture(fixture(tmp, drop = "clusterCount").path) }
        // A missing clusterCount line or a zero width makes fixtureLoad fail, and the constructor
        // turns that into IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { Fixture(fixture(tmp, width = 0).path) }
    }

    @Test
    fun tickComposeTakesTheHintAndEndsWithTheClip(): Unit = Fixture(fixture(tmp).path).use { fx ->
        Runtime(fx).use { rt ->
            assertEquals(ComposeResult(0, 7), rt.tickCompose(FloatArray(1280), 7, frame))
            assertTrue(rt.tick(loud(1280)) > 0)
            val past = assertThrows(ValdetiaException::class.java) { rt.tick(loud(1280)) }
            assertEquals(ValdetiaError.BUFFER_TOO_SMALL, past.code)
            assertEquals(ComposeResult(0, 0), rt.tickCompose(FloatArray(640), -1, frame))
            // Hint 25 equals sourceFrameCount, one past the last valid index 24, so it is refused
            // with INVALID_ARG.
            val hint = assertThrows(ValdetiaException::class.java) { rt.tickCompose(FloatArray(1280), 25, frame) }
            assertEquals(ValdetiaError.INVALID_ARG, hint.code)
            assertThrows(IllegalArgumentException::class.java) { rt.tickCompose(FloatArray(640), -1, ByteArray(100)) }
        }
    }

    @Test
    fun streamingQueuesWholeTicks(): Unit = Fixture(fixture(tmp).path).use { fx ->
        Runtime(fx).use { rt ->
            rt.pushAudio(FloatArray(1680), offset = 400)
            // The first push starts at offset 400, so its default length is 1280, which is two
            // ticks. Adding this one loud tick makes 3.
            rt.pushAudio(loud(1600), 0, 640)
            assertEquals(3L, rt.ticksAvailable)
            assertEquals(ComposeResult(0, 0), rt.pullFrame(frame))
            assertEquals(ComposeResult(0, 1), rt.pullFrame(frame))
            assertTrue(rt.pullFrame(frame, 9).let { it.clusterIdx > 0 && it.frameIdxUsed == 9 })
            assertEquals(0L, rt.ticksAvailable)
            // Offset 5 plus length 6 runs past the end of a 10-element array.
            assertThrows(ArrayIndexOutOfBoundsException::class.java) { rt.pushAudio(FloatArray(10), 5, 6) }
            rt.pushAudio(FloatArray(1280))
            // The reset drops the two queued ticks but leaves the runtime open.
            rt.resetStream()
            assertEquals(0L, rt.ticksAvailable)
            assertThrows(ValdetiaException::class.java) { rt.pullFrame(frame) }
            assertThrows(IllegalArgumentException::class.java) { rt.pullFrame(ByteArray(1)) }
        }
    }
}
