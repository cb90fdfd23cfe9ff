/*
 * Plays the host once and prints every event the view sends:
 * mvn -q test -Dtest=PoseCameraExample
 */
package expo.modules.posecamera

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoseCameraExample {
    @Test
    fun run() {
        val host = Host()
        // Runs one action, prints the events it produced, then clears the list so each heading
        // shows only its own events.
        fun step(title: String, action: () -> Unit) {
            println("== $title")
            action()
            host.events.forEach { (name, payload) -> println("$name $payload") }
            host.events.clear()
        }
        step("facing back, attach, three frames") {
            host.set("facing", "back")
            host.attach()
            // Each call moves the clock 100 ms on and feeds a 2x3 frame whose non-zero bytes sit
            // at indices 1 and 4, so the stub detector reports two landmarks.
            repeat(3) { host.frames(byteArrayOf(0, 40, 0, 0, -1, 0)) }
        }
        step("facing front, one frame") {
            host.set("facing", "front")
            host.frames(byteArrayOf(-1, 0, 0, 80))
        }
        step("active false, one frame") {
            host.set("active", false)
            // With nothing bound, frames gives null for this frame and no event follows.
            host.frames(byteArrayOf(-1, -1))
        }
        step("destroy") { host.definition.destroy(host.view) }
    }
}
