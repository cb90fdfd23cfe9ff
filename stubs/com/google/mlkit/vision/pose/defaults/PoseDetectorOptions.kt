/*
 * Stand-in for ML Kit's default (lite) pose detector options.
 */
package com.google.mlkit.vision.pose.defaults

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class PoseDetectorOptions(builder: Builder) : PoseDetectorOptionsBase(builder) {
    class Builder : PoseDetectorOptionsBase.Builder()
}
