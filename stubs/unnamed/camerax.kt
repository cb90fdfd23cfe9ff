/*
 * Stand-in for CameraX, under the short names the view calls. Cameras are read from Android's
 * CameraManager. No camera device runs here: the host plays it and hands frames to a bound analysis
 * use case through b14.frame.
 */
package unnamed

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.view.PreviewView
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.function.Function

enum class at6 { FIT_CENTER }

enum class zs6 { COMPATIBLE }

/** A lifecycle owner that use cases are bound to. */
interface y05

/** Trace labels. */
object wc3 {
    fun b0(label: String) = label.take(127)
}

/** A future whose listeners run on their executor once it is done. */
class lb7(val f: CompletableFuture<Any?> = CompletableFuture()) {
    fun h(listener: Runnable, executor: Executor) {
        f.whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }

    fun get(): Any? = f.get()

    companion object {
        fun C(resolver: mh0) = lb7().also { resolver.a(it.f) }
    }
}

/** Completes the provider's initialization with its camera core. */
class mh0(kind: Int, private val provider: qt6, private val core: vr0) {
    fun a(completer: CompletableFuture<Any?>) {
        provider.d = core
        completer.complete(null)
    }
}

class oj(val context: Context, kind: Int)

class ei5(val a: oj, kind: Int)

/** Turns the finished initialization into the shared provider, with this context for the cameras. */
class ie3(private val a: ei5) : Function<Any?, Any?> {
    override fun apply(done: Any?) = qt6.g.also { it.d.context = a.a.context }
}

object bia {
    fun q() = Executor { it.run() }
}

object iea {
    fun W(future: lb7, fn: ie3, executor: Executor) = lb7(future.f.thenApplyAsync(fn, executor))

    fun z(context: Context): Executor = context.mainExecutor
}

/** The camera core: lists the cameras that Android's CameraManager has. */
class vr0(@Volatile var context: Context) {
    val a get() = this

    fun M(): List<hp0> {
        val manager = context.getSystemService(CameraManager::class.java)!!
        return manager.cameraIdList.map { id ->
            val info = manager.getCameraCharacteristics(id)
            hp0(info.get(CameraCharacteristics.LENS_FACING)!!, info.get(CameraCharacteristics.SENSOR_ORIENTATION)!!)
        }
    }
}

/** A camera, which is its own camera info. */
class hp0(val facing: Int, val sensor: Int) {
    fun a() = this

    /** The rotation CameraX reports for the sensor's output at a target rotation in degrees. */
    fun g(target: Int) =
        if (facing == CameraMetadata.LENS_FACING_BACK) (sensor - target + 360) % 360 else (sensor + target) % 360
}

/** A camera selector by lens facing. */
class kr0(private val facing: Int) {
    fun c(cameras: List<hp0>) =
        cameras.filter { it.facing == facing }.ifEmpty { throw IllegalArgumentException("No camera has that facing") }

    companion object {
        val b = kr0(CameraMetadata.LENS_FACING_FRONT)
        val c = kr0(CameraMetadata.LENS_FACING_BACK)
    }
}

/** The process camera provider. */
class qt6 {
    val a = Any()
    var b: lb7? = null
    lateinit var d: vr0
    val bound = ArrayList<UseCase>()

    fun f() {
        bound.forEach { it.camera = null }
        bound.clear()
    }

    fun c(owner: y05, selector: kr0, vararg useCases: UseCase): hp0 {
        val camera = selector.c(d.a.M()).first()
        useCases.forEach { it.camera = camera }
        bound += useCases
        return camera
    }

    companion object {
        val g = qt6()
    }
}

enum class f26 { X }

class fm7(val size: Size)

/** A resolution selector. */
class em7(val aspect: f26, val resolution: fm7)

/** A mutable option bundle. */
class yv5 : HashMap<String, Any>() {
    fun p(option: String, value: Any) {
        this[option] = value
    }
}

object da6 {
    fun i(bundle: yv5): Map<String, Any> = bundle.toMap()
}

class gh4(kind: Int) {
    val y = yv5()
}

class dp0(kind: Int) {
    val y = yv5()
}

/** Image-output config. */
open class j34(val options: Map<String, Any>) {
    companion object {
        const val D = "resolutionSelector"
        const val u = "targetRotation"

        fun A(config: j34) = require(config.options[D] is em7) { "No resolution selector" }
    }
}

class us6(options: Map<String, Any>) : j34(options)

class e14(options: Map<String, Any>) : j34(options) {
    companion object {
        const val y = "backpressure"
    }
}

/** What the provider binds to a camera. */
open class UseCase(val config: j34) {
    @Volatile var camera: hp0? = null
}

/** The preview use case. */
class ts6(config: us6) : UseCase(config) {
    var p: Executor? = null
    var surfaceProvider: PreviewView? = null

    fun C(provider: PreviewView) {
        surfaceProvider = provider
    }

    companion object {
        val w = Executor { Handler(Looper.getMainLooper()).post(it) }
    }
}

/** The analysis use case. */
class b14(config: e14) : UseCase(config) {
    private var executor: Executor? = null
    private var analyzer: (k44) -> Unit = {}

    fun D(executor: Executor, analyzer: (k44) -> Unit) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Host side: hands in a frame of luma bytes; null when not bound. */
    fun frame(luma: ByteArray?, width: Int, height: Int, timestampNs: Long): k44? {
        val camera = camera ?: return null
        val frame = k44(luma, width, height, timestampNs, camera.g(config.options[j34.u] as? Int ?: 0))
        executor?.execute { analyzer(frame) }
        return frame
    }
}

/** A frame, which is also its image and its image info: one plane of luma bytes. */
class k44(
    private val luma: ByteArray?,
    private val w: Int,
    private val h: Int,
    private val ns: Long,
    private val rotation: Int
) : Image() {
    @Volatile var closes = 0

    fun Z(): Image? = if (luma == null) null else this
    fun S() = this
    fun b() = rotation
    fun c() = ns

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = ns
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf<Plane>(object : Plane() {
        override fun getRowStride() = w
        override fun getPixelStride() = 1
        override fun getBuffer() = ByteBuffer.wrap(luma!!)
    })
    override fun close() {
        closes++
    }
}
