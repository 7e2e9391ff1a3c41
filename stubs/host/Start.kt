// The start (host program, not served): runs the app, MainActivity, under Robolectric as Android, with the
// stand-ins of stubs/, and plays its Dart side: it reads one call a line on standard input,
// `<service>_<method> <JSON map of args>`, and prints each reply on its own line; a line `@<command> …` is
// one of the start's own commands (host.HostCommands), `#` starts a comment.
package host

import android.app.Activity
import android.content.Intent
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
        installStandIns()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val android = AndroidSide(app)
        // The share chooser: prints what the app shares, then closes as the user backing out of it
        android.chooser = { chooser ->
            val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            println("shared: " + shared?.getStringExtra(Intent.EXTRA_TEXT)?.replace("\n", " | "))
            Activity.RESULT_CANCELED to null
        }
        val dart = DartSide(app, android)
        System.`in`.bufferedReader().forEachLine { line ->
            when {
                line.isBlank() || line.startsWith("#") -> Unit
                line.startsWith("@") -> HostCommands.run(line.drop(1), android)?.let(::println)
                else -> println(dart.call(line))
            }
        }
        app.pause().stop().destroy()
    }
}
