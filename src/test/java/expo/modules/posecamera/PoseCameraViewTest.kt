/*
 * Tests PoseCameraView through Host: each test builds a fresh Host, sets props by name through the
 * module's view definition, attaches the view, feeds luma frames and checks the events, the use
 * cases bound in the shared provider qt6.g and private fields read by reflection. The stub
 * detector turns each non-zero luma byte into a landmark at its column and row, so a frame's bytes
 * fix the expected points. Expected rotations follow hp0.g from the Host's sensor orientations:
 * back 90 unless set, front 270.
 */
package expo.modules.posecamera

import android.hardware.camera2.CameraMetadata
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.em7
import unnamed.j34
import unnamed.qt6
import unnamed.ts6

@RunWith(RobolectricTestRunner::class)
class PoseCameraViewTest {
    /**
     * Reads the private detector field by reflection; the last test expects null after destroy.
     */
    private fun Host.detector() = field("detector") as PoseDetector?

    private fun Host.facing() = view.analysis.camera?.facing

    @Test
    fun moduleRegistersViewWithEventsAndProps() {
        val host = Host()
        assertEquals("PoseCamera", PoseCameraModule().definition().name)
        assertEquals(listOf("onPose", "onCameraError"), host.definition.events)
        host.set("maxFps", 30)
        assertEquals(30, host.view.maxFps)
    }

    @Test
    fun attachBindsAndLitFrameGivesPose() {
        val host = Host()
        host.set("facing", "back")
        host.attach()
        // Exactly one preview is bound, and its surface provider must be the view's first child.
        val preview = qt6.g.bound.filterIsInstance<ts6>().single()
        assertSame(host.view.getChildAt(0), preview.surfaceProvider)
        for (useCase in listOf(preview, host.view.analysis)) {
            assertEquals(640, (useCase.config.options[j34.D] as em7).resolution.size.width)
            assertEquals(CameraMetadata.LENS_FACING_BACK, useCase.camera?.facing)
        }
        // In a 2-wide frame, byte 1 (255) gives point (1,0) with v 1.0 and byte 3 (51) gives point
        // (1,1) with v 51/255.
        host.frames(byteArrayOf(0, -1, 0, 51))
        val (name, pose) = host.events.single()
        assertEquals("onPose", name)
        assertEquals(
            listOf(
                mapOf("type" to 0, "x" to 1.0, "y" to 0.0, "z" to 0.0, "v" to 1.0),
                mapOf("type" to 1, "x" to 1.0, "y" to 1.0, "z" to 0.0, "v" to (51 / 255f).toDouble())
            ),
            pose["points"]
        )
        // Back sensor 90 at target rotation 0 gives (90 - 0 + 360) % 360 = 90, and the frame
        // timestamp 2,500,000,000 ns reads as t = 2500 ms.
        assertEquals(listOf(2, 2, 90, 0, false, 2500.0), listOf("width", "height", "rotation", "turn", "mirrored", "t").map { pose[it] })
        assertTrue(pose["detectMs"] is Double && pose["sentAt"] is Double)
    }

    @Test
    fun bindReportsNoActivityThenNoCamera() {
        // With no activity, the first attach reports no_activity; once the activity is back, no
        // camera matches the selector, so no_camera follows.
        val host = Host(cameras = false)
        host.app.activity = null
        host.attach()
        host.detach()
        host.app.activity = host.activity
        host.attach()
        assertEquals(listOf("no_activity", "no_camera"), host.events.map { it.second["message"] })
    }

    @Test
    fun framesAreDroppedOrFailAndAlwaysClosedOnce() {
        val host = Host(backSensor = 45)
        host.attach()
        // The second frame comes only 50 ms after the first.
        val frames = host.frames(byteArrayOf(1, 1)) + host.frames(byteArrayOf(1, 1), after = 50)
        host.set("maxFps", 2000)
        val closes = (frames + host.frames(byteArrayOf(1, 1), null, byteArrayOf(1, 1))).map { it!!.closes }
        // Of the five frames, whether processed, dropped or without an image, each is closed
        // exactly once, while only two of them yield onPose.
        assertEquals(listOf(1, 1, 1, 1, 1), closes)
        assertEquals(listOf("onPose", "onPose"), host.events.map { it.first })
        // A back sensor of 45 gives a rotation of (45 - 0 + 360) % 360 = 45, which the InputImage
        // stub rejects, so each frame yields its message.
        host.set("facing", "back")
        host.frames(byteArrayOf(1, 1))
        host.frames(byteArrayOf(1, 1))
        val errors = host.events.drop(2).map { it.second["message"] }
        assertEquals(List(2) { "Rotation must be 0, 90, 180 or 270" }, errors)
    }

    @Test
    fun facingAndActiveRebind() {
        val host = Host()
        host.attach()
        assertEquals(CameraMetadata.LENS_FACING_FRONT, host.facing())
        host.frames(byteArrayOf(1, 1))
        // The front lens is the default; its sensor of 270 at target 0 gives (270 + 0) % 360 =
        // 270, and its frames are mirrored.
        assertEquals(listOf(true, 270, 0), listOf("mirrored", "rotation", "turn").map { host.events.single().second[it] })
        host.set("facing", "back")
        assertEquals(CameraMetadata.LENS_FACING_BACK, host.facing())
        host.set("active", false)
        assertTrue(qt6.g.bound.isEmpty())
        assertNull(host.frames(byteArrayOf(1, 1)).single())
        host.set("active", true)
        // Turning active back on rebinds the facing that was last set, not the default.
        assertEquals(CameraMetadata.LENS_FACING_BACK, host.facing())
    }

    @Test
    fun accurateSwapsAndClosesDetector() {
        val host = Host()
        host.attach()
        host.frames(byteArrayOf(1, 1))
        val lite = host.detector()!!
        assertTrue(lite.options is PoseDetectorOptions)
        host.set("accurate", true)
        host.frames(byteArrayOf(1, 1))
        // Switching to accurate closes the lite detector; the next frame runs on an accurate one.
        assertTrue(lite.closed)
        assertTrue(host.detector()!!.options is AccuratePoseDetectorOptions)
        assertEquals(2, host.events.count { it.first == "onPose" })
    }

    @Test
    fun orientationReachesFramesAtNextRebind() {
        val host = Host()
        host.set("facing", "back")
        host.attach()
        // The accelerometer reads 100 degrees, which the view rounds to a device rotation of 90.
        host.tilt()
        assertEquals(90, host.view.deviceRotation)
        host.frames(byteArrayOf(1, 1))
        host.set("active", false)
        host.set("active", true)
        host.frames(byteArrayOf(1, 1))
        // The first frame still uses target 0, giving 90; after the rebind, target 90 gives (90 -
        // 90 + 360) % 360 = 0.
        assertEquals(listOf(90, 0), host.events.map { it.second["rotation"] })
    }

    @Test
    fun detachUnbindsAndReleaseStopsWorker() {
        val host = Host()
        host.attach()
        host.detach()
        assertNull(host.facing())
        host.attach()
        assertNotNull(host.facing())
        host.frames(byteArrayOf(1, 1))
        val detector = host.detector()!!
        host.definition.destroy(host.view)
        // Release must shut the worker down, so it terminates within five seconds.
        assertTrue((host.field("executor") as ExecutorService).awaitTermination(5, TimeUnit.SECONDS))
        assertTrue(detector.closed)
        assertNull(host.detector())
        assertFalse(qt6.g.bound.any())
    }
}
