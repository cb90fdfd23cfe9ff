/*
 * Stand-in for CameraX's PreviewView: the layout a preview use case draws into. No camera draws here.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import unnamed.at6
import unnamed.zs6

class PreviewView(context: Context) : FrameLayout(context) {
    lateinit var scaleType: at6
    lateinit var implementationMode: zs6
    val surfaceProvider get() = this
}
