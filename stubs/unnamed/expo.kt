/*
 * Stand-in for Expo's Android core, under the short names the view calls: the app context, the view
 * base and the event delegate. Expo's host does not run here; whoever plays it sets the current
 * activity on the app context and reads the events that views send through it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import kotlin.reflect.KProperty

/** The app context. */
open class ls {
    /** Set by the host: the current activity, or null. */
    @Volatile var activity: Activity? = null
    /** Set by the host: takes each event a view sends, with its name and payload. */
    var events: (View, String, Any?) -> Unit = { _, _, _ -> }

    fun d() = activity
}

/** The Expo view base: a LinearLayout that keeps its app context. */
open class du2(context: Context, val appContext: ls) : LinearLayout(context) {
    open val shouldUseAndroidLayout = false
}

/** An event delegate: the property becomes a callable that sends its payload under its name. */
class b1a<T>(private val view: du2) {
    operator fun getValue(owner: Any, property: KProperty<*>): (T) -> Unit =
        { payload -> view.appContext.events(view, property.name, payload) }
}
