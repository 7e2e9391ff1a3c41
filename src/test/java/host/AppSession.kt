package host

import io.brarotix.custom.siipid.MainActivity
import org.robolectric.Robolectric

/** Starts the app as the start does (stand-ins installed, MainActivity set up) and hands back its Dart side. */
fun <T> withApp(block: (DartSide, AndroidSide) -> T): T {
    installStandIns()
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    val android = AndroidSide(app)
    try {
        return block(DartSide(app, android), android)
    } finally {
        // The finally tears the activity down even when the block fails, so no test inherits a
        // live one.
        app.pause().stop().destroy()
    }
}
