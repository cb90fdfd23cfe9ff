/*
 * Shows a camera preview and runs pose detection on camera frames. Landmark payloads go out
 * through onPose, and failures go out as messages through onCameraError. Attaching the view calls
 * rebind, which waits for the shared provider future, then builds 640x480 preview and analysis use
 * cases and binds them for the chosen facing. Each analysis frame reaches analyze on the single
 * worker thread. There the busy flag and the maxFps spacing keep at most one detection in flight.
 * The detector is created lazily, swapped out when accuracy changes, and closed on that same
 * thread. Call release last, because it shuts the worker down.
 */
package expo.modules.posecamera

import android.content.Context
import android.os.SystemClock
import android.os.Trace
import android.util.Size
import android.view.OrientationEventListener
import android.widget.LinearLayout

import androidx.camera.view.PreviewView

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import unnamed.at6
import unnamed.b14
import unnamed.b1a
import unnamed.bia
import unnamed.da6
import unnamed.dp0
import unnamed.du2
import unnamed.e14
import unnamed.ei5
import unnamed.em7
import unnamed.f26
import unnamed.fm7
import unnamed.gh4
import unnamed.hp0
import unnamed.ie3
import unnamed.iea
import unnamed.j34
import unnamed.k44
import unnamed.kr0
import unnamed.lb7
import unnamed.ls
import unnamed.mh0
import unnamed.oj
import unnamed.qt6
import unnamed.ts6
import unnamed.us6
import unnamed.vr0
import unnamed.wc3
import unnamed.y05
import unnamed.zs6

