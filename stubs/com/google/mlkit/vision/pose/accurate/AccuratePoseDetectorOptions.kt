/*
 * Stand-in for ML Kit's accurate pose detector options.
 */
package com.google.mlkit.vision.pose.accurate

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class AccuratePoseDetectorOptions(builder: Builder) : PoseDetectorOptionsBase(builder) {
    class Builder : PoseDetectorOptionsBase.Builder()
}
