/*
 * Stand-in for ML Kit's input image and 3D point.
 */
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(rotationDegrees in listOf(0, 90, 180, 270)) { "Rotation must be 0, 90, 180 or 270" }
            return InputImage(image, rotationDegrees)
        }
    }
}

/**
 * Built by constructor here, unlike ML Kit's abstract PointF3D, made through from().
 */
class PointF3D(val x: Float, val y: Float, val z: Float)