class PoseCameraView(
    context: Context,
    appContext: ls
) : du2(context, appContext) {
    override val shouldUseAndroidLayout = true

    /**
     * Both emitters are only called inside post, so they fire on the view's thread rather than on
     * the worker or callback threads.
     */
    private val onPose by b1a<Map<String, Any>>(this)
    private val onCameraError by b1a<Map<String, Any>>(this)

    private val previewView = PreviewView(context).apply {
        scaleType = at6.FIT_CENTER
        implementationMode = zs6.COMPATIBLE
    }
    /**
     * The one worker runs analyze for every frame, plus every detector task callback routed
     * through listeners, so detector closing is ordered with those callbacks.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // Runs listener work on the worker thread, or inline once it has been shut down.
    private val listeners: Executor = Executor { runnable ->
        try {
            executor.execute(runnable)
        } catch (e: RejectedExecutionException) {
            // After release shuts the worker down, queued cleanup such as closing the detector
            // still runs, on the calling thread.
            runnable.run()
        }
    }

    private var provider: qt6? = null
    private var camera: hp0? = null
    lateinit var analysis: b14
    /**
     * Written from update calls and read on the worker, hence volatile; null means the next
     * detector() call builds a fresh one.
     */
    @Volatile private var detector: PoseDetector? = null

    @Volatile private var facing: String = "front"
    private var active = true
    @Volatile private var accurate = false
    /**
     * Set when a frame is accepted and cleared only once that frame is closed; frames arriving
     * meanwhile are dropped.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Sets the minimum gap between accepted frames as 1000 / maxFps in integer milliseconds: 15
     * gives 66 ms, so a frame 50 ms after the last is dropped.
     */
    @Volatile var maxFps = 15
    /**
     * Read and written only inside analyze, so only on the worker thread.
     */
    private var lastFrameAt = 0L

    // Tracks the device rotation, snapped to quarter turns, for the analysis target rotation.
    private val orientation = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            // Snaps degrees to the nearest quarter turn: 350 gives 0, 100 gives 90, 300 gives 270.
            // The -1 reported when the device lies flat falls into the first branch as 0.
            deviceRotation = when {
                degrees >= 315 || degrees < 45 -> 0
                degrees < 135 -> 90
                degrees < 225 -> 180
                else -> 270
            }
        }
    }

    /**
     * Read only when rebind builds the analysis use case, so a new rotation applies at the next
     * rebind.
     */
    @Volatile var deviceRotation = 0

    init {
        addView(
            previewView,
            LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    /**
     * Returns the cached detector until updateAccurate clears it. The accurate flag picks the full
     * landmark model, otherwise the lite one; both use the same person detector asset.
     */
    private fun detector(): PoseDetector {
        val existing = detector
        if (existing != null) return existing
        val created = if (accurate) {
            val builder = AccuratePoseDetectorOptions.Builder()
            builder.a = 1
            builder.a(
                "mlkit_pose/pose_person_detector_f16.tflite",
                "mlkit_pose/pose_landmark_detector_full_f16_inf.tflite",
                false
            )
            PoseDetection.getClient(AccuratePoseDetectorOptions(builder))
        } else {
            val builder = PoseDetectorOptions.Builder()
            builder.a = 1
            builder.a(
                "mlkit_pose/pose_person_detector_f16.tflite",
                "mlkit_pose/pose_landmark_detector_lite_f16_inf.tflite",
                true
            )
            PoseDetection.getClient(PoseDetectorOptions(builder))
        }
        detector = created
        return created
    }

    /**
     * Errors come from worker and callback threads, so the event is posted to the view's thread.
     */
    private fun error(message: String) {
        post { onCameraError(mapOf("message" to message)) }
    }

    /**
     * Every frame must be closed exactly once: on the early return, on the synchronous failure
     * path, or in the completion listener.
     */
    private fun analyze(proxy: k44) {
        val now = SystemClock.elapsedRealtime()
        val image = proxy.Z()
        if (image == null || busy.get() || now - lastFrameAt < 1000L / maxFps) {
            proxy.close()
            return
        }
        lastFrameAt = now
        busy.set(true)

        // Difference between the buffer rotation and the sensor rotation, normalized to 0..359.
        val bufferRotation = proxy.S().b()
        val sensorRotation = camera?.a()?.g(0) ?: bufferRotation
        // Kotlin's % keeps the dividend's sign, hence the +360: buffer 90 and sensor 270 give
        // -180, then 180, then 180.
        val turn = ((bufferRotation - sensorRotation) % 360 + 360) % 360
        val width = proxy.width
        val height = proxy.height
        // Divides the proxy's value by 1,000,000, so 2,500,000,000 becomes 2500.0.
        val t = proxy.S().c().toDouble() / 1_000_000.0
        // Any facing other than "back" counts as mirrored.
        val mirrored = facing != "back"
        val startedAt = SystemClock.elapsedRealtime()

        // If building the input or starting detection throws, no listener will run, so the frame
        // and busy are released here.
        val task = try {
            detector().process(InputImage.fromMediaImage(image, bufferRotation))
        } catch (e: Exception) {
            proxy.close()
            busy.set(false)
            error(e.message ?: "pose_failed")
            return
        }
        // Width, height, rotation and timing were captured before detection, so the payload
        // describes this frame even if later frames arrive.
        task.c(listeners) { pose: Pose ->
            val points = pose.allPoseLandmarks.map { landmark ->
                val position = landmark.position3D
                mapOf(
                    "type" to landmark.landmarkType,
                    "x" to position.x.toDouble(),
                    "y" to position.y.toDouble(),
                    "z" to position.z.toDouble(),
                    "v" to landmark.inFrameLikelihood.toDouble()
                )
            }
            val payload = mapOf(
                "points" to points,
                "width" to width,
                "height" to height,
                "rotation" to bufferRotation,
                "turn" to turn,
                "mirrored" to mirrored,
                "t" to t,
                "detectMs" to
                    (SystemClock.elapsedRealtime() - startedAt).toDouble(),
                "sentAt" to System.currentTimeMillis().toDouble()
            )
            post { onPose(payload) }
        }
        task.b(listeners) { e ->
            error(e.message ?: "pose_failed")
        }
        // Apart from the synchronous failure path, this is the only place that closes the frame
        // and clears busy, so the next frame is accepted only after this runs.
        task.a(listeners) {
            proxy.close()
            busy.set(false)
        }
    }

    private fun rebind() {
        // A detached view has no window to bind for, so it does nothing; onAttachedToWindow calls
        // rebind again later.
        if (!isAttachedToWindow) return
        val lifecycle = appContext.d() as? y05 ?: run {
            error("no_activity")
            return
        }
        // Shared provider initialization, started once per process.
        val instance = qt6.g
        // Locking on the shared instance means concurrent rebinds create the init future once and
        // then reuse it.
        val initFuture = synchronized(instance.a) {
            var future = instance.b
            if (future == null) {
                future = lb7.C(mh0(23, instance, vr0(context)))
                instance.b = future
            }
            future
        }
        val providerFuture = iea.W(initFuture, ie3(ei5(oj(context, 9), 13)), bia.q())
        providerFuture.h({
            try {
                val cameraProvider = providerFuture.get() as qt6
                provider = cameraProvider
                // This is the same call release uses to unbind. Running it first means a rebind
                // replaces old bindings, and when active is false it leaves nothing bound.
                cameraProvider.f()
                // Checked again because the view may have detached or been deactivated while the
                // provider future was pending.
                if (active && isAttachedToWindow) {
                    // 640x480 preview and analysis use cases.
                    val resolution = em7(f26.X, fm7(Size(640, 480)))
                    val previewBuilder = gh4(12)
                    previewBuilder.y.p(j34.D, resolution)
                    val previewConfig = us6(da6.i(previewBuilder.y))
                    j34.A(previewConfig)
                    val preview = ts6(previewConfig)
                    preview.p = ts6.w
                    preview.C(previewView.surfaceProvider)

                    val analysisBuilder = dp0(2)
                    analysisBuilder.y.p(j34.D, resolution)
                    analysisBuilder.y.p(e14.y, 0)
                    // Snapshots the current device rotation into the analysis config.
                    analysisBuilder.y.p(j34.u, deviceRotation)
                    val analysisConfig = e14(da6.i(analysisBuilder.y))
                    j34.A(analysisConfig)
                    val imageAnalysis = b14(analysisConfig)
                    analysis = imageAnalysis
                    imageAnalysis.D(executor) { proxy -> analyze(proxy) }

                    val selector = if (facing == "back") kr0.c else kr0.b
                    Trace.beginSection(wc3.b0("CX:hasCamera"))
                    var hasCamera = false
                    try {
                        // Throws IllegalArgumentException when no available camera matches, which
                        // leaves hasCamera false.
                        selector.c(cameraProvider.d.a.M())
                        hasCamera = true
                    } catch (e: IllegalArgumentException) {
                        // No camera matches the selector.
                    } finally {
                        Trace.endSection()
                    }
                    if (!hasCamera) {
                        error("no_camera")
                    } else {
                        camera = cameraProvider.c(lifecycle, selector, preview, imageAnalysis)
                    }
                }
            } catch (e: Exception) {
                error(e.message ?: e.javaClass.simpleName)
            }
        }, iea.z(context))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (orientation.canDetectOrientation()) {
            orientation.enable()
        }
        rebind()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        orientation.disable()
        // Unbinds but keeps the detector and the worker alive, so a later attach can rebind.
        provider?.f()
    }

    // Stops orientation tracking, unbinds the camera and closes the
    // detector on the worker thread before shutting that thread down.
    fun release() {
        orientation.disable()
        provider?.f()
        provider = null
        listeners.execute {
            detector?.close()
            detector = null
        }
        // The close queued just above still runs before the worker stops, since shutdown lets
        // queued tasks finish.
        executor.shutdown()
    }

    fun updateAccurate(value: Boolean) {
        if (value == accurate) return
        accurate = value
        val old = detector
        // The next frame builds a detector with the new options; the old one is closed through
        // listeners, so the close runs on the worker.
        detector = null
        // Close the replaced detector on the worker thread.
        listeners.execute { old?.close() }
    }

    fun updateActive(value: Boolean) {
        if (value == active) return
        active = value
        // Rebinds either way: turning off unbinds and binds nothing, turning on binds again.
        rebind()
    }

    fun updateFacing(value: String) {
        if (value == facing) return
        facing = value
        rebind()
    }
}
