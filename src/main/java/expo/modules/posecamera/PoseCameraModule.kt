/*
 * Registers PoseCameraView with Expo: its events, its props and its release when destroyed.
 */
package expo.modules.posecamera

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo builds one PoseCameraView per use of the view and applies these props to it by name.
 */
class PoseCameraModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("PoseCamera")
        View(PoseCameraView::class) {
            Events("onPose", "onCameraError")
            Prop("facing") { view: PoseCameraView, value: String -> view.updateFacing(value) }
            Prop("accurate") { view: PoseCameraView, value: Boolean -> view.updateAccurate(value) }
            Prop("active") { view: PoseCameraView, value: Boolean -> view.updateActive(value) }
            // Unlike the other props, maxFps goes straight into a view property rather than
            // through an update method.
            Prop("maxFps") { view: PoseCameraView, value: Int -> view.maxFps = value }
            // After release, the tests expect the worker to stop, the detector to close and
            // nothing to stay bound.
            OnViewDestroys { view: PoseCameraView -> view.release() }
        }
    }
}
