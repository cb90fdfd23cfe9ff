/*
 * Stand-in for Expo's module API: what a module's definition calls, plus what the host uses to
 * create a module's view, set its props by name and destroy it.
 */
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import kotlin.reflect.KClass
import unnamed.ls

abstract class Module {
    abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)

class ModuleDefinitionData {
    var name = ""
    lateinit var view: ViewDefinition<*>

    fun Name(name: String) {
        this.name = name
    }

    fun <T : View> View(type: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
        view = ViewDefinition(type.java).apply(body)
    }
}

class ViewDefinition<T : View>(private val type: Class<T>) {
    val events = ArrayList<String>()
    private val props = HashMap<String, (T, Any?) -> Unit>()
    private var onDestroys: (T) -> Unit = {}

    fun Events(vararg names: String) {
        events += names
    }

    @Suppress("UNCHECKED_CAST")
    fun <P> Prop(name: String, body: (T, P) -> Unit) {
        props[name] = { view, value -> body(view, value as P) }
    }

    fun OnViewDestroys(body: (T) -> Unit) {
        onDestroys = body
    }

    /** Host side: Expo creates each view with the context and the app context. */
    fun create(context: Context, appContext: ls): T =
        type.getConstructor(Context::class.java, ls::class.java).newInstance(context, appContext)

    fun set(view: View, name: String, value: Any?) = props.getValue(name)(type.cast(view), value)

    fun destroy(view: View) = onDestroys(type.cast(view))
}
