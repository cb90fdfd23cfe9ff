/*
 * Stand-in for ML Kit's pose detection. No pose model can run here: the detector reports one landmark
 * for each non-zero luma pixel of the image's first plane, in scan order, with its column and row, and
 * its luma over 255 as the in-frame likelihood.
 */
package com.google.mlkit.vision.pose

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.PointF3D
import java.util.concurrent.Executor

class PoseLandmark(val landmarkType: Int, val position3D: PointF3D, val inFrameLikelihood: Float)

class Pose(val allPoseLandmarks: List<PoseLandmark>)

/** A finished detection task: each listener runs on its executor. */
class Task(private val pose: Pose?, private val failure: Exception?) {
    fun c(executor: Executor, onSuccess: (Pose) -> Unit) = apply { pose?.let { executor.execute { onSuccess(it) } } }

    fun b(executor: Executor, onFailure: (Exception) -> Unit) = apply { failure?.let { executor.execute { onFailure(it) } } }

    fun a(executor: Executor, onComplete: () -> Unit) = apply { executor.execute(onComplete) }
}

/** What both detector options hold. */
open class PoseDetectorOptionsBase(val builder: Builder) {
    open class Builder {
        /** The detector mode: 1 streams. */
        var a = 0
        var models = listOf<Any>()

        fun a(personModel: String, landmarkModel: String, lite: Boolean) {
            models = listOf(personModel, landmarkModel, lite)
        }
    }
}

object PoseDetection {
    fun getClient(options: PoseDetectorOptionsBase) = PoseDetector(options)
}

class PoseDetector(val options: PoseDetectorOptionsBase) {
    @Volatile var closed = false

    fun process(input: InputImage): Task {
        if (closed) return Task(null, IllegalStateException("Pose detector is closed"))
        val plane = input.mediaImage.planes[0]
        val buffer = plane.buffer
        val landmarks = ArrayList<PoseLandmark>()
        for (i in 0 until buffer.limit()) {
            val luma = buffer.get(i).toInt() and 0xff
            if (luma == 0) continue
            val position = PointF3D((i % plane.rowStride).toFloat(), (i / plane.rowStride).toFloat(), 0f)
            landmarks += PoseLandmark(landmarks.size, position, luma / 255f)
        }
        return Task(Pose(landmarks), null)
    }

    fun close() {
        closed = true
    }
}
