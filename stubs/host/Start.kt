// The start (host program, not served): runs the app, MainActivity, under Robolectric as Android, with the
// stand-ins of stubs/, and plays its Dart side: it reads one call a line on standard input,
// `<service>_<method> <JSON map of args>`, and prints each reply on its own line.
package host

import io.brarotix.custom.siipid.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        AndroidKeyStoreProvider.install()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = DartSide(app)
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isNotBlank() && !line.startsWith("#")) println(dart.call(line))
        }
        app.pause().stop().destroy()
    }
}
