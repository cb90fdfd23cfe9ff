/*
 * Plays Expo's host under Robolectric: cameras and an accelerometer through Robolectric's shadows, an
 * activity that is a lifecycle owner, the view created through PoseCameraModule, and camera frames.
 */
package expo.modules.posecamera

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.view.ViewGroup
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import unnamed.k44
import unnamed.ls
import unnamed.y05

class HostActivity : Activity(), y05

class Host(cameras: Boolean = true, backSensor: Int = 90) {
    val events = ArrayList<Pair<String, Map<*, *>>>()
    val definition = PoseCameraModule().definition().view
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val sensors = activity.getSystemService(SensorManager::class.java)
    val app = ls()
    val view: PoseCameraView

    init {
        if (cameras) {
            camera("0", CameraMetadata.LENS_FACING_BACK, backSensor)
            camera("1", CameraMetadata.LENS_FACING_FRONT, 270)
        }
        shadowOf(sensors).addSensor(accelerometer)
        app.activity = activity
        app.events = { _, name, payload -> events += name to payload as Map<*, *> }
        view = definition.create(activity, app) as PoseCameraView
    }

    private fun camera(id: String, facing: Int, sensor: Int) {
        val info = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(info).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, sensor)
        }
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera(id, info)
    }

    fun attach() {
        activity.setContentView(view)
        idle()
    }

    fun detach() {
        (view.parent as ViewGroup).removeView(view)
        idle()
    }

    fun set(prop: String, value: Any) {
        definition.set(view, prop, value)
        idle()
    }

    /** Tilts the device: the accelerometer reads an orientation of 100 degrees. */
    fun tilt() {
        val values = floatArrayOf(-9.65f, -1.7f, 0f)
        shadowOf(sensors).sendSensorEventToListeners(SensorEvent(accelerometer, 3, 0, values))
    }

    /**
     * Moves the clock on by [after] ms, hands in 2-pixel-wide frames of luma bytes (null: no image)
     * while the worker waits, so that they queue up together, waits until the view has closed each
     * one, then delivers the events. Null for a frame when nothing is bound.
     */
    fun frames(vararg luma: ByteArray?, after: Long = 100): List<k44?> {
        ShadowSystemClock.advanceBy(Duration.ofMillis(after))
        val gate = CountDownLatch(1)
        (field("executor") as Executor).execute { gate.await() }
        val frames = luma.map { view.analysis.frame(it, 2, (it?.size ?: 2) / 2, 2_500_000_000) }
        gate.countDown()
        repeat(5000) { if (frames.all { it == null || it.closes > 0 }) return frames.also { idle() } else Thread.sleep(1) }
        throw AssertionError("a frame was never closed")
    }

    fun field(name: String): Any? =
        PoseCameraView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
